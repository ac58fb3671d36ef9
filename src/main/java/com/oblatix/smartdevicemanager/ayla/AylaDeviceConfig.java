/*
 * Loads a per-model YAML device description from the app's external files folder and answers
 * questions about it: system type, feature flags, product image, and per-property settings such as
 * limits, steps, conversions, formats and enumerations. configForModel is the only way to get an
 * instance, and it caches each successfully loaded model in a static map shared by every caller.
 * getPropertyConfig is the hub: it merges a property's unit-of-measure defaults, rewrites its enum
 * list into lookup structures, and marks the result so that work is done once. The value,
 * conversion and formatting helpers all read through it.
 */
package com.oblatix.smartdevicemanager.ayla;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.oblatix.smartdevicemanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public class AylaDeviceConfig {
    /**
     * Keyed by model name and shared across the process; only configs whose file was read are
     * stored here.
     */
    private static Map<String,AylaDeviceConfig> cache = new HashMap<>();

    /**
     * Raw parse result of the YAML document; it is an empty map when loading was skipped or
     * failed, never a typed object.
     */
    private Map data;
    /**
     * Set only after a successful load, so it doubles as the "loaded" flag that isValid,
     * getProductImage and the enum translation rely on.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public static AylaDeviceConfig configForModel(Context context, String model) {
        AylaDeviceConfig config = cache.get(model);
        if (config == null) {
            config = new AylaDeviceConfig();

            // With no context or model there is nothing to read; the empty config is returned
            // uncached, so a later call with real arguments still loads.
            if (context == null || model == null) {
                config.data = new HashMap();
            } else {
                try {
                    // SafeConstructor limits the parse to plain maps, lists and scalars, and
                    // CustomResolver controls which bare words become booleans.
                    Yaml yaml = new Yaml(new SafeConstructor(), new Representer(), new DumperOptions(), new CustomResolver());
                    // Resolves to <external files dir>/yml/<model>.yml, so the model string is
                    // used verbatim as the file name.
                    File file = new File(context.getExternalFilesDir(null) + File.separator + "yml" + File.separator + model + ".yml");
                    FileInputStream in = new FileInputStream(file);
                    try {
                        config.data = (Map) yaml.load(in);
                    } finally {
                        in.close();
                    }
                    config.context = context;

                    // Caching happens only here, after a successful load, so failed models are
                    // retried on every call.
                    cache.put(model, config);
                } catch (IOException e) {
                    Log.e("AylaDeviceConfig", e.getMessage(), e);

                    // A missing or unreadable file leaves an empty, uncached config whose context
                    // stays null, so isValid reports false.
                    config.data = new HashMap();
                }
            }
        }

        return config;
    }

    public boolean isValid() {
        return context != null;
    }

    public Map getData() {
        return data;
    }

    public String getSystemType() {
        Object systemType = data.get("system_type");
        // toString lets a numeric system_type in the YAML still come back as text.
        return systemType != null ? systemType.toString() : null;
    }

    public boolean hasSaltSensor() {
        Object saltSensor = data.get("salt_sensor");
        // Only a real YAML boolean true counts; because of CustomResolver, a value like yes stays
        // a string and yields false.
        return saltSensor != null && saltSensor instanceof Boolean && (boolean) saltSensor;
    }

    public boolean hasWaterToDrain() {
        Object waterToDrain = data.get("water_to_drain");
        return waterToDrain != null && waterToDrain instanceof Boolean && (boolean) waterToDrain;
    }

    public boolean isFilterSystem() {
        String systemType = getSystemType();
        // Case-insensitive match against the two filter type names; a missing system_type is not a
        // filter.
        return systemType != null && (systemType.equalsIgnoreCase("timer_filter") || systemType.equalsIgnoreCase("demand_filter_jr"));
    }

    public boolean isSoftenerSystem() {
        // Anything that is not a filter counts as a softener, including a config with no
        // system_type or no data at all.
        return !isFilterSystem();
    }

    public Map getDeviceProperties() {
        return (Map) data.get("device_properties");
    }

    public Map getUomGroups() {
        return (Map) data.get("uom_groups");
    }

    public Drawable getProductImage() {
        if (context != null) {
            //Get the image name (basically the model) from the yml.
            String imageName = (String) data.get("product_image");

            int resourceId = 0;
            if (imageName != null) {
                //Lowercase model name for lookup on resource id.
                resourceId = context.getResources().getIdentifier(String.format("product_%s", imageName.toLowerCase()), "drawable", context.getPackageName());
            }
            if (resourceId > 0) {
                return ContextCompat.getDrawable(getContext(), resourceId);
            }

            // Fallback image used whenever product_image is absent or names no bundled drawable.
            return ContextCompat.getDrawable(getContext(), R.drawable.product_3500_tank_in_tank);
        }

        return null;
    }

    public Map<String,Object> getUomConfig(String uomName) {
        if (uomName == null) {
            return null;
        }

        // Units of measure live in a top-level uom block keyed by the name that a property's uom
        // field refers to.
        Map uoms = (Map) data.get("uom");
        if (uoms != null) {
            return (Map) uoms.get(uomName);
        }

        return null;
    }

    public Map getPropertyConfig(String property) {
        Map deviceProperties = getDeviceProperties();
        if (deviceProperties != null) {
            Map config = (Map) deviceProperties.get(property);
            if (config != null) {
                // Property maps are edited in place inside the cached data, so this marker stops
                // the merge and enum rewrite from running twice on the same map.
                if (!config.containsKey("EW_COMPLETE")) {
                    //Get and apply any base uom config.
                    String uom = (String) config.get("uom");
                    Map<String,Object> uomConfig = getUomConfig(uom);
                    if (uomConfig != null) {
                        for (Map.Entry<String,Object> entry : uomConfig.entrySet()) {
                            // The property's own keys win: with uom block {min: 1, step: 2} and
                            // property {uom: x, min: 0}, the result has min 0 and step 2.
                            if (!config.containsKey(entry.getKey())) {
                                config.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    //Handle any enum configuration.
                    List<Object> enumNames = (List<Object>) config.get("enum");
                    if (enumNames != null) {
                        List<String> enumTranslated = new ArrayList<>();
                        Map enums = new HashMap();

                        // For enum [Off, On], the enum key becomes the map {off: 0, on: 1},
                        // enum-names keeps [Off, On], and enum-translated holds one display string
                        // per index.
                        for (int i = 0; i < enumNames.size(); ++i) {
                            String name = enumNames.get(i).toString().toLowerCase();
                            enums.put(name, i);

                            // Each label comes from a string resource named
                            // enum_<property>_<index>, falling back to the lower-cased name;
                            // Locale.US keeps the index digits ASCII.
                            int resourceId = context.getResources().getIdentifier(String.format(Locale.US, "enum_%s_%d", property, i), "string", context.getPackageName());
                            if (resourceId > 0) {
                                enumTranslated.add(context.getString(resourceId));
                            } else {
                                enumTranslated.add(name);
                            }
                        }
                        // The list under enum is replaced by the name-to-index map, which is what
                        // getPropertyEnumValue reads; the original list survives only under
                        // enum-names.
                        config.put("enum", enums);
                        config.put("enum-names", enumNames);
                        config.put("enum-translated", enumTranslated);
                    }

                    config.put("EW_COMPLETE", true);
                }

                return config;
            }
        }

        return null;
    }

    public double getPropertyConfigValue(String property, String key, double defaultValue) {
        Map config = getPropertyConfig(property);
        if (config != null) {
            Object value = config.get(key);
            if (value != null) {
                // Accepts YAML numbers or numeric strings; a non-numeric string makes parseDouble
                // throw.
                return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
            }
        }

        return defaultValue;
    }

    public Boolean isEnumProperty(String property) {
        Map config = getPropertyConfig(property);
        return config != null && config.get("enum") != null;
    }

    public Integer getPropertyEnumValue(String property, String name) {
        Map config = getPropertyConfig(property);
        Map enums = config != null ? (Map) config.get("enum") : null;
        // Returns -1 when the property has no enum, but null when the enum exists and lacks the
        // lower-cased name.
        return enums != null ? (Integer) enums.get(name.toLowerCase()) : -1;
    }

    public String getPropertyEnumName(String property, Integer value) {
        Map config = getPropertyConfig(property);
        List<String> names = config != null ? (List<String>) config.get("enum-names") : null;
        // Out-of-range values fall back to the number as text: with names [Off, On], value 5 gives
        // "5".
        return names != null && value < names.size() ? names.get(value) : value.toString();
    }

    public String getPropertyEnumLocalized(String property, Integer value) {
        Map config = getPropertyConfig(property);
        List<String> names = config != null ? (List<String>) config.get("enum-translated") : null;
        return names != null && value < names.size() ? names.get(value) : value.toString();
    }

    public List<String> getPropertyEnumList(String property) {
        Map config = getPropertyConfig(property);
        return config != null ? (List<String>) config.get("enum-names") : null;
    }

    public List<String> getPropertyEnumLocalizedList(String property) {
        Map config = getPropertyConfig(property);
        return config != null ? (List<String>) config.get("enum-translated") : null;
    }

    public Boolean hasConversion(String property) {
        Map config = getPropertyConfig(property);
        return config != null && config.get("conversion") != null;
    }

    public double getConversion(String property) {
        // With no conversion key the factor is 1, so values pass through unchanged.
        return getConversion(property, 1);
    }

    public double getConversion(String property, double defaultValue) {
        return getPropertyConfigValue(property, "conversion", defaultValue);
    }

    public double convertForDisplay(String property, double value) {
        return value * getConversion(property);
    }

    public int convertForStorage(String property, double value) {
        // Inverse of convertForDisplay: the result is clamped to the raw (unconverted) min and
        // max, then truncated. With conversion 2, max 10 and input 7, the steps are 3.5, then 3.5,
        // then 3; with input 30, the steps are 15, then 10.
        double converted = value * (1.0 / getConversion(property));
        double min = getMinValue(property, -Double.MAX_VALUE, false);
        double max = getMaxValue(property, Double.MAX_VALUE, false);
        return (int) Math.max(min, Math.min(max, converted));
    }

    public double getPropertyConfigValue(String property, String key, double defaultValue, boolean applyConversion) {
        Map config = getPropertyConfig(property);
        if (config != null) {
            Object value = config.get(key);
            if (value != null) {
                double dval = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
                // With applyConversion set, a raw max of 100 and a conversion of 0.5 come back as
                // 50 display units.
                return applyConversion ? convertForDisplay(property, dval) : dval;
            }
        }

        return defaultValue;
    }

    public double getMinValue(String property, double defaultValue, Boolean applyConversion) {
        return getPropertyConfigValue(property, "min", defaultValue, applyConversion);
    }

    public double getMaxValue(String property, double defaultValue, Boolean applyConversion) {
        return getPropertyConfigValue(property, "max", defaultValue, applyConversion);
    }

    public double getDefaultValue(String property, double defaultValue, Boolean applyConversion) {
        return getPropertyConfigValue(property, "default", defaultValue, applyConversion);
    }

    public double getStepValue(String property, double defaultValue, Boolean applyConversion) {
        return getPropertyConfigValue(property, "step", defaultValue, applyConversion);
    }

    public String getFormat(String property, String defaultValue) {
        String format = null;
        Map config = getPropertyConfig(property);
        if (config != null) {
            format = (String) config.get("format");
        }

        if (format == null || format.length() <= 0) {
            // The caller's default is used only if non-empty, otherwise "%.1f".
            format = defaultValue != null && defaultValue.length() > 0 ? defaultValue : "%.1f";
        }

        return format;
    }

    public String formatForDisplay(String property, Number value) {
        return formatForDisplay(property, value, null);
    }

    public String formatForDisplay(String property, Number value, String overrideFormat) {
        String format = getFormat(property, null);
        // A format of "time" treats the value as seconds after today's midnight in the default
        // zone.
        if (format.equalsIgnoreCase("time")) {
            if (overrideFormat == null || overrideFormat.length() <= 0) {
                overrideFormat = "hh:mm:ss";
            }

            // Joda pattern hh is a 12-hour clock: 3661 seconds gives "01:01:01", and 46800 gives
            // "01:00:00".
            return DateTime.now().withTimeAtStartOfDay().plusSeconds(value.intValue()).toString(overrideFormat);
        } else if (isEnumProperty(property)) {
            // Enum properties always show the translated label, and overrideFormat is ignored for
            // them.
            return getPropertyEnumLocalized(property, value.intValue());
        }

        format = overrideFormat == null ? format : overrideFormat;
        // The value is converted before formatting: format "%.1f", conversion 0.5 and value 7 give
        // "3.5", using the default locale's decimal separator.
        return String.format(format, convertForDisplay(property, value.doubleValue()));
    }

    // Only true/false variants resolve to booleans, so values like yes/no/on/off stay strings.
    public static class CustomResolver extends Resolver {
        @Override
        protected void addImplicitResolvers() {
            addImplicitResolver(Tag.BOOL, Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$"), "tTfF");
            // The remaining resolvers keep SnakeYAML's standard patterns; the third argument lists
            // the first characters that send a scalar to that pattern, and EMPTY has none so blank
            // scalars still become null.
            addImplicitResolver(Tag.FLOAT, FLOAT, "-+0123456789.");
            addImplicitResolver(Tag.INT, INT, "-+0123456789");
            addImplicitResolver(Tag.MERGE, MERGE, "<");
            addImplicitResolver(Tag.NULL, NULL, "~nN\0");
            addImplicitResolver(Tag.NULL, EMPTY, null);
            addImplicitResolver(Tag.TIMESTAMP, TIMESTAMP, "0123456789");
            addImplicitResolver(Tag.YAML, YAML, "!&*");
        }
    }
}
