/*
 * Holds an identified span between two Joda times. getHistorical builds the span covering
 * everything before a given moment, and Serializer writes a range as JSON with fixed snake_case
 * keys.
 */
package com.oblatix.smartdevicemanager.ayla;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class AylaTimeRange {

    private String timeRangeId;
    private DateTime startTime;
    private DateTime endTime;

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public static AylaTimeRange getHistorical(DateTime start) {
        AylaTimeRange range = new AylaTimeRange();
        range.timeRangeId = "0";
        // The start is midnight 1970-01-01 in the default time zone.
        range.startTime = new DateTime(1970, 1, 1, 0, 0);
        // The end is one second before start, so a start of 12:00:00 gives 11:59:59 and the two
        // ranges do not overlap.
        range.endTime = start.minusSeconds(1);
        return range;
    }

    public static class Serializer implements JsonSerializer<AylaTimeRange> {
        @Override
        public JsonElement serialize(AylaTimeRange source, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty("time_range_id", source.getTimeRangeId());
            // Both times must be non-null; they are written in each DateTime's own zone with a
            // 24-hour clock, for example 2020-05-01 13:05:00.
            result.addProperty("start_time", source.startTime.toString("yyyy-MM-dd HH:mm:ss"));
            result.addProperty("end_time", source.endTime.toString("yyyy-MM-dd HH:mm:ss"));
            return result;
        }
    }
}
