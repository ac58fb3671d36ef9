/*
 * Builds a scrollable report of a device's customer, dealer, configuration and usage data.
 * onViewCreated starts several asynchronous queries: device metadata, a chain of frequent data,
 * properties, time zone and last week's water usage, and, when a user is known, the user's
 * attributes, metadata and dealer. All of them share one OpCounter, and the callback whose
 * decrement returns true removes the loading mask and calls generateEASEReport. That method
 * appends EaseRow items to the adapter through the addRow and addPropertyRow overloads, with one
 * layout for devices where isSuperHero is true and another for the rest. It attaches the adapter
 * to the list only at the end. EaseListAdapter then draws each row as a section header, a label
 * and value pair, or a seven-column array.
 */
package com.oblatix.smartdevicemanager.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblatix.smartdevicemanager.R;
import com.oblatix.smartdevicemanager.ayla.AylaAuth;
import com.oblatix.smartdevicemanager.ayla.AylaDatapoint;
import com.oblatix.smartdevicemanager.ayla.AylaDevice;
import com.oblatix.smartdevicemanager.ayla.AylaProperty;
import com.oblatix.smartdevicemanager.ayla.AylaUser;
import com.oblatix.smartdevicemanager.util.OpCounter;
import com.oblatix.smartdevicemanager.util.TextUtils;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EaseFragment extends RootFragment {

	/**
	 * Matches each run of d, h, m or s letters in a duration format such as "h:mm:ss". Each run
	 * becomes one output field, zero-padded to the run's length.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("[dhms]+");
	private static final int SECS_IN_MIN = 60;
	private static final int SECS_IN_HOUR = SECS_IN_MIN * 60;
	/**
	 * 86400 seconds; secondsToTime divides by these in order: day, hour, minute.
	 */
	private static final int SECS_IN_DAY = SECS_IN_HOUR * 24;
	
	public static EaseFragment newInstance(Object... params) {
		EaseFragment fragment = new EaseFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Created in onCreateView and filled by generateEASEReport. It is set on the list only after
	 * every row has been added.
	 */
	private EaseListAdapter adapter;
	private AbsListView list;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_ease, container, false);
		list = parentView.findViewById(R.id.lst_ease_report);
		adapter = new EaseListAdapter(getActivity(), R.layout.ease_item);
		return parentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final AylaDevice device = AylaAuth.getCurrentDevice();
		if (device==null) {
			return;//we can't get anything from a null device
		}
		// Two ops: the device metadata query, and the last-week water usage, which reports through
		// the same deviceCB. Three more are added below when there is a user.
		final OpCounter ops = new OpCounter(2);//we'll start with 2 here, until we know for sure if we are querying user data
		// Filled by getLastWeekWaterUsage and read by generateEASEReport. It is only read after
		// the counter finishes, so the list is complete by the time the report uses it.
		final List<Number> prevWeekWaterUse = new ArrayList<Number>(7);//used by both water and user code
		
		// Either the signed-in end user or, in the dealer scope, the selected customer. It may be
		// null, in which case no user queries run.
		final AylaUser currentUser;
		if (AylaAuth.currentIsEndUser()) {
			//we are getting in the EndUser scope
			currentUser = AylaUser.getCurrent();
		} else {
			//we are in the dealer scope
			currentUser = AylaAuth.getCurrentCustomer();
		}
		//we'll need to grey out the UI until the report loads
		mask(R.string.er_loading);
		// Called twice: once by queryMetadata and once when getLastWeekWaterUsage finishes.
		// Whichever call comes last builds the report.
		final AylaDevice.AylaDeviceCallback deviceCB = new AylaDevice.AylaDeviceCallback() {
			@Override
			public void success(AylaDevice responseDevice) {
				// this should run once by querying metadata, and then once by getting the previous week's water usage
				if (ops.decrement()) {
					//if last op, generate the report
					unmask();
					// With no user there is also no dealer, so both customer and dealer sections
					// are skipped.
					generateEASEReport(responseDevice, currentUser, currentUser != null ? currentUser.getDealer() : null, prevWeekWaterUse);
				}
			}
		};
        //and then get another callback deep within here once the props are populated
		device.queryMetadata(deviceCB);
		
		// Chains queryProperties, queryTimeZoneOnce and getLastWeekWaterUsage in that order. The
		// water query needs the loaded properties to find the total water property, and the time
		// zone to place the week's midnight boundaries. Each step stops if the fragment is no
		// longer attached.
		device.updateFrequentData(null, new AylaDevice.AylaFrequentDataListener() {
        	@Override
    		public boolean frequentDataUpdated(AylaDevice referenceToDevice, int propertyCount) {
        		if (getActivity()==null || !isAdded()) {
        			return false;
        		}
        		referenceToDevice.queryProperties(new AylaDevice.AylaDeviceCallback() {
        			@Override
        			public void success(AylaDevice responseDevice) {
        				if (getActivity()==null || !isAdded()) {
        					return;
        				}
	        			responseDevice.queryTimeZoneOnce(new AylaDevice.AylaDeviceCallback() {
							@Override
							public void success(AylaDevice responseDevice) {
								if (getActivity()==null || !isAdded()) {
		        					return;
		        				}
								getLastWeekWaterUsage(prevWeekWaterUse, responseDevice, deviceCB);
							}
						});
	        		}
        		});
	        	return false;
        	}
        });
		
		if (currentUser!=null) {
			// The three user queries below share userCB, so each of them decrements the same
			// counter once.
			ops.increment(3);//end user or customer data means more ops
			AylaUser.AylaUserCallback userCB = new AylaUser.AylaUserCallback() {
				@Override
				public void success(AylaUser responseUser) {
					//this should run 3 times, for queryDealer and for queryAttributes and for queryMetadata
					if (ops.decrement()) {
						//if last op, generate the report
						unmask();
						// Uses the outer device, which by now holds the metadata and properties
						// filled in by the device queries.
						generateEASEReport(device, currentUser, currentUser.getDealer(), prevWeekWaterUse);
					}
				}
			};
			currentUser.queryAttributes(userCB);
			currentUser.queryMetadata(userCB);
			currentUser.queryDealer(userCB);
		}//otherwise, the report has no customer or dealer rows

	}
	
	@Override
	protected void initRootView(RootFragmentListener listener) {
		listener.setBackgroundMargin(R.dimen.oblatix_bg_dashboard);
		//now setup title bar
		listener.showHeader(true, true);
		listener.setHeaderTitle(R.string.er_title, true);
	}
	

	/**
	 * Returns early if the fragment has been detached. In every branch, the first row added is a
	 * section header, which is what the adapter pins at position 0. Calling addRow with only a
	 * label id makes a section header, because the row ends up with a null value.
	 */
	protected void generateEASEReport(AylaDevice device, AylaUser user, AylaUser dealer, List<Number> prevWeekWaterUse) {
		if (getActivity()==null || !isAdded()) {
			return;
		}
		if (user!=null) {
	        addRow(R.string.ease_customer);
	        // The time the report was built, formatted with the device's own date-time pattern.
	        addRow(R.string.ease_time_message_received, DateTime.now().toString(device.getDateTimeFormatString()));
	        addRow(R.string.ease_full_name, user.getFullName());
	        addRow(R.string.ease_address_1, user.getAddress1());
	        // The second address line is only shown when it is non-empty, so blank rows are
	        // avoided.
	        if (user.getAddress2()!=null && user.getAddress2().length()>0) {
	        	addRow(R.string.ease_address_2, user.getAddress2());
	        }
	        addRow(R.string.ease_city, user.getCity());
	        if (user.hasState()) {
	        	addRow(R.string.ease_state, user.getState());
	        }
	        addRow(R.string.as_country, user.getLocalizedCountry(getActivity()));
	        addRow(R.string.ease_zip, user.getPostalCode());
	
	        addRow(R.string.ease_dsn, device.getDsn());
		}

		if (dealer!=null) {
			addRow(R.string.ease_dealer_information);
			addRow(R.string.ease_full_name, dealer.getFullName());
			addRow(R.string.ease_address_1, dealer.getAddress1());
			if (dealer.getAddress2()!=null && dealer.getAddress2().length()>0) {
	        	addRow(R.string.ease_address_2, dealer.getAddress2());
	        }
			addRow(R.string.ease_city, dealer.getCity());
	        if (dealer.hasState()) {
	        	addRow(R.string.ease_state, dealer.getState());
	        }
	        addRow(R.string.as_country, dealer.getLocalizedCountry(getActivity()));
	        addRow(R.string.ease_zip, dealer.getPostalCode());
	        addRow(R.string.ease_phone, dealer.getPhonePlusCountryCode());
		}
        
        if (device.isSuperHero()) {
        	addRow(R.string.ease_system_information);
        	addPropertyRow(device, "system_type");
        	addPropertyRow(device, "model_description");
        	addPropertyRow(device, "top_level_part_number");
        	addPropertyRow(device, "pwa_number");
        	addPropertyRow(device, "host_software_version");
        	if (device.getProperty("oem_host_version")!=null) {
            	addPropertyRow(device, "oem_host_version");
        	}
        	addRow(R.string.ease_connection_power);
        	// The first comma field is the signal strength and the third is the network name. With
        	// fewer than three fields the network name is left empty.
        	final String[] connection = device.getPropertyValueWithName("connection_details", "").split(",");
        	// Goes through addRow(int, Object, String), so the label becomes "label (dBm)". The
        	// raw field text is shown unchanged.
        	addRow(R.string.ease_rf_signal_strength, connection[0], "dBm");
        	addPropertyRow(device, "rf_signal_bars");
        	addRow(R.string.ease_local_network_name, connection.length > 2 ? connection[2] : "");
        	// Raw tenths are scaled by 0.1 and formatted with one decimal: a raw 125 shows as
        	// 12.5. The "volts" case sets the bracketed name.
        	addPropertyRow(device, "supply_voltage_tenths", "volts", "%.1f", 0, 0, 0.1f, 1);
        	addRow(R.string.ease_operation);
        	addPropertyRow(device, "days_in_operation", "days");
        	// Shown as a whole percent, for example 93 becomes "93%".
        	addRow(R.string.ease_tds_removal_percent, String.format(Locale.US, "%d%%", device.getPropertyValueWithName("tds_removal_percent", 0).intValue()));
        	addPropertyRow(device, "avg_daily_gal_tenths", "volume", "%.1f", 0, 0, 0.1f, 1);
        	addPropertyRow(device, "dispensed_gal", "volume");
        	addPropertyRow(device, "filter_life_remaining_days");
        	addRow(R.string.ew_alerts);
        	// Only a property value of "0" shows No; any other value shows Yes.
        	addRow(R.string.ease_no_ro_system_found_alert, device.getProperty("no_ro_system_found_alert").getValue().equalsIgnoreCase("0") ? getString(R.string.ew_no) : getString(R.string.ew_yes));
        	addRow(R.string.ease_replace_membrane_alert, device.getProperty("replace_membrane_alert").getValue().equalsIgnoreCase("0") ? getString(R.string.ew_no) : getString(R.string.ew_yes));
        	addRow(R.string.ease_replace_batteries_alert, device.getProperty("replace_batteries_alert").getValue().equalsIgnoreCase("0") ? getString(R.string.ew_no) : getString(R.string.ew_yes));
        	addRow(R.string.ease_replace_filter_alert, device.getProperty("replace_filter_alert").getValue().equalsIgnoreCase("0") ? getString(R.string.ew_no) : getString(R.string.ew_yes));
        } else {
        	// Decides whether the softener-only rows (resin, hardness, salt, capacity, rock
        	// removed) are included.
        	boolean softenerSystem = device.getConfig().isSoftenerSystem();
        	
        	addRow(R.string.ease_manufacturing_information);
        	// Keeps the text before the first whitespace, then the text before the first hyphen.
        	// For example, "1.2-3 build" becomes "1.2".
        	addRow(R.string.ease_base_software_version, device.getPropertyValueWithName("base_software_version", "").split("\\s+")[0].split("\\-")[0]);
        	
        	addPropertyRow(device, "model_description");
        	
        	addPropertyRow(device, "model_display_code");
        	addPropertyRow(device, "pwa_number");
        	addPropertyRow(device, "build_year");
        	addPropertyRow(device, "build_day");
        	addPropertyRow(device, "build_sequence_number");
        	addPropertyRow(device, "build_fixture");
        	
        	addRow(R.string.ease_configuration_information);
        	addPropertyRow(device, "system_type");
        	if (softenerSystem) {
        		addPropertyRow(device, "resin_load");
        	}
        	addPropertyRow(device, "refill_rate", "flow_rate");
        	// The "1/volume" case divides by the volume conversion and names the unit per gallon
        	// or per liter. The label reads like "label (rev/gallon)".
        	addPropertyRow(device, "turbine_revolutions_per_gallon", "1/volume", null, R.string.ease_rev);
        	addPropertyRow(device, "valve_type");
        	if (softenerSystem) {
        		addPropertyRow(device, "efficiency_mode_enum");
        	}
        	
        	addRow(R.string.ease_program_settings);
        	addPropertyRow(device, "current_time_secs", null, device.getTimeFormatString());
        	if (softenerSystem) {
        		addPropertyRow(device, "hardness_grains");
        	}
        	// A Number value goes through the Number branch of addRow, so 7 is shown as "7.0".
        	addRow(R.string.ease_max_days_between_regens, device.getPropertyValueWithName("max_days_between_regens", 0));
        	// The property is seconds after midnight. It is read as UTC so the local zone does not
        	// shift it: 7200 becomes 02:00.
        	addTimeOfDayPropertyRow(device, "regen_time_secs", device.getTimeFormatString());
        	// Seconds become zero-padded hours and minutes, for example 600 becomes "00:10".
        	addTimePropertyRow(device, "second_backwash_secs", "hh:mm");
        	addTimePropertyRow(device, "backwash_secs", "hh:mm");

        	addTimePropertyRow(device, "fast_rinse_secs", "hh:mm");
        	// Only the minutes and seconds fields are printed, so whole hours are not shown. For
        	// example, 3725 seconds gives "02:05".
        	addTimePropertyRow(device, "regen_time_rem_secs", "mm:ss");
        	
        	addPropertyRow(device, "language_enum");
        	addPropertyRow(device, "rinse_type_enum");
        	
        	boolean metricVolume = (device.getVolumeUnits()==AylaDevice.VOLUME_UNITS_LITERS);
        	addRow(R.string.ease_liters, metricVolume);
        	
        	
        	if (softenerSystem) {
	        	addRow(R.string.ease_grains, device.getHardnessUnits()==AylaDevice.HARDNESS_UNITS_GRAINS);

	        	addPropertyRow(device, "feature_97pct_enum");
	        	// The salt type is compared with the numeric enum value that the device config
	        	// maps to each salt name.
	        	addRow(R.string.ease_nacl, device.getSaltType()==device.getConfig().getPropertyEnumValue("salt_type_enum", "NaCl"));
	        	addRow(R.string.ease_kcl, device.getSaltType()==device.getConfig().getPropertyEnumValue("salt_type_enum", "KCl"));
	
	        	addRow(R.string.ease_kg, device.getWeightUnits()==AylaDevice.WEIGHT_UNITS_KILOGRAMS);
	        	addRow(R.string.ease_salt_alarm, device.getLowSaltTripDays());

	        	// Passes a name id, so the label gets a "(ppm)" suffix.
	        	addRow(R.string.ease_iron, String.format(Locale.getDefault(), "%.1f", device.getIronLevel()), R.string.ease_ppm);
        	}
        	
        	addRow(R.string.ease_time_format_enum, device.getTimeFormat()==AylaDevice.TIME_FORMAT_24HOUR);
        	// A reminder value of -1 is shown as Off; any other value is shown as On.
        	addRow(R.string.ease_service_reminder, device.getServiceReminderMonths()!=-1, R.string.ew_on, R.string.ew_off);

        	if (softenerSystem) {
	        	addRow(R.string.ease_capacity);
	        	addPropertyRow(device, "operating_capacity_grains", "capacity");
	        	addPropertyRow(device, "capacity_remaining_percent", null, "%.1f%%");
	        	// Shows the capacity left at regeneration as 100 minus the exhaustion percent: 35
	        	// becomes "65.0%".
	        	addRow(R.string.ease_avg_cap_rem_at_regen, String.format(Locale.getDefault(), "%.1f%%", (100f - device.getConvertedPropertyValueWithName("average_exhaustion_percent", 0).floatValue())));
        	}
        	
            int volumeUnits;
        	if (device.isVolumeGallons()) {
        		volumeUnits = R.string.ease_gallons;
        	} else {
        		volumeUnits = R.string.ease_liters;
        	}
        	addRow(R.string.ease_water_usage);
        	addRow(R.string.ease_treated_water_gals, String.format(Locale.getDefault(), "%.1f", device.getTreatedWaterGals() * device.volumeConversion()), volumeUnits);
        	addPropertyRow(device, "total_untreated_water_gals");
        	addPropertyRow(device, "gallons_used_today");
        	addPropertyRow(device, "avg_daily_use_gals");
        	addPropertyRow(device, "water_counter_gals");
        	if (softenerSystem) {
        		addPropertyRow(device, "treated_water_avail_gals");
        	}
        	addPropertyRow(device, "current_water_flow_gpm");
        	addPropertyRow(device, "peak_water_flow_gpm");

        	
        	addRow(R.string.ease_water_usage_history);
        	// Seven weekday names are shown as an array row, which become the column headers for
        	// the history rows below.
        	addRow(R.string.ease_daily_water_usage_patterns, getWaterUsageDays());
        	
        	// Passes a List, so addRow makes an array row with each entry cut to a whole number.
        	addRow(R.string.ease_average_use, getAverageDailyUsageHistory(device), volumeUnits);
        	addRow(R.string.ease_reserved, getDailyReserved(device), volumeUnits);
        	// Filled by getLastWeekWaterUsage, and empty if that query failed or the property is
        	// missing. An empty list still makes a normal row, with an empty value.
        	addRow(R.string.ease_previous_week, prevWeekWaterUse, volumeUnits);
        	
        	if (softenerSystem) {
	        	addRow(R.string.ease_salt_usage);
	        	addPropertyRow(device, "total_salt_use_lbs");
	        	// Passing 0 as the plural flag makes the grains/pound case pick the singular
	        	// weight name.
	        	addPropertyRow(device, "salt_effic_grains_per_lb", 0);
	        	addPropertyRow(device, "out_of_salt_estimate_days", null, null, R.string.ease_days);
	        	addPropertyRow(device, "avg_salt_per_regen_lbs");
	        	
	        	addRow(R.string.ease_rock_removed);
	        	addPropertyRow(device, "total_rock_removed_lbs");
	        	addPropertyRow(device, "daily_avg_rock_removed_lbs");
	        	addPropertyRow(device, "rock_removed_since_rech_lbs");
        	}
	        	
        	addRow(R.string.ease_regenerations_recharges);
        	addPropertyRow(device, "days_in_operation", null, null, R.string.ease_days);
        	addPropertyRow(device, "total_regens");
        	addPropertyRow(device, "manual_regens");
        	addPropertyRow(device, "second_backwash_cycles");
        	if (softenerSystem) {
	        	if (device.getConfig().hasSaltSensor()) {
	        		// With a salt sensor, the percent comes from the device getter with one
	        		// decimal, for example 42 becomes "42.0%".
	        		addRow(getString(R.string.ease_salt_level_tenths), String.format(Locale.getDefault(), "%.01f%%", (float)device.getSaltLevelPercent()), null, null);
	        	} else {
	        		addPropertyRow(device, "salt_level_tenths");
	        	}
        	}
        	addPropertyRow(device, "days_since_last_regen", null, null, R.string.ease_days);
        	addPropertyRow(device, "avg_days_between_regens", null, null, R.string.ease_days);
        	
        	addRow(R.string.ease_valve_information);
        	addTimePropertyRow(device, "valve_pos_time_left_secs", "h:mm:ss");
        	addPropertyRow(device, "current_cam_speed_secs");
        	addPropertyRow(device, "start_cam_speed_secs");
        	addPropertyRow(device, "current_valve_position_enum");
        	addPropertyRow(device, "valve_pos_switch_enum");
        	addPropertyRow(device, "valve_motor_state_enum");
        	
        	addRow(R.string.ease_error_code_occurrances);
        	addPropertyRow(device, "error_1_count");
        	addPropertyRow(device, "error_3_count");
        	addPropertyRow(device, "error_4_count");
        	addPropertyRow(device, "error_5_count");
        	addPropertyRow(device, "valve_reindex_count");
        	addPropertyRow(device, "error_code");
        	
        	addRow(R.string.ease_power_outages);
        	addPropertyRow(device, "power_outage_count");
        	addPropertyRow(device, "time_lost_events");
        	addPropertyRow(device, "days_since_last_time_loss");
        	// The minutes are scaled to seconds first. For example, 1500 minutes is 90000 seconds,
        	// which shows as "1:01:00".
        	addTimePropertyRow(device, "longest_rec_outage_mins", "d:hh:mm", 60);
        	
        	addRow(R.string.ease_function_check);
        	// The meter reads OK only when average gallons used is above 10.
        	addRow(R.string.ease_water_meter_sensor, device.getGallonsUsedAverage()>10, R.string.ew_ok,R.string.ease_low_water_usage);
        	// The board shows an error only when error_code is exactly 5.
        	addRow(R.string.ease_computer_board, device.getPropertyValueWithName("error_code", 0).intValue()!=5, R.string.ew_ok,R.string.ease_error);
        	addRow(R.string.ease_cord_power_supply, getString(R.string.ew_ok));
        	
        	addRow(R.string.ease_misc_information);
        	addPropertyRow(device, "aux_control_type_enum");
        	addRow(R.string.ease_regen_enable_enum, device.getRegenEnabled(), R.string.ew_enabled, R.string.ew_disabled);
        	addRow(R.string.ease_user_lockout_enum, device.getUserLockout(), R.string.ew_locked, R.string.ew_unlocked);
        }
        // Attaching the adapter after all adds means the list draws the full report at once.
        list.setAdapter(adapter);
	}
	
	protected void addRow(int label) {
		// A null value makes EaseRow leave values null, so the row becomes a section header.
		addRow(label, null, null, null);
	}
	
	protected void addRow(int label, boolean value) {
		addRow(label, getString(value ? R.string.ew_yes : R.string.ew_no), null, null);
	}
	
	protected void addRow(int label, boolean value, int yesId, int noId) {
		addRow(label, getString(value ? yesId:noId), null, null);
	}
	
	protected void addRow(int label, Object value) {
		addRow(label, value, null, null);
	}
	
	/**
	 * An id of 0 or less means none, so no bracketed suffix is added for it.
	 */
	protected void addRow(int label, Object value, int name, int unit) {
		addRow(label, value, name>0 ? getString(name) : null, unit>0 ? getString(unit) : null);
	}
	
	protected void addRow(int label, Object value, int name) {
		addRow(label, value, name>0 ? getString(name) : null, null);
	}
	
	protected void addRow(int label, Object value, String name) {
		addRow(label>0 ? getString(label) : null, value, name, null);
	}
	
	protected void addRow(int label, Object value, String name, String unit) {
		addRow(label>0 ? getString(label) : null, value, name, unit);
	}
	
	/**
	 * The label becomes "label (name/unit)" when both are set, or "label (name)" when only the
	 * name is set. A unit without a name is dropped. Numbers get one decimal, lists become array
	 * rows, and null becomes a section header.
	 */
	protected void addRow(String label, Object value, String name, String unit) {
		if (name!=null) {
			if (unit!=null) {
				label = String.format("%s (%s/%s)", label, name, unit);
			} else {
				label = String.format("%s (%s)", label, name);
			}
		}
		if (value instanceof Number) {
			adapter.add(new EaseRow(label, String.format(Locale.getDefault(), "%.1f", ((Number)value).floatValue())));
		} else if (value instanceof List<?>) {
			List<?> values = (List<?>)value;
			int count = values.size();
			String[] items = new String[count];
			for (int i=0;i<count;i++) {
				Object item = values.get(i);
				if (item instanceof Number) {
					// List numbers are cut to whole numbers, not rounded: 12.9 shows as "12".
					items[i] = String.format(Locale.getDefault(), "%d", ((Number)item).intValue());
				} else {
					items[i] = item.toString();
				}
			}
			adapter.add(new EaseRow(label, items));
		} else {
			adapter.add(new EaseRow(label, value!=null ? value.toString() : null));
		}
	}
	
	protected void addPropertyRow(AylaDevice device, String name) {
		// Defaults: no unit, no format, no label or unit name, a multiplier of 1, and the plural
		// form.
		addPropertyRow(device, name, null, null, 0, 0, 1f, 1);
	}
	
	protected void addPropertyRow(AylaDevice device, String name, int plural) {
		addPropertyRow(device, name, null, null, 0, 0, 1f, plural);
	}
	
	protected void addPropertyRow(AylaDevice device, String name, String unit) {
		addPropertyRow(device, name, unit, null, 0, 0, 1f, 1);
	}
	
	protected void addPropertyRow(AylaDevice device, String name, String unit, String format) {
		addPropertyRow(device, name, unit, format, 0, 0, 1f, 1);
	}
	
	protected void addPropertyRow(AylaDevice device, String name, String unit, String format, int label) {
		addPropertyRow(device, name, unit, format, label, 0, 1f, 1);
	}
	
	/**
	 * The label string is looked up by name as "ease_" plus the property name. Android's
	 * getIdentifier returns 0 when no such resource exists, and then addRow leaves the label
	 * empty.
	 */
	protected void addPropertyRow(String name, Object value, int label, int unit) {
		int identifier;
		try {
			identifier = getResources().getIdentifier(String.format("ease_%s", name), "string", getActivity().getPackageName());
			addRow(identifier, value, label, unit);
		} catch (Resources.NotFoundException e) {
			// Placeholder label and suffix, used if a resource lookup throws.
			addRow("#####", value, "###", "###");
		}
	}
	
	protected void addPropertyRow(String name, Object value, String label, String unit) {
		int identifier;
		try {
			identifier = getResources().getIdentifier(String.format("ease_%s", name), "string", getActivity().getPackageName());
			addRow(identifier, value, label, unit);
		} catch (Resources.NotFoundException e) {
			addRow("#####", value, "###", "###");
		}
	}
	
	/**
	 * Takes the property value, or falls back to the config's stored data. When no unit is given,
	 * it takes the unit from the config's "uom" or "uom_group" entry, except for SuperHero
	 * devices. Each unit case scales the multiplier and fills in the label and unit-name ids the
	 * caller left at 0. If there is any scaling, format, config conversion or enum, the value is
	 * converted to a number and passed to formatForDisplay.
	 */
	protected void addPropertyRow(AylaDevice device, String name, String unit, String format, int label, int unitName, double multiplier, int units) {
		AylaProperty prop = device.getProperty(name);
		Object value;
		if (prop!=null) {
			value = prop.getValue();
			if (unit==null && !device.isSuperHero()) {
				Map<?, ?> config = device.getConfig().getPropertyConfig(name);
				if (config!=null) {
					unit = (String) config.get("uom");
					if (unit==null) {
						unit = (String)config.get("uom_group");
					}
				}
			}
		} else {
			value = device.getConfig().getData().get(name);
		}
		if (value==null) {
			// An empty string instead of null keeps the row a normal value row, because a null
			// value would become a section header.
			value = "";
		}
		if (unit!=null) {
			switch(unit) {
				case "grains/pound":
					// Hardness per weight is scaled by the hardness conversion divided by the
					// weight conversion.
					multiplier *= device.hardnessConversion() / device.weightConversion();
					if (label==0) {
						label = device.isHardnessGrains() ? R.string.ease_grains:R.string.ease_ppm;
					}
					// A plural flag of 1 with no unit name set picks the plural pound. Anything
					// else picks the singular pound. Kilogram is chosen the same way in both
					// cases.
					if (unitName==0 && units==1) {
						unitName = device.isWeightPounds() ? R.string.ease_pound:R.string.ease_kilogram;
					} else {
						unitName = device.isWeightPounds() ? R.string.ease_pound_singular:R.string.ease_kilogram;
					}
					break;
				case "flow_rate":
					multiplier *= device.volumeConversion();
					if (label==0) {
						label = device.isVolumeGallons() ? R.string.ease_gpm:R.string.ease_lpm;
					}
					break;
				case "volume":
					multiplier *= device.volumeConversion();
					if (label==0) {
						label = device.isVolumeGallons() ? R.string.ease_gallons:R.string.ease_liters;
					}
					break;
				case "weight":
					multiplier *= device.weightConversion();
					if (label==0) {
						label = device.isWeightPounds() ? R.string.ease_pound:R.string.ease_kilogram;
					}
					break;
				case "capacity":
					// Always sets the label, even when the caller passed one.
					label = R.string.ease_grains;
					break;
				case "days":
					label = R.string.ease_days;
					break;
				case "grain":
					multiplier *= device.hardnessConversion();
					if (label==0) {
						label = device.isHardnessGrains() ? R.string.ds_gpg:R.string.ease_ppm;
					}
					break;
				case "volts":
					label = R.string.ease_volts;
					break;
				case "1/volume":
					// A per-volume value scales inversely, so it is divided rather than
					// multiplied.
					multiplier /= device.volumeConversion();
					if (unitName==0) {
						unitName = device.isVolumeGallons() ? R.string.ease_gallon : R.string.ease_liter;
					}
					break;
			}
		}
		boolean isEnum = device.getConfig().isEnumProperty(name);
		boolean hasConversion = device.getConfig().hasConversion(name);
		if (multiplier!=1 || format!=null || hasConversion || isEnum) {
			double num;
			if (value instanceof Number) {
				num = ((Number)value).doubleValue();
			} else {
				try {
					// A non-numeric value, such as the empty fallback string, becomes 0 before
					// formatting.
					num = Double.parseDouble(value.toString());
				} catch(Exception e) {
					num = 0;
				}
			}
			if (multiplier!=1f) {
				num *= multiplier;
			}
			value = device.getConfig().formatForDisplay(name, num, format);
		}
		addPropertyRow(name, value, label, unitName);
	}
	
	protected void addTimeOfDayPropertyRow(AylaDevice device, String name, String format) {
		AylaProperty prop = device.getProperty(name);
		if (prop!=null) {
			// Seconds are multiplied into milliseconds for Joda's epoch-based constructor.
			DateTime dt = new DateTime(Integer.parseInt(prop.getValue())*1000, DateTimeZone.UTC);
			addPropertyRow(name, dt.toString(format), null, null);
		}//otherwise, don't give them an empty row
	}
	
	protected void addTimePropertyRow(AylaDevice device, String name, String format) {
		addTimePropertyRow(device, name, format, 1);
	}
	
	protected void addTimePropertyRow(AylaDevice device, String name, String format, int scale) {
		AylaProperty prop = device.getProperty(name);
		if (prop!=null) {
			// The scale turns other units into seconds, for example 60 for minutes.
			int value = Integer.parseInt(prop.getValue())*scale;
			addPropertyRow(name, formatSeconds(value, format), null, format.toUpperCase(Locale.getDefault()));
		}
	}
	
	/**
	 * Splits a count of seconds into days, hours, minutes and seconds. For example, 90061 gives
	 * d=1, h=1, m=1, s=1.
	 */
	private Map<String, Integer> secondsToTime(int secondsRemaining) {
		Map<String, Integer> time = new HashMap<String, Integer>();
		int days = (int)Math.floor(secondsRemaining/(double)SECS_IN_DAY);
		int remaining = secondsRemaining % SECS_IN_DAY;
		int hours = (int)Math.floor(remaining/(double)SECS_IN_HOUR);
		remaining = remaining % SECS_IN_HOUR;
		int minutes = (int)Math.floor(remaining/(double)SECS_IN_MIN);
		remaining = remaining % SECS_IN_MIN;
		time.put("d", days);
		time.put("h", hours);
		time.put("m", minutes);
		time.put("s", remaining);
		return time;
	}
	/**
	 * Writes one field per letter run, joined by ':' no matter what separators the format
	 * contains. For example, "h:mm:ss" with 3725 gives "1:02:05". A unit not in the format is left
	 * out, not carried into the next unit.
	 */
	private String formatSeconds(int secondsRemaining, String format) {
		StringBuffer formatted = new StringBuffer(format.length());
		Map<String, Integer> time = secondsToTime(secondsRemaining);
		Matcher matcher = TIME_PATTERN.matcher(format);
		while (matcher.find()) {
			if (formatted.length()>0) {
				formatted.append(':');
			}
			// The first letter of the run picks the field, so "mm" reads the minutes.
			int val = time.get(matcher.group().substring(0,1)).intValue();
			// Builds a pattern such as "%02d" from the run's length.
			formatted.append(String.format(String.format(Locale.getDefault(), "%%0%dd", matcher.group().length()), val));
		}
		return formatted.toString();
	}
	
	/**
	 * Returns seven abbreviated weekday names in the default locale, starting from the most recent
	 * Sunday. Joda numbers Monday to Sunday as 1 to 7, so the value modulo 7 is 0 on Sunday. For
	 * example, a Wednesday (3) steps back three days.
	 */
	protected List<String> getWaterUsageDays() {
		DateTime today = DateTime.now();
		DateTime ago = today.minusDays(today.getDayOfWeek()%7);
		List<String> days = new ArrayList<String>(7);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
		for (int i=0;i<7;i++) {
			days.add(sdf.format(ago.toDate()));
			ago = ago.plusDays(1);
		}
		return days;
	}
	
	protected List<Number> getAverageDailyUsageHistory(AylaDevice device) {
		return getWaterUsageHistory("avg_daily_use_day_%d_gals", device);
	}
	
	/**
	 * Each day's reserved amount is that day's average plus its deviation, both already converted
	 * for volume.
	 */
	protected List<Number> getDailyReserved(AylaDevice device) {
		// Both lists are indexed together; average entries past the end of the deviation list are
		// left as they are.
		List<Number> avg = getWaterUsageHistory("avg_daily_use_day_%d_gals", device);
		List<Number> dev = getWaterUsageHistory("avg_daily_dev_day_%d_gals", device);
		//add the dev on_top of the avg
		for (int i=0;i<avg.size() && i<dev.size();i++) {
			avg.set(i, avg.get(i).doubleValue()+dev.get(i).doubleValue());
		}
		return avg;
	}
	
	/**
	 * Reads the properties day 1 to day 7 in order. Days with no property are skipped, so the list
	 * can be shorter than seven. A value that fails to parse adds 0.
	 */
	protected List<Number> getWaterUsageHistory(String key, AylaDevice device) {
		List<Number> data = new ArrayList<Number>(7);
		AylaProperty prop;
		double multiplier = device.volumeConversion();
		for (int i=1;i<8;i++) {
			prop = device.getProperty(String.format(key, i));
			if (prop!=null) {
				try {
					data.add(Double.parseDouble(prop.getValue())*multiplier);
				} catch(Exception e) {
					data.add(0);
				}
			}
		}
		return data;
	}

	/**
	 * Queries the total water property from Sunday midnight of the previous week, in the device's
	 * time zone. For example, on a Wednesday it goes back 7 + 3 days to the earlier Sunday. Every
	 * outcome clears the list and calls done if it is set, so the counter still reaches its end.
	 * If there is no property and done is null, nothing runs.
	 */
	protected void getLastWeekWaterUsage(final List<Number> thisWeek, final AylaDevice device, final AylaDevice.AylaDeviceCallback done) {
		AylaProperty totalWaterUse = device.getProperty("total_outlet_water_gals");
		if (totalWaterUse!=null) {
			DateTimeZone timeZone = device.getTimeZone();
			// Midnight today in the device's zone; this needs queryTimeZoneOnce to have run first.
			DateTime last = DateTime.now().withZone(timeZone).withTime(0, 0, 0, 0);
			DateTime start = last.minusDays(7 + (last.getDayOfWeek()%7)).withZone(DateTimeZone.UTC);
			DateTime stop = start.plusDays(7);
			AylaDatapoint.queryByWeek(totalWaterUse, start, new Callback<AylaDatapoint.TimeRangeResult>() {
				@Override
				public void success(AylaDatapoint.TimeRangeResult responseData, Response response) {
					thisWeek.clear();
					float previous = 0, current;
					int tr = 0;
					double dayUsage = 0;
					float multiplier = (float) device.volumeConversion();
					AylaDatapoint lastDatapoint;
					// Each range's last datapoint is a running total, and the day's usage is its
					// rise over the previous total. For example, totals of 1000, 1040 and 1100
					// give 40 and 60. An empty range adds 0 and keeps the old total as the next
					// baseline.
					for(AylaDatapoint.TimeRangeResult.FilteredDatapoints.TimeRange range : responseData.filteredDatapoints.timeRanges) {
						lastDatapoint = null;
						if (range.datapoints.size()>0) {
							lastDatapoint = range.datapoints.get(range.datapoints.size()-1);
						}
						if (lastDatapoint!=null) {
							current = lastDatapoint.getValue().floatValue();
							// If no earlier total is known, the first datapoint of this range
							// becomes the baseline.
							if (previous==0 && tr>0) {
								previous = range.datapoints.get(0).getValue().floatValue();
							}
							// Clamped at 0, so a drop in the total never gives a negative day.
							dayUsage = Math.max(0, current - previous);
							previous = current;
						} else {
							dayUsage = 0;
						}
						//the first time range only provides the starting total
						if (tr>0) {
							thisWeek.add(dayUsage*multiplier);
						}
						tr++;
					}
					if (done!=null) {
						done.success(device);
					}
				}
				@Override
				public void failure(RetrofitError error) {
					thisWeek.clear();
					if (done!=null) {
						done.success(device);
					}
				}
			});
		} else if (done!=null) {
			thisWeek.clear();
			done.success(device);//call success so the count will count down
		}
	}
	
	/**
	 * One report line. Its type depends only on values: null for a section, one entry for normal,
	 * and more than one for an array.
	 */
	public static class EaseRow {
		public static final int ROW_TYPE_SECTION = 0;
		public static final int ROW_TYPE_NORMAL = 1;
		public static final int ROW_TYPE_ARRAY = 2;
		public String label;
		public String[] values;
		
		public EaseRow(String label) {
			this.label = label!=null ? label : "";
			this.values = null;
		}
		
		public EaseRow(String label, String value) {
			this.label = label!=null ? label : "";
			// A null value leaves values null, so the row is treated as a section.
			if (value!=null) {
				this.values = new String[] {
					value
				};
			}
		}
		
		public EaseRow(String label, String[] values) {
			this.label = label!=null ? label : "";
			this.values = values;
		}
		
		/**
		 * 0 = section, 1 = normal, 2 = array
		 * @return The value indicating the row type
		 */
		public int getType() {
			if (values==null) {
				return ROW_TYPE_SECTION;
			} else if (values.length>1) {
				return ROW_TYPE_ARRAY;
			}
			return ROW_TYPE_NORMAL;
		}

		public String getValue() {
			// Returns an empty string when there are no values.
			return values!=null && values.length>0 ? values[0] : "";
		}
		
		public void setValue(String value) {
			this.values = new String[] {
				value
			};
		}
		
		public void setValues(String[] values) {
			this.values = values;
		}
	}
	
	/**
	 * Gives three view types that match the EaseRow constants. This lets the list hand getView a
	 * recycled view of the same layout. Only position 0 is pinned.
	 */
	public class EaseListAdapter extends ArrayAdapter<EaseRow> implements PinnedSectionListView.PinnedSectionListAdapter {

		public EaseListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getItemViewType(int position) {
			// The returned values 0 to 2 must stay within the 3 reported by getViewTypeCount.
			return getItem(position).getType();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			EaseRow row = getItem(position);
			View view = convertView;
			int identifier;
			switch(row.getType()) {
				case EaseRow.ROW_TYPE_NORMAL:
					// Fonts are only set when a new view is inflated, because recycled views keep
					// them.
					if (view==null) {
						view = inflater.inflate(R.layout.ease_item, parent, false);
						//setup fonts here when creating new view
						TextUtils.setTypeFace(view, R.id.lbl_row_label, "Roboto-Bold");
						TextUtils.setTypeFace(view, R.id.lbl_row_value, "Roboto");
					}
					TextView lbl_label = view.findViewById(R.id.lbl_row_label);
					// Labels are read as HTML, so markup inside string resources is shown
					// formatted.
					lbl_label.setText(Html.fromHtml(row.label));
					
					TextView lbl_value = view.findViewById(R.id.lbl_row_value);
					lbl_value.setText(row.getValue());
					break;
				case EaseRow.ROW_TYPE_SECTION:
					if (view==null) {
						view = inflater.inflate(R.layout.ease_section, parent, false);
						//setup fonts here when creating new view
						TextUtils.setTypeFace(view, "Roboto");
					}
					((TextView)view).setText(row.label);
					break;
				case EaseRow.ROW_TYPE_ARRAY:
					if (view==null) {
						view = inflater.inflate(R.layout.ease_item_array, parent, false);
						// Columns are found by the names lbl_col_1 to lbl_col_7. Names that do not
						// exist give 0 and are skipped.
						for (int i=1;i<8;i++) {
							identifier = getContext().getResources().getIdentifier(String.format(Locale.getDefault(), "lbl_col_%d", i), "id", getContext().getPackageName());
							if (identifier>0) {
								TextUtils.setTypeFace(view, identifier, "Roboto");
							}
						}
						TextUtils.setTypeFace(view, R.id.lbl_row_label, "Roboto-Bold");
					}
					if (row.values!=null) {
						for (int i=0;i<7;i++) {
							identifier = getContext().getResources().getIdentifier(String.format(Locale.getDefault(), "lbl_col_%d", i+1), "id", getContext().getPackageName());
							if (identifier>0) {
								((TextView)view.findViewById(identifier)).setText(i<row.values.length ? row.values[i] : "0");
							}
						}
					}
					((TextView)view.findViewById(R.id.lbl_row_label)).setText(Html.fromHtml(row.label));
					break;
			}
			return view;
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isItemViewTypePinned(int position) {
			// The first row is always a section header, so it stays pinned at the top.
			return position==0;
		}
	}
}
