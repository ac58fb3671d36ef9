/*
 * Represents one named property of a device identified by dsn, holding its latest value as a
 * string and when it was updated. refresh and addDatapoint send asynchronous requests through
 * AylaApi's device service using dsn and name, so dsn must be set first. On success they overwrite
 * value and updatedAt on this same instance before invoking the optional callback.
 */
package com.oblatix.smartdevicemanager.ayla;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
public class AylaProperty {

    private Integer key;
    private String name;
    private String value;
    private DateTime updatedAt;
    private String dsn;

    public Integer getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public void refresh(final AylaPropertyCallback cb) {
        final AylaProperty self = this;
        AylaApi.getDeviceService().property(dsn, name, new Callback<Wrapped>() {
            @Override
            public void success(Wrapped wrapped, Response response) {
                // The response object is only read from; this instance is updated field by field,
                // so callers keep their reference.
                updatedAt = wrapped.property.updatedAt;
                value = wrapped.property.value;

                if (cb != null) {
                    cb.success(self);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (cb != null) {
                    // Failure passes back this unchanged instance, still holding its previous
                    // value.
                    cb.failure(self);
                }
            }
        });
    }

    public void addDatapoint(AylaDatapoint datapoint, final AylaDatapointCallback cb) {
        final AylaProperty self = this;
        AylaApi.getDeviceService().createDatapoint(dsn, name, new AylaDatapoint.Wrapped(datapoint), new Callback<AylaDatapoint.Wrapped>() {
            @Override
            public void success(AylaDatapoint.Wrapped wrapped, Response response) {
                // The stored value is the datapoint's value converted to text, whatever its type.
                value = wrapped.datapoint.getValue().toString();
                updatedAt = wrapped.datapoint.getUpdatedAt();

                if (cb != null) {
                    cb.success(wrapped.datapoint);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (cb != null) {
                    // A failed request is reported through success with null, as the callback
                    // interface has no failure method.
                    cb.success(null);
                }
            }
        });
    }

    public interface AylaDatapointCallback {
        void success(AylaDatapoint datapoint);
    }

    public interface AylaDatapointsCallback {
        void success(List<AylaDatapoint> datapoints);
    }


    /**
     * Single-field holder that puts the property under a property member for the request or
     * response body.
     */
    public static class Wrapped {
        public AylaProperty property;

        public Wrapped() {
        }

        public Wrapped(AylaProperty property) {
            this.property = property;
        }
    }

    public interface AylaPropertiesCallback {
        void success(Map<String, AylaProperty> properties);
    }

    public interface AylaPropertyCallback {
        void success(AylaProperty property);
        void failure(AylaProperty property);
    }
}
