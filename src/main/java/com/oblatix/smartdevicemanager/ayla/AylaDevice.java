/*
 * AylaDevice is the client-side model of one water-treatment device, with its cached details,
 * metadata and properties, built from the AylaApi device and wifi services over Retrofit
 * callbacks. Getters read the newest value queued locally in newDatapoints, then the last fetched
 * property, then a metadata value, then a fixed default. Setters only queue values, and nothing
 * reaches the server until flushPropertyDataPoints or flushMetadata runs. Every asynchronous query
 * reports through AylaDeviceCallback.success, even when the request fails, so callers chain steps
 * without a separate error path. Most unit conversions and enum lookups go through the lazily
 * cached AylaDeviceConfig, so the model id must be known first.
 */
package com.oblatix.smartdevicemanager.ayla;

import android.content.Context;
import android.os.Handler;

import com.oblatix.smartdevicemanager.util.OpCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
public class AylaDevice {

    /**
     * Unit and format enum codes are compared with the integer values read from the matching
     * *_enum properties or metadata entries, where 0 is the default each getter falls back to.
     */
    public static final int TIME_FORMAT_12HOUR = 0;
    public static final int TIME_FORMAT_24HOUR = 1;
    public static final int DATE_FORMAT_MMDDYY = 0;
    public static final int DATE_FORMAT_DDMMYY = 1;
    public static final int HARDNESS_UNITS_GRAINS = 0;
    public static final int HARDNESS_UNITS_PPM = 1;
    /**
     * Multiplier returned by hardnessConversion when hardness is shown in ppm; for example, 10
     * grains per gallon displays as 171.18.
     */
    public static final double HARDNESS_GPG_TO_PPM = 17.118;
    public static final int VOLUME_UNITS_GALLONS = 0;
    public static final int VOLUME_UNITS_LITERS = 1;
    /**
     * Multiplier returned by volumeConversion in liter mode; for example, 10 gallons displays as
     * 37.8541 liters.
     */
    public static final double VOLUME_GALLONS_TO_LITERS = 3.78541;
    public static final double CONVERSION_GRAINS_TO_PPM_M3 = 0.06480881571769714;
    public static final int WEIGHT_UNITS_POUNDS = 0;
    public static final int WEIGHT_UNITS_KILOGRAMS = 1;
    /**
     * Multiplier returned by weightConversion in kilogram mode; for example, 10 pounds displays as
     * 4.535924 kg.
     */
    public static final double WEIGHT_POUNDS_TO_KILOGRAMS = 0.4535924;
    /**
     * Keys into the metadata map, whose values are stored and returned as strings.
     */
    public static final String META_CUSTOMER_EMAIL = "customerEmail";
    public static final String META_DEALER_ID = "dealerId";
    public static final String META_DEALER_EMAIL = "dealerEmail";
    public static final String META_NICKNAME = "nickname";
    public static final String META_RENTAL = "rental";
    public static final String META_MODEL_ID = "modelId";
    public static final String META_SYSTEM_TYPE = "systemType";
    public static final String META_MODEL_DESC = "modelDesc";
    public static final String META_DATE_FORMAT = "dateFormat";
    public static final String META_VOLUME_UNITS = "volumeUnits";
    /**
     * Property names are the keys of the properties map and of newDatapoints, and they are also
     * passed to AylaDeviceConfig for per-property conversion and enum lookups.
     */
    public static final String PROP_MODEL_ID = "model_id";
    public static final String PROP_SYSTEM_TYPE = "system_type";
    public static final String PROP_MODEL_DESC = "model_description";
    public static final String PROP_IRON_LEVEL_TENTHS = "iron_level_tenths_ppm";
    public static final String PROP_WTD_MONITOR_ENUM = "wtd_monitor_enum";
    public static final String PROP_SERVICE_REMINDER_MONTHS = "service_reminder_months";
    public static final String PROP_TOTAL_OUTLET_WATER_GALS = "total_outlet_water_gals";
    public static final String PROP_GALLONS_USED_TODAY = "gallons_used_today";
    public static final String PROP_AVG_DAILY_USE_GALS = "avg_daily_use_gals";
    public static final String PROP_TREATED_WATER_AVAIL_GALS = "treated_water_avail_gals";
    public static final String PROP_TIME_FORMAT_ENUM = "time_format_enum";
    public static final String PROP_CURRENT_WATER_FLOW_GPM = "current_water_flow_gpm";
    public static final String PROP_SALT_TYPE = "salt_type_enum";
    public static final String PROP_SALT_LEVEL_TENTHS = "salt_level_tenths";
    public static final String PROP_HARDNESS_GRAINS = "hardness_grains";
    public static final String PROP_MAX_DAYS_BETWEEN_REGENS = "max_days_between_regens";
    public static final String PROP_OUT_OF_SALT_ESTIMATE_DAYS = "out_of_salt_estimate_days";
    public static final String PROP_REGEN_TIME_SECS = "regen_time_secs";
    public static final String PROP_REGEN_STATUS_ENUM = "regen_status_enum";
    public static final String PROP_REGEN_ENABLE_ENUM = "regen_enable_enum";
    public static final String PROP_USER_LOCKOUT_ENUM = "user_lockout_enum";
    public static final String PROP_WEIGHT_UNIT_ENUM = "weight_unit_enum";
    public static final String PROP_HARDNESS_UNIT_ENUM = "hardness_unit_enum";
    public static final String PROP_VOLUME_UNIT_ENUM = "volume_unit_enum";
    public static final String PROP_GET_FREQUENT_DATA = "get_frequent_data";
    public static final String PROP_TOTAL_UNTREATED_WATER_GALS = "total_untreated_water_gals";
    public static final String PROP_TREATED_WATER_GALS = "treated_water_gals";
    public static final String PROP_LOW_SALT_TRIP_DAYS = "low_salt_trip_level_days";
    public static final String PROP_SH_DAYS_IN_OPERATION = "days_in_operation";
    public static final String PROP_SH_DISPENSED_GALS = "dispensed_gal";
    public static final String PROP_SH_AVG_DAILY_GAL_TENTHS = "avg_daily_gal_tenths";
    public static final String PROP_SH_FILTER_LIFE_REMAINING_DAYS = "filter_life_remaining_days";
    public static final String PROP_SH_TDS_REMOVAL_PERCENT = "tds_removal_percent";
    /**
     * Symbolic regen states that AylaDeviceConfig.getPropertyEnumValue maps to the numeric value
     * of regen_status_enum for this model.
     */
    public static final String ENUM_REGEN_NONE = "none";
    public static final String ENUM_REGEN_REGENERATING = "regenerating";
    public static final String ENUM_REGEN_SCHEDULED = "scheduled";
    public static final String ENUM_SALT_TYPE_NACL = "NaCl";
    public static final String ENUM_SALT_TYPE_KCL = "KCl";
    /**
     * Used only to build the AylaDeviceConfig in getConfig; transient keeps it out of
     * serialization.
     */
    private transient Context context;
    /**
     * Numeric device key, filled only by queryDetails and needed by queryTimeZoneOnce; it stays 0
     * until details are loaded.
     */
    private int key;
    private String dsn;
    private String model;
    private String oemModel;
    private String connectionStatus;
    private DateTime connectedAt;
    private AylaTimeZone timeZone;
    private AylaDeviceConfig config;
    /**
     * Null until queryMetadata succeeds or a setter creates it; getters treat null the same as a
     * missing key.
     */
    private Map<String, AylaDatum> metadata;
    /**
     * Property name to last fetched AylaProperty; replaced wholesale by queryProperties and merged
     * into by refreshProperties.
     */
    private Map<String, AylaProperty> properties;
    /**
     * Values set locally but not yet sent, kept as a list per property name so that several writes
     * to the same property are all posted in order by flushPropertyDataPoints; it is never null.
     */
    private Map<String, List<String>> newDatapoints = new HashMap<>();
    private List<AylaDeviceCallback> metadataCallbacks;
    private List<AylaDeviceCallback> detailsCallbacks;

    public int getKey() {
        return key;
    }

    public String getDsn() {
        return dsn;
    }

    public String getModel() {
        return model;
    }

    public String getOemModel() {
        return oemModel;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public DateTime getConnectedAt() {
        return connectedAt;
    }

    /**
     * Two rules decide this: units where isSuperHero is true count as online when they connected
     * within the last 36 hours, and all others use the server's connection status string, compared
     * case-insensitively.
     */
    public boolean isOnline() {
        if (this.isSuperHero()) {
            // hoursBetween truncates to whole hours, so a connection 35 h 59 min ago gives 35 and
            // counts as online, while 36 h gives 36 and does not; both times are taken in UTC.
            int hours = Hours.hoursBetween(this.connectedAt, DateTime.now(DateTimeZone.UTC)).getHours();
            return hours < 36;
        } else {
            return this.connectionStatus != null && this.connectionStatus.equalsIgnoreCase("online");
        }
    }

    /**
     * getSystemType may return null, and equalsIgnoreCase with a null argument just returns false,
     * so a unit with no system type is identified only by its OEM model.
     */
    public boolean isSuperHero() {
        return "ro filter".equalsIgnoreCase(this.getSystemType())
                || "shero".equalsIgnoreCase(this.oemModel);
    }

    /**
     * Falls back to the JVM default zone until queryTimeZoneOnce has stored a zone.
     */
    public DateTimeZone getTimeZone() {
        return this.timeZone != null ? this.timeZone.getTimeZone() : DateTimeZone.getDefault();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unused")
    public AylaDevice() {
    }

    public AylaDevice(String dsn) {
        this.dsn = dsn;
    }

    public AylaDevice(String dsn, Context context) {
        this.dsn = dsn;
        this.context = context;
    }

    /**
     * Builds the config from the current model id, and caches it only once it reports valid, so an
     * early call made before the model id is known returns an unusable config but gets retried on
     * the next call.
     */
    public AylaDeviceConfig getConfig() {
        AylaDeviceConfig cfg = this.config;
        if (cfg == null) {
            cfg = AylaDeviceConfig.configForModel(this.context, this.getModelId());
            if (cfg.isValid()) {
                this.config = cfg;
            }
        }
        return cfg;
    }

    /**
     * The metadata value is a decimal string, and an absent key gives "0", which is MM/dd/yyyy.
     */
    public int getDateFormat() {
        String dateFormatValue = getMetadataValueWithKey(META_DATE_FORMAT, new Integer(DATE_FORMAT_MMDDYY).toString());
        return Integer.parseInt(dateFormatValue);
    }

    public void setDateFormat(int dateFormat) {
        this.setMetadataValueWithKey(META_DATE_FORMAT, new Integer(dateFormat).toString());
    }

    public String getDateFormatString() {
        return (this.getDateFormat() == DATE_FORMAT_DDMMYY) ? "dd/MM/yyyy" : "MM/dd/yyyy";
    }

    /**
     * The property value is parsed as a double and truncated, so a stored "1" selects 24-hour
     * format and an absent property selects 12-hour.
     */
    public int getTimeFormat() {
        return getPropertyValueWithName(PROP_TIME_FORMAT_ENUM, TIME_FORMAT_12HOUR).intValue();  // Default to 12hr
    }

    public void setTimeFormat(int timeFormat) {
        this.setPropertyValueWithName(PROP_TIME_FORMAT_ENUM, timeFormat);
    }

    public String getTimeFormatString() {
        return (this.getTimeFormat() == TIME_FORMAT_24HOUR) ? "HH:mm" : "hh:mm aa";
    }

    public String getDateTimeFormatString() {
        return String.format("%s %s", this.getDateFormatString(), this.getTimeFormatString());
    }

    public int getHardnessUnits() {
        return this.getPropertyValueWithName(PROP_HARDNESS_UNIT_ENUM, HARDNESS_UNITS_GRAINS).intValue();
    }

    public void setHardnessUnits(int hardnessUnits) {
        setPropertyValueWithName(PROP_HARDNESS_UNIT_ENUM, hardnessUnits);
    }

    /**
     * Returns the factor a grains value is multiplied by for display: 17.118 in ppm mode and 1.0
     * otherwise.
     */
    public double hardnessConversion() {
        return this.getHardnessUnits() == HARDNESS_UNITS_PPM ? HARDNESS_GPG_TO_PPM : 1.0;
    }

    public boolean isHardnessGrains() {
        return this.getHardnessUnits() == HARDNESS_UNITS_GRAINS;
    }

    public boolean isHardnessPPM() {
        return this.getHardnessUnits() == HARDNESS_UNITS_PPM;
    }

    /**
     * Three-level fallback: a pending or fetched volume_unit_enum property wins, else the
     * volumeUnits metadata value parsed as a double, else gallons.
     */
    public int getVolumeUnits() {
        Number unit = getPropertyValueWithName(PROP_VOLUME_UNIT_ENUM, getMetadataValueWithKey(META_VOLUME_UNITS, VOLUME_UNITS_GALLONS));
        return unit.intValue();
    }

    /**
     * setPropertyValueWithName returns false when the device has no such property loaded, and in
     * that case the choice is kept in metadata instead, where getVolumeUnits will still find it.
     */
    public void setVolumeUnits(int volumeUnits) {
        if (!setPropertyValueWithName(PROP_VOLUME_UNIT_ENUM, volumeUnits)) {
            setMetadataValueWithKey(META_VOLUME_UNITS, Integer.toString(volumeUnits));
        }
    }

    public boolean isVolumeGallons() {
        return this.getVolumeUnits() == VOLUME_UNITS_GALLONS;
    }

    public boolean isVolumeLiters() {
        return this.getVolumeUnits() == VOLUME_UNITS_LITERS;
    }

    public double volumeConversion() {
        return this.getVolumeUnits() == VOLUME_UNITS_LITERS ?
                VOLUME_GALLONS_TO_LITERS : 1.0;
    }

    public int getWeightUnits() {
        return this.getPropertyValueWithName(PROP_WEIGHT_UNIT_ENUM, WEIGHT_UNITS_POUNDS).intValue();
    }

    public void setWeightUnits(int weightUnits) {
        this.setPropertyValueWithName(PROP_WEIGHT_UNIT_ENUM, weightUnits);
    }

    public double weightConversion() {
        return this.getWeightUnits() == WEIGHT_UNITS_KILOGRAMS ?
                WEIGHT_POUNDS_TO_KILOGRAMS : 1.0;
    }

    public boolean isWeightPounds() {
        return this.getWeightUnits() == WEIGHT_UNITS_POUNDS;
    }

    public boolean isWeightKilograms() {
        return this.getWeightUnits() == WEIGHT_UNITS_KILOGRAMS;
    }

    /**
     * Capacity uses its own factor in ppm mode because it is not scaled by the plain hardness
     * factor.
     */
    public double capacityConversion() {
        return this.getHardnessUnits() == HARDNESS_UNITS_PPM ? CONVERSION_GRAINS_TO_PPM_M3 : 1.0;
    }

    /**
     * detailsCallbacks acts as a three-state flag: null means details were never requested,
     * non-empty means a request is in flight and the callback just joins it, and empty means a
     * request finished, so the callback runs at once with cached fields.
     */
    public void queryDetailsOnce(final AylaDeviceCallback callback) {
        if (detailsCallbacks == null) {
            queryDetails(callback);
        } else if (detailsCallbacks.size() > 0) {
            detailsCallbacks.add(callback);
        } else if (callback != null) {
            callback.success(this);
        }
    }

    /**
     * Every call adds its callback and sends a new request, even when one is already pending;
     * whichever response arrives first notifies every queued callback and empties the list.
     */
    public void queryDetails(final AylaDeviceCallback callback) {
        if (detailsCallbacks == null) {
            detailsCallbacks = new ArrayList<>();
        }
        detailsCallbacks.add(callback);
        final AylaDevice self = this;
        AylaApi.getDeviceService().details(dsn, new Callback<Wrapped>() {
            @Override
            public void success(Wrapped wrapped, Response response) {
                self.key = wrapped.device.key;
                self.dsn = wrapped.device.dsn;
                self.model = wrapped.device.model;
                self.oemModel = wrapped.device.oemModel;
                self.connectionStatus = wrapped.device.connectionStatus;
                self.connectedAt = wrapped.device.connectedAt;
                // The callbacks run only after all detail fields are copied, so they see the
                // updated connection status used by isOnline.
                Iterator<AylaDeviceCallback> it = detailsCallbacks.iterator();
                while (it.hasNext()) {
                    AylaDeviceCallback cb = it.next();
                    cb.success(self);
                }
                detailsCallbacks.clear();
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request still calls success, with the fields left as they were, and
                // empties the list so that queryDetailsOnce afterwards treats details as loaded.
                Iterator<AylaDeviceCallback> it = detailsCallbacks.iterator();
                while (it.hasNext()) {
                    AylaDeviceCallback cb = it.next();
                    cb.success(self);
                }
                detailsCallbacks.clear();
            }
        });
    }

    /**
     * The lookup uses the numeric key, which only queryDetails fills in; on failure timeZone stays
     * null, so the next call tries again and getTimeZone keeps the default zone meanwhile.
     */
    public void queryTimeZoneOnce(final AylaDeviceCallback cb) {
        if (this.timeZone == null) {
            final AylaDevice self = this;
            AylaApi.getDeviceService().queryTimeZone(this.key, new Callback<AylaTimeZone.Wrapped>() {
                @Override
                public void success(AylaTimeZone.Wrapped timeZoneWrapped, Response response) {
                    self.timeZone = timeZoneWrapped.timeZone;
                    if (cb != null) {
                        cb.success(self);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (cb != null) {
                        cb.success(self);
                    }
                }
            });
        } else if (cb != null) {
            cb.success(this);
        }
    }

    /**
     * Property datapoints and metadata are flushed in parallel, and cb runs once, when the shared
     * counter created for the two operations reports that both have answered.
     */
    public void flushAll(final AylaDeviceCallback cb) {
        final OpCounter ops = new OpCounter(2);
        AylaDeviceCallback devCB = new AylaDeviceCallback() {
            @Override
            public void success(AylaDevice device) {
                if (ops.decrement() && cb != null) {
                    cb.success(device);
                }
            }
        };
        flushPropertyDataPoints(devCB);
        flushMetadata(devCB);
    }

    public boolean isMetadataLoaded() {
        return this.metadata != null;
    }

    public String getCustomerEmail() {
        return this.getMetadataValueWithKey(META_CUSTOMER_EMAIL, (String) null);
    }

    public void setCustomerEmail(String email) {
        this.setMetadataValueWithKey(META_CUSTOMER_EMAIL, email);
    }

    public String getDealerId() {
        return this.getMetadataValueWithKey(META_DEALER_ID, (String) null);

    }

    public void setDealerId(String dealerId) {
        this.setMetadataValueWithKey(META_DEALER_ID, dealerId);
    }

    public String getDealerEmail() {
        return this.getMetadataValueWithKey(META_DEALER_EMAIL, (String) null);
    }

    public void setDealerEmail(String email) {
        this.setMetadataValueWithKey(META_DEALER_EMAIL, email);
    }

    public String getNickname() {
        // The fallback chain is nickname metadata, then the system_type property (pending or
        // fetched), then the literal "Unnamed System".
        return this.getMetadataValueWithKey(META_NICKNAME, this.getPropertyValueWithName(PROP_SYSTEM_TYPE, "Unnamed System"));
    }

    public void setNickname(String nickname) {
        this.setMetadataValueWithKey(META_NICKNAME, nickname);
    }

    /**
     * Only the exact string "1" counts as a rental; a missing entry defaults to "0".
     */
    public Boolean isRental() {
        return this.getMetadataValueWithKey(META_RENTAL, "0").equals("1");
    }

    public void setIsRental(boolean rental) {
        this.setMetadataValueWithKey(META_RENTAL, rental ? "1" : "0");
    }

    /**
     * Metadata getters work on an unloaded or empty map and return defaultValue whenever the key
     * is absent.
     */
    public String getMetadataValueWithKey(String key, String defaultValue) {
        AylaDatum md = this.metadata != null ? this.metadata.get(key) : null;
        return md != null ? md.getValue() : defaultValue;
    }

    /**
     * Present values are parsed with Double.parseDouble, so a stored "1" comes back as 1.0.
     */
    public Number getMetadataValueWithKey(String key, Number defaultValue) {
        AylaDatum md = this.metadata != null ? this.metadata.get(key) : null;
        return md != null ? Double.parseDouble(md.getValue()) : defaultValue;
    }

    /**
     * A new entry is created with this device's DSN, so flushMetadata can send it for the right
     * device; an existing entry is updated in place, even to null.
     */
    public void setMetadataValueWithKey(String key, String value) {
        AylaDatum md = this.metadata != null ? this.metadata.get(key) : null;
        if (md == null) {
            if (this.metadata == null) {
                this.metadata = new HashMap<>();
            }
            // Setting null for a key that does not exist yet adds nothing, though the map itself
            // is still created.
            if (value != null) {
                md = new AylaDatum(key, value, this.dsn);
                this.metadata.put(key, md);
            }
        } else {
            md.setValue(value);
        }
    }

    /**
     * Only a null map triggers a fetch; a map created locally by a setter counts as loaded, so no
     * fetch happens.
     */
    public void queryMetadataOnce(AylaDeviceCallback cb) {
        if (this.metadata == null) {
            this.queryMetadata(cb);
        } else {
            cb.success(this);
        }
    }

    /**
     * On success the fetched list replaces the whole map, dropping any local entries that were not
     * flushed; on failure the old map is kept, and if it is null queryMetadataOnce will try again.
     */
    public void queryMetadata(final AylaDeviceCallback cb) {
        final AylaDevice self = this;
        AylaApi.getDeviceService().metadata(this.dsn, new Callback<List<AylaDatum.Wrapped>>() {
            @Override
            public void success(List<AylaDatum.Wrapped> datumWrappeds, Response response) {
                // Entries are keyed by their own datum key, so if a key appears twice the later
                // entry wins.
                self.metadata = new HashMap<>();
                for (AylaDatum.Wrapped w : datumWrappeds) {
                    self.metadata.put(w.datum.getKey(), w.datum);
                }
                cb.success(self);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.success(self);
            }
        });
    }

    /**
     * Sends the whole metadata map to the wifi service and merges the returned entries back by
     * key, so local entries the server did not return stay as they are.
     */
    public void flushMetadata(final AylaDeviceCallback cb) {
        final AylaDevice self = this;
        AylaApi.getWifiService().flushMetadata(this.metadata, new Callback<List<AylaDatum>>() {
            @Override
            public void success(List<AylaDatum> datums, Response response) {
                // If metadata is still null when the response arrives there is nothing to merge
                // into, and the returned entries are discarded.
                if (self.metadata != null) {
                    for (AylaDatum d : datums) {
                        if (d != null) {
                            self.metadata.put(d.getKey(), d);
                        }
                    }
                }
                if (cb != null) {
                    cb.success(self);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (cb != null) {
                    cb.success(self);
                }
            }
        });
    }

    /**
     * The model_id property takes priority over the modelId metadata, and the result stays null
     * when neither is present; getConfig depends on this value.
     */
    public String getModelId() {
        return getPropertyValueWithName(PROP_MODEL_ID, getMetadataValueWithKey(META_MODEL_ID, (String) null));
    }

    public String getSystemType() {
        return getPropertyValueWithName(PROP_SYSTEM_TYPE, getMetadataValueWithKey(META_SYSTEM_TYPE, (String) null));
    }

    public String getModelDesc() {
        return getPropertyValueWithName(PROP_MODEL_DESC, getMetadataValueWithKey(META_MODEL_DESC, ""));
    }

    public double getGallonsUsedToday() {
        return getConvertedPropertyValueWithName(PROP_GALLONS_USED_TODAY, 0).doubleValue();
    }

    public double getGallonsUsedAverage() {
        return getConvertedPropertyValueWithName(PROP_AVG_DAILY_USE_GALS, 0).doubleValue();
    }

    public double getTreatedGallonsAvailable() {
        return getConvertedPropertyValueWithName(PROP_TREATED_WATER_AVAIL_GALS, 0).doubleValue();
    }

    public double getTotalUntreatedGallons() {
        return getConvertedPropertyValueWithName(PROP_TOTAL_UNTREATED_WATER_GALS, 0).doubleValue();
    }

    public double getTotalOutletWaterGals() {
        return getConvertedPropertyValueWithName(PROP_TOTAL_OUTLET_WATER_GALS, 0).doubleValue();
    }

    public double getTreatedWaterGals() {
        return getTotalOutletWaterGals() + getGallonsUsedToday() - getGallonsUsedAverage();
    }

    public double getCurrentWaterFlowGPM() {
        return getConvertedPropertyValueWithName(PROP_CURRENT_WATER_FLOW_GPM, 0).doubleValue();
    }

    public int getServiceReminderMonths() {
        return getConvertedPropertyValueWithName(PROP_SERVICE_REMINDER_MONTHS, -1).intValue();
    }

    public int getLowSaltTripDays() {
        return getConvertedPropertyValueWithName(PROP_LOW_SALT_TRIP_DAYS, 0).intValue();
    }

    public int getSaltType() {
        return getPropertyValueWithName(PROP_SALT_TYPE, 0).intValue();
    }

    public void setSaltType(int saltType) {
        setPropertyValueWithName(PROP_SALT_TYPE, saltType);
    }

    public double getSaltLevel() {
        return this.getConvertedPropertyValueWithName(PROP_SALT_LEVEL_TENTHS, 0).doubleValue();
    }

    public double getSaltLevelPercent() {
        // Uses the raw tenths property rather than the converted one, divided by the config's
        // maximum; for example, a raw 150 with a maximum of 300 gives 50.0, and a maximum of zero
        // or below gives 0.0.
        double maxValue = this.getConfig().getMaxValue(PROP_SALT_LEVEL_TENTHS, 0.0d, false);
        return maxValue > 0.0d ? (getPropertyValueWithName(PROP_SALT_LEVEL_TENTHS, 0).doubleValue() * 100.0d / maxValue) : 0.0d;
    }

    public void setSaltLevel(double saltLevel) {
        this.setConvertedPropertyValueWithName(PROP_SALT_LEVEL_TENTHS, saltLevel);
    }

    public double getIronLevel() {
        return this.getConvertedPropertyValueWithName(PROP_IRON_LEVEL_TENTHS, 0).doubleValue();
    }

    public void setIronLevel(double ironLevel) {
        this.setConvertedPropertyValueWithName(PROP_IRON_LEVEL_TENTHS, ironLevel);
    }

    public double getHardnessGrains() {
        return getConvertedPropertyValueWithName(PROP_HARDNESS_GRAINS, 0).doubleValue();
    }

    public void setHardnessGrains(double grains) {
        this.setConvertedPropertyValueWithName(PROP_HARDNESS_GRAINS, grains);
    }

    public int getOutOfSaltDays() {
        return getConvertedPropertyValueWithName(PROP_OUT_OF_SALT_ESTIMATE_DAYS, 0).intValue();
    }

    public int getRegenTime() {
        return getConvertedPropertyValueWithName(PROP_REGEN_TIME_SECS, 0).intValue();
    }

    public void setRegenTime(int time) {
        setPropertyValueWithName(PROP_REGEN_TIME_SECS, time);
    }

    public int getRegenStatus() {
        return getPropertyValueWithName(PROP_REGEN_STATUS_ENUM, 0).intValue();
    }

    public void setRegenStatus(int status) {
        this.setPropertyValueWithName(PROP_REGEN_STATUS_ENUM, status);
    }

    public boolean getRegenEnabled() {
        int enabled = getPropertyValueWithName(PROP_REGEN_ENABLE_ENUM, 0).intValue();
        return enabled == 1;
    }

    public void setRegenEnabled(boolean enabled) {
        setPropertyValueWithName(PROP_REGEN_ENABLE_ENUM, enabled ? 1 : 0);
    }

    public boolean getUserLockout() {
        int locked = getPropertyValueWithName(PROP_USER_LOCKOUT_ENUM, 0).intValue();
        return locked == 1;
    }

    public void setUserLockout(boolean locked) {
        setPropertyValueWithName(PROP_USER_LOCKOUT_ENUM, locked ? 1 : 0);
    }

    public boolean getFrequentDataFlag() {
        int freq = getPropertyValueWithName(PROP_GET_FREQUENT_DATA, 0).intValue();
        return freq == 1;
    }

    public void setFrequentDataFlag(boolean freq) {
        setPropertyValueWithName(PROP_GET_FREQUENT_DATA, freq ? 1 : 0);
    }

    public boolean getWaterToDrainEnabled() {
        int enabled = getPropertyValueWithName(PROP_WTD_MONITOR_ENUM, 0).intValue();
        return enabled == 1;
    }

    public int getSHeroDaysInOperation() {
        return getPropertyValueWithName(PROP_SH_DAYS_IN_OPERATION, 0).intValue();
    }

    public int getSHeroDispensedGals() {
        return getPropertyValueWithName(PROP_SH_DISPENSED_GALS, 0).intValue();
    }

    /**
     * The property stores tenths of a gallon, so a stored 125 returns 12.5.
     */
    public float getSHeroAvgDailyGals() {
        return getPropertyValueWithName(PROP_SH_AVG_DAILY_GAL_TENTHS, 0f).floatValue() * 0.1f;
    }

    public int getSHeroFilterLifeRemainingDays() {
        return getPropertyValueWithName(PROP_SH_FILTER_LIFE_REMAINING_DAYS, 0).intValue();
    }

    public int getSHeroTDSRemovalPercent() {
        return getPropertyValueWithName(PROP_SH_TDS_REMOVAL_PERCENT, 0).intValue();
    }

    /**
     * A successful fetch replaces the whole properties map and stamps each property with this
     * device's DSN; a failure keeps the old map and still calls cb.
     */
    public void queryProperties(final AylaDeviceCallback cb) {
        final AylaDevice self = this;
        AylaApi.getDeviceService().properties(this.dsn, new Callback<List<AylaProperty.Wrapped>>() {
            @Override
            public void success(List<AylaProperty.Wrapped> propertyWrappeds, Response response) {
                // Pending values in newDatapoints are not touched here, so they keep overriding
                // the freshly fetched values until they are flushed.
                self.properties = new HashMap<>();
                for (AylaProperty.Wrapped w : propertyWrappeds) {
                    w.property.setDsn(self.dsn);
                    self.properties.put(w.property.getName(), w.property);
                }
                if (cb != null) {
                    cb.success(self);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (cb != null) {
                    cb.success(self);
                }
            }
        });
    }

    /**
     * Fetches only the named properties and merges them into the existing map, creating it if
     * needed, so properties that were not named keep their cached values.
     */
    public void refreshProperties(String[] names, final AylaDeviceCallback cb) {
        if (names != null && names.length > 0) {
            final AylaDevice self = this;
            AylaApi.getDeviceService().properties(this.dsn, names, new Callback<List<AylaProperty.Wrapped>>() {
                @Override
                public void success(List<AylaProperty.Wrapped> propertyWrappeds, Response response) {
                    if (self.properties == null) {
                        self.properties = new HashMap<>();
                    }
                    for (AylaProperty.Wrapped w : propertyWrappeds) {
                        w.property.setDsn(self.dsn);
                        self.properties.put(w.property.getName(), w.property);
                    }
                    if (cb != null) {
                        cb.success(self);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (cb != null) {
                        cb.success(self);
                    }
                }
            });
        } else if (cb != null) {
            // With no names there is nothing to fetch, so cb runs immediately.
            cb.success(this);
        }
    }

    public AylaProperty getProperty(String name) {
        return this.properties != null ? this.properties.get(name) : null;
    }

    public boolean hasProperty(String name) {
        return (this.properties != null) && (this.properties.get(name) != null);
    }

    /**
     * A queued local value takes priority over the fetched one, so reads reflect a set value right
     * away, before the flush; when several values are queued the newest wins.
     */
    public String getPropertyValueWithName(String name, String defaultValue) {
        List<String> newValues = this.newDatapoints.get(name);
        if (newValues != null && !newValues.isEmpty()) {
            return newValues.get(newValues.size() - 1);
        }
        AylaProperty property = this.properties != null ? this.properties.get(name) : null;
        return property != null ? property.getValue() : defaultValue;
    }

    /**
     * Numeric reads always come back as Double (or as the given default), so callers use intValue
     * or doubleValue; for example, "3" becomes 3.0 and then 3.
     */
    public Number getPropertyValueWithName(String name, Number defaultValue) {
        String value = getPropertyValueWithName(name, (String) null);
        return value != null ? Double.parseDouble(value) : defaultValue;
    }

    /**
     * The raw value is passed through AylaDeviceConfig.convertForDisplay for this property name,
     * so the default is converted too.
     */
    public Number getConvertedPropertyValueWithName(String name, Number defaultValue) {
        AylaDeviceConfig config = this.getConfig();
        Number n = this.getPropertyValueWithName(name, defaultValue);
        return config.convertForDisplay(name, n.doubleValue());
    }

    /**
     * Returns false without queuing anything when the property is not loaded, and returns true
     * when it is, whether or not a new value was queued.
     */
    public boolean setPropertyValueWithName(String name, String value) {
        if (!this.hasProperty(name)) return false;
        // Comparing against the current effective value, including pending ones, avoids queuing a
        // datapoint that would change nothing; for example, setting "3" when the last queued value
        // is "3" adds nothing.
        if (!value.equals(getPropertyValueWithName(name, (String) null))) {
            List<String> values = this.newDatapoints.get(name);
            if (values == null) {
                values = new ArrayList<>();
                this.newDatapoints.put(name, values);
            }
            values.add(value);
        }
        return true;
    }

    public boolean setPropertyValueWithName(String name, Number number) {
        return this.setPropertyValueWithName(name, number.toString());
    }

    /**
     * Reverses the display conversion: AylaDeviceConfig.convertForStorage turns the display value
     * into the integer the property stores, which is then queued as its decimal string.
     */
    public boolean setConvertedPropertyValueWithName(String name, Number value) {
        AylaDeviceConfig config = this.getConfig();
        int converted = config.convertForStorage(name, value.doubleValue());
        return this.setPropertyValueWithName(name, Integer.valueOf(converted).toString());
    }

    /**
     * Each queued value becomes one datapoint on its property, and cb runs when the counter shared
     * by all datapoint callbacks reports that the last one has finished.
     */
    public void flushPropertyDataPoints(final AylaDeviceCallback cb) {
        final OpCounter ops = new OpCounter();
        final AylaProperty.AylaDatapointCallback datapointCallback = new AylaProperty.AylaDatapointCallback() {
            @Override
            public void success(AylaDatapoint datapoint) {
                if (ops.decrement() && cb != null) {
                    cb.success(AylaDevice.this);
                }
            }
        };
        // Queued strings are parsed with Double.parseDouble here, so only numeric text can be
        // flushed this way.
        for (Map.Entry<String, List<String>> mapEntry : this.newDatapoints.entrySet()) {
            if (mapEntry.getValue().size() > 0) {
                AylaProperty property = this.properties != null ? properties.get(mapEntry.getKey()) : null;
                if (property != null) {
                    for (String s : mapEntry.getValue()) {
                        ops.increment();
                        property.addDatapoint(
                                new AylaDatapoint(Double.parseDouble(s)), datapointCallback);
                    }
                }
            }
        }
        // The queue is emptied right after the datapoints are sent, not when they complete, and
        // entries for names that are no longer in properties are dropped without being sent.
        this.newDatapoints.clear();
        // When nothing was sent, no datapoint callback will ever fire, so cb has to run here
        // directly.
        if (ops.count() == 0 && cb != null) {
            cb.success(this);
        }
    }

    /**
     * Refreshes one property and keeps polling until its value equals targetValue, the device
     * stops counting as online, or timeout milliseconds have passed since now.
     */
    private void checkPropertyValue(final AylaProperty property, final String targetValue, final long now, final long timeout, final AylaDeviceCallback cb) {
        final AylaDevice self = this;
        property.refresh(new AylaProperty.AylaPropertyCallback() {
            @Override
            public void success(final AylaProperty p) {
                // isOnline reads the cached detail fields, which this loop never refreshes, so
                // only a queryDetails elsewhere can end the loop through that condition.
                if (self.isOnline() && !(p.getValue().equals(targetValue) || (System.currentTimeMillis() - now) >= timeout)) {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AylaDevice.this.checkPropertyValue(p, targetValue, now, timeout, cb);
                        }
                    }, 2000);
                } else if (cb != null) {
                    cb.success(self);
                }
            }

            @Override
            public void failure(AylaProperty p) {
                if (cb != null) {
                    cb.success(self);
                }
            }
        });

    }

    public void waitForPropertyValue(String name, String value, long timeout, final AylaDeviceCallback cb) {
        AylaProperty property = this.properties != null ? this.properties.get(name) : null;
        if (property != null) {
            // The timeout is given in seconds and passed on in milliseconds; if the property is
            // not loaded, cb runs at once without waiting.
            checkPropertyValue(property, value, System.currentTimeMillis(), timeout * 1000, cb);
        } else if (cb != null) {
            cb.success(this);
        }
    }

    public void updateFrequentData(String[] names, AylaFrequentDataListener cb) {
        this.updateFrequentData(names, System.currentTimeMillis(), cb);
    }

    /**
     * now is the start time of the first round and is passed unchanged to every later round, so
     * the interval the listener gets is the total time since the first call, in seconds.
     */
    private void updateFrequentData(final String[] names, final long now, final AylaFrequentDataListener cb) {
        // After the first details request finishes, later rounds reuse the cached online state
        // without asking the server again.
        this.queryDetailsOnce(new AylaDeviceCallback() {
            @Override
            public void success(final AylaDevice device) {
                // Online devices are asked for fresh data by raising get_frequent_data and waiting
                // for it to return to "0"; offline devices only get a plain refresh of the
                // requested properties.
                if (device.isOnline()) {
                    device.refreshProperties(new String[]{AylaDevice.PROP_GET_FREQUENT_DATA}, new AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice device) {
                            // The flag property is refreshed first, so the queued "1" is compared
                            // with the server's current value and is only sent if the two differ.
                            device.setFrequentDataFlag(true);
                            device.flushPropertyDataPoints(new AylaDeviceCallback() {
                                @Override
                                public void success(AylaDevice device) {
                                    // Waits up to 30 seconds for the device to reset the flag to
                                    // "0", and then reads the requested properties whether the
                                    // wait succeeded or timed out.
                                    device.waitForPropertyValue(AylaDevice.PROP_GET_FREQUENT_DATA, "0", 30, new AylaDeviceCallback() {
                                        @Override
                                        public void success(AylaDevice device) {
                                            device.refreshProperties(names, new AylaDeviceCallback() {
                                                @Override
                                                public void success(AylaDevice device) {
                                                    if (cb != null) {
                                                        // The cast applies to the elapsed milliseconds
                                                        // before the division, so 45300 ms gives an interval
                                                        // of 45; a true return from the listener starts
                                                        // another round.
                                                        if (cb.frequentDataUpdated(device, (int) (System.currentTimeMillis() - now) / 1000)) {
                                                            device.updateFrequentData(names, now, cb);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    // Offline branch: the listener still gets the current cached values, and a new
                    // round starts only if the listener asks for one and the device counts as
                    // online.
                    device.refreshProperties(names, new AylaDeviceCallback() {
                        @Override
                        public void success(AylaDevice device) {
                            if (cb != null) {
                                if (cb.frequentDataUpdated(device, (int) (System.currentTimeMillis() - now) / 1000)) {
                                    if (device.isOnline()) {
                                        device.updateFrequentData(names, now, cb);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * The three regen checks compare the raw regen_status_enum value with the model-specific code
     * that the config gives for each symbolic state.
     */
    public boolean isRecharging() {
        return this.getRegenStatus() == getConfig().getPropertyEnumValue(PROP_REGEN_STATUS_ENUM, ENUM_REGEN_REGENERATING).intValue();
    }

    public boolean isRechargeScheduled() {
        return this.getRegenStatus() == getConfig().getPropertyEnumValue(PROP_REGEN_STATUS_ENUM, ENUM_REGEN_SCHEDULED).intValue();
    }

    public boolean isRechargeIdle() {
        return this.getRegenStatus() == getConfig().getPropertyEnumValue(PROP_REGEN_STATUS_ENUM, ENUM_REGEN_NONE).intValue();
    }

    /**
     * The recharge actions each queue one regen status value and flush it at once, so cb runs
     * after the server has accepted the datapoint, or right away if the status already held that
     * value.
     */
    public void rechargeNow(AylaDeviceCallback cb) {
        this.setRegenStatus(getConfig().getPropertyEnumValue(PROP_REGEN_STATUS_ENUM, ENUM_REGEN_REGENERATING));
        this.flushPropertyDataPoints(cb);
    }

    public void scheduleRecharge(AylaDeviceCallback cb) {
        this.setRegenStatus(getConfig().getPropertyEnumValue(PROP_REGEN_STATUS_ENUM, ENUM_REGEN_SCHEDULED));
        this.flushPropertyDataPoints(cb);
    }

    public void cancelRecharge(AylaDeviceCallback cb) {
        this.setRegenStatus(getConfig().getPropertyEnumValue(PROP_REGEN_STATUS_ENUM, ENUM_REGEN_NONE));
        this.flushPropertyDataPoints(cb);
    }

    /**
     * The one callback type for all device operations; it is invoked on both success and failure,
     * so receiving it does not prove the request worked.
     */
    public interface AylaDeviceCallback {
        void success(AylaDevice device);
    }

    /**
     * Return true to schedule another frequent-data round; interval is the number of seconds since
     * the first round began.
     */
    public interface AylaFrequentDataListener {
        boolean frequentDataUpdated(AylaDevice device, int interval);
    }

    /**
     * Envelope for the details response, which holds the device under a device field; queryDetails
     * copies fields from it.
     */
    public static class Wrapped {
        public AylaDevice device;
    }
}
