/*
 * Holds the alert delivery preferences: for each alert type, whether it is sent by push and by
 * e-mail, plus two addresses and some numeric alert settings. Under Gson, each push flag maps to
 * the "_forward" key named in its annotation, and every other field maps to its own field name. A
 * key missing from the JSON leaves its field at the Java default of false, 0 or null. validate is
 * the only logic; it checks the first address against the e-mail flags.
 */
package com.oblatix.smartdevicemanager.ayla;

import com.google.gson.annotations.SerializedName;

public class AylaAlertSettings {

	/**
	 * The annotation fixes the JSON key of each push flag, so renaming the Java field leaves the
	 * wire format unchanged. Removing an annotation would switch that field's key to the field
	 * name.
	 */
	@SerializedName("error_messages_forward")
	private boolean errorMessagesPush;
	@SerializedName("excessive_water_use_forward")
	private boolean excessiveWaterUsePush;
	@SerializedName("water_to_drain_forward")
	private boolean waterToDrainPush;
	@SerializedName("flow_monitor_forward")
	private boolean flowMonitorPush;
	@SerializedName("low_salt_forward")
	private boolean lowSaltPush;
	@SerializedName("replace_batteries_forward")
	private boolean replaceBatteriesPush;
	@SerializedName("replace_membrane_forward")
	private boolean replaceMembranePush;
	/**
	 * Connection-lost alerts have settings here, but AylaAlert's property list has no matching
	 * entry, so they are not part of the alert history it queries.
	 */
	@SerializedName("system_connection_lost_forward")
	private boolean systemConnectionLostPush;
	@SerializedName("replace_filter_forward")
	private boolean replaceFilterPush;
	@SerializedName("no_ro_system_forward")
	private boolean noRoSystemPush;
	@SerializedName("service_reminder_forward")
	private boolean serviceReminderPush;

	/**
	 * These fields have no annotation, so their Java names are their JSON keys, and renaming one
	 * changes what is read and written. validate requires email1 whenever any e-mail flag is on;
	 * email2 is never checked.
	 */
	private String email1;
	private String email2;
	private boolean errorMessagesEmail;
	private boolean excessiveWaterUseEmail;
	/**
	 * The trip minutes and rate are stored exactly as set; no range is enforced here.
	 */
	private int flowMonitorTripMinutes;
	private float flowMonitorTripRate;
	private boolean flowMonitorEmail;
	private int lowSaltTripDays;
	private boolean lowSaltEmail;
	private boolean marketingAuthorized;
	private boolean waterToDrainEmail;
	private int serviceReminderType;
	private int serviceReminderMonths;
	private boolean serviceReminderEmail;
	private boolean noRoSystemEmail;
	private boolean replaceBatteriesEmail;
	/**
	 * replaceFilerEmail is the e-mail counterpart of replaceFilterPush, and its name is also its
	 * JSON key. It is one of the eleven flags that validate checks.
	 */
	private boolean replaceFilerEmail;
	private boolean replaceMembraneEmail;
	private boolean systemConnectionLostEmail;
	private int systemConnectionThresholdMinutes;

	public String getEmail1() {
		return email1;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	public String getEmail2() {
		return email2;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}

	public boolean isErrorMessagesEmail() {
		return errorMessagesEmail;
	}

	public void setErrorMessagesEmail(boolean errorMessagesEmail) {
		this.errorMessagesEmail = errorMessagesEmail;
	}

	public boolean isErrorMessagesPush() {
		return errorMessagesPush;
	}

	public void setErrorMessagesPush(boolean errorMessagesPush) {
		this.errorMessagesPush = errorMessagesPush;
	}

	public boolean isExcessiveWaterUseEmail() {
		return excessiveWaterUseEmail;
	}

	public void setExcessiveWaterUseEmail(boolean excessiveWaterUseEmail) {
		this.excessiveWaterUseEmail = excessiveWaterUseEmail;
	}

	public boolean isExcessiveWaterUsePush() {
		return excessiveWaterUsePush;
	}

	public void setExcessiveWaterUsePush(boolean excessiveWaterUsePush) {
		this.excessiveWaterUsePush = excessiveWaterUsePush;
	}

	public boolean isWaterToDrainEmail() {
		return waterToDrainEmail;
	}

	public void setWaterToDrainEmail(boolean waterToDrainEmail) {
		this.waterToDrainEmail = waterToDrainEmail;
	}

	public boolean isWaterToDrainPush() {
		return waterToDrainPush;
	}

	public void setWaterToDrainPush(boolean waterToDrainPush) {
		this.waterToDrainPush = waterToDrainPush;
	}

	public boolean isFlowMonitorEmail() {
		return flowMonitorEmail;
	}

	public void setFlowMonitorEmail(boolean flowMonitorEmail) {
		this.flowMonitorEmail = flowMonitorEmail;
	}

	public boolean isFlowMonitorPush() {
		return flowMonitorPush;
	}

	public void setFlowMonitorPush(boolean flowMonitorPush) {
		this.flowMonitorPush = flowMonitorPush;
	}

	public int getFlowMonitorTripMinutes() {
		return flowMonitorTripMinutes;
	}

	public void setFlowMonitorTripMinutes(int flowMonitorTripMinutes) {
		this.flowMonitorTripMinutes = flowMonitorTripMinutes;
	}

	public float getFlowMonitorTripRate() {
		return flowMonitorTripRate;
	}

	public void setFlowMonitorTripRate(float flowMonitorTripRate) {
		this.flowMonitorTripRate = flowMonitorTripRate;
	}

	public boolean isLowSaltEmail() {
		return lowSaltEmail;
	}

	public void setLowSaltEmail(boolean lowSaltEmail) {
		this.lowSaltEmail = lowSaltEmail;
	}

	public boolean isLowSaltPush() {
		return lowSaltPush;
	}

	public void setLowSaltPush(boolean lowSaltPush) {
		this.lowSaltPush = lowSaltPush;
	}

	public int getLowSaltTripDays() {
		return lowSaltTripDays;
	}

	public void setLowSaltTripDays(int lowSaltTripDays) {
		this.lowSaltTripDays = lowSaltTripDays;
	}

	public boolean isMarketingAuthorized() {
		return marketingAuthorized;
	}

	public void setMarketingAuthorized(boolean marketingAuthorized) {
		this.marketingAuthorized = marketingAuthorized;
	}

	public boolean isServiceReminderEmail() {
		return serviceReminderEmail;
	}

	public void setServiceReminderEmail(boolean serviceReminderEmail) {
		this.serviceReminderEmail = serviceReminderEmail;
	}

	public int getServiceReminderType() {
		return serviceReminderType;
	}

	public void setServiceReminderType(int serviceReminderType) {
		this.serviceReminderType = serviceReminderType;
	}

	public int getServiceReminderMonths() {
		return serviceReminderMonths;
	}

	public void setServiceReminderMonths(int serviceReminderMonths) {
		this.serviceReminderMonths = serviceReminderMonths;
	}

	public boolean isServiceReminderPush() {
		return serviceReminderPush;
	}

	public void setServiceReminderPush(boolean serviceReminderPush) {
		this.serviceReminderPush = serviceReminderPush;
	}

	/**
	 * The getter reads noRoSystemEmail even though its name says NoRoSystemFound; the setter uses
	 * the shorter name, and both reach the same field.
	 */
	public boolean isNoRoSystemFoundEmail() {
		return noRoSystemEmail;
	}

	public void setNoRoSystemEmail(boolean noRoSystemEmail) {
		this.noRoSystemEmail = noRoSystemEmail;
	}

	public boolean isNoRoSystemFoundPush() {
		return noRoSystemPush;
	}

	public void setNoRoSystemPush(boolean noRoSystemPush) {
		this.noRoSystemPush = noRoSystemPush;
	}

	public boolean isReplaceBatteriesEmail() {
		return replaceBatteriesEmail;
	}

	public void setReplaceBatteriesEmail(boolean replaceBatteriesEmail) {
		this.replaceBatteriesEmail = replaceBatteriesEmail;
	}

	public boolean isReplaceBatteriesPush() {
		return replaceBatteriesPush;
	}

	public void setReplaceBatteriesPush(boolean replaceBatteriesPush) {
		this.replaceBatteriesPush = replaceBatteriesPush;
	}

	/**
	 * The e-mail getter and setter use Filer, following the field name, while the push pair uses
	 * Filter.
	 */
	public boolean isReplaceFilerEmail() {
		return replaceFilerEmail;
	}

	public void setReplaceFilerEmail(boolean replaceFilerEmail) {
		this.replaceFilerEmail = replaceFilerEmail;
	}

	public boolean isReplaceFilterPush() {
		return replaceFilterPush;
	}

	public void setReplaceFilterPush(boolean replaceFilterPush) {
		this.replaceFilterPush = replaceFilterPush;
	}

	public boolean isReplaceMembraneEmail() {
		return replaceMembraneEmail;
	}

	public void setReplaceMembraneEmail(boolean replaceMembraneEmail) {
		this.replaceMembraneEmail = replaceMembraneEmail;
	}

	public boolean isReplaceMembranePush() {
		return replaceMembranePush;
	}

	public void setReplaceMembranePush(boolean replaceMembranePush) {
		this.replaceMembranePush = replaceMembranePush;
	}

	public boolean isSystemConnectionLostEmail() {
		return systemConnectionLostEmail;
	}

	public void setSystemConnectionLostEmail(boolean systemConnectionLostEmail) {
		this.systemConnectionLostEmail = systemConnectionLostEmail;
	}

	public boolean isSystemConnectionLostPush() {
		return systemConnectionLostPush;
	}

	public void setSystemConnectionLostPush(boolean systemConnectionLostPush) {
		this.systemConnectionLostPush = systemConnectionLostPush;
	}

	/**
	 * Zero or negative thresholds are stored as given.
	 */
	public int getSystemConnectionThresholdMinutes() {
		return systemConnectionThresholdMinutes;
	}

	public void setSystemConnectionThresholdMinutes(int systemConnectionThresholdMinutes) {
		this.systemConnectionThresholdMinutes = systemConnectionThresholdMinutes;
	}

	/**
	 * Returns false only when at least one of the eleven e-mail flags is on and email1 is null or
	 * empty; the ternary applies to the whole && expression. Example: lowSaltEmail true with
	 * email1 "" gives false, while all e-mail flags off gives true even with no address. The push
	 * flags and marketingAuthorized play no part.
	 */
	public boolean validate() {
		// Any e-mail alert enabled requires a first e-mail address
		return (lowSaltEmail || flowMonitorEmail || excessiveWaterUseEmail || waterToDrainEmail || errorMessagesEmail
				|| serviceReminderEmail || replaceBatteriesEmail || noRoSystemEmail || replaceFilerEmail
				|| replaceMembraneEmail || systemConnectionLostEmail) && (email1 == null || email1.isEmpty()) ? false : true;

	}


}
