/*
 * Models one datapoint value and builds time-range queries over a property's datapoint history. A
 * TimeRangeQuery holds numbered ranges; the convenience queries start it with a range from the
 * Unix epoch up to the start time and then cut start..end into fixed-minute or monthly slices.
 * getQueryString turns the ranges into time_range_filter parameters, and queryByRange sends them
 * through AylaApi's device service. Queries longer than MAX_TIME_RANGE_QUERY_COUNT are split into
 * sequential requests whose range lists are appended in order.
 */
package com.oblatix.smartdevicemanager.ayla;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AylaDatapoint
{
    public static class QueryResult
    {
        public static class Meta
        {
            public int currentPageNumber;
            public String previousPage;
            public String nextPage;
        }

        public List<Wrapped> datapoints;
        public Meta meta;
    }

    public static class Wrapped implements Comparable<Wrapped>
    {
        public Wrapped() {}
        public Wrapped(AylaDatapoint datapoint)
        {
            this.datapoint = datapoint;
        }

        public AylaDatapoint datapoint;

        @Override
        public int compareTo(Wrapped w) {
            // Orders by createdAt, so sorting puts the oldest datapoint first.
            return this.datapoint.createdAt.compareTo(w.datapoint.createdAt);
        }
    }

    public static class TimeRangeQuery
    {
        public static class TimeRange
        {
            public String timeRangeId;
            public DateTime start;
            public DateTime end;

            public TimeRange(String id, DateTime start, DateTime end)
            {
                this.timeRangeId = id;
                this.start = start;
                this.end = end;
            }

            public static TimeRange historicalRange(DateTime end)
            {
                // Range id "0", from the Unix epoch in UTC up to end, covering everything before
                // the slices added after it.
                return new TimeRange("0", new DateTime(1970, 1, 1, 0, 0, DateTimeZone.UTC), end);
            }
        }

        public List<TimeRange> ranges;

        public TimeRangeQuery(List<TimeRange> ranges)
        {
            this.ranges = ranges;
        }

        public TimeRangeQuery(DateTime endDate)
        {
            this.ranges = new ArrayList<>();
            this.ranges.add(TimeRange.historicalRange(endDate));
        }

        public void add(DateTime start, DateTime end)
        {
            // Ids follow list position, so after the historical range the next slice gets id "1",
            // then "2", and so on.
            this.ranges.add(new TimeRange(String.valueOf(this.ranges.size()), start, end));
        }

        public void addRange(DateTime start, DateTime end, int minutesPerRange)
        {
            // Slices are minutesPerRange long, or one calendar month when it is zero or negative.
            // The last slice is not clipped: 45-minute slices from 00:00 to 01:00 give 00:00-00:45
            // and 00:45-01:30.
            DateTime currentStart = start;
            while (currentStart.isBefore(end))
            {
                DateTime currentEnd = minutesPerRange > 0 ? currentStart.plusMinutes(minutesPerRange) : currentStart.plusMonths(1);
                this.add(currentStart, currentEnd);
                currentStart = currentEnd;
            }
        }

        public String getQueryString()
        {
            StringBuffer buffer = new StringBuffer("?");
            boolean first = true;
            for (TimeRange range : this.ranges)
            {
                try
                {
                    if (!first)
                    {
                        buffer.append("&");
                    }
                    first = false;
                    // Both bounds are moved one second earlier and written in the DateTime's own
                    // zone, so a 10:00:00 start is sent as 09:59:59. Each range emits end, start
                    // and id, and ranges are joined by &.
                    String start = URLEncoder.encode(range.start.minusSeconds(1).toString("yyyy-MM-dd HH:mm:ss"), "utf-8");
                    String end = URLEncoder.encode(range.end.minusSeconds(1).toString("yyyy-MM-dd HH:mm:ss"), "utf-8");
                    buffer.append(String.format("time_range_filter[][end_time]=%s", end));
                    buffer.append(String.format("&time_range_filter[][start_time]=%s", start));
                    buffer.append(String.format("&time_range_filter[][time_range_id]=%s", range.timeRangeId));
                }
                catch (Exception ignored) {}
            }
            return buffer.toString();
        }
    }

    public static class TimeRangeResult
    {
        public static class FilteredDatapoints
        {
            public static class TimeRange implements  Comparable<TimeRange>
            {
                public String timeRangeId;
                public List<AylaDatapoint> datapoints;

                @Override
                public int compareTo(TimeRange otherRange)
                {
                    // Ids are compared as numbers, so "2" sorts before "10".
                    return Integer.compare(Integer.parseInt(this.timeRangeId), Integer.parseInt(otherRange.timeRangeId));
                }
            }

            public List<TimeRange> timeRanges;
        }

        public FilteredDatapoints filteredDatapoints;
        public AylaProperty property;
    }

    /**
     * Most ranges sent in a single request; queryByRange splits longer queries.
     */
    public static final int MAX_TIME_RANGE_QUERY_COUNT = 15;

    private Number value;
    private DateTime createdAt;
    private DateTime updatedAt;

    public Number getValue()
    {
        return this.value;
    }

    public DateTime getCreatedAt()
    {
        return this.createdAt;
    }

    public DateTime getUpdatedAt()
    {
        return this.updatedAt;
    }

    public AylaDatapoint()
    {}

    public AylaDatapoint(Number value)
    {
        this.value = value;
    }

    public static void queryByRange(AylaProperty property, TimeRangeQuery query, Callback<TimeRangeResult> cb)
    {
        // Takes the first 15 ranges and recurses on the rest, so 32 ranges become requests of 15,
        // 15 and 2 run one after another. Only filteredDatapoints is set on the merged result,
        // with later time ranges appended to the first response's list.
        if (query.ranges.size() > MAX_TIME_RANGE_QUERY_COUNT)
        {
            final TimeRangeResult result = new TimeRangeResult();
            final TimeRangeQuery firstQuery = new TimeRangeQuery(query.ranges.subList(0, MAX_TIME_RANGE_QUERY_COUNT));
            final TimeRangeQuery secondQuery = new TimeRangeQuery(query.ranges.subList(MAX_TIME_RANGE_QUERY_COUNT, query.ranges.size()));
            queryByRange(property, firstQuery, new Callback<TimeRangeResult>()
            {
                @Override
                public void success(TimeRangeResult firstResult, Response response)
                {
                    result.filteredDatapoints = firstResult.filteredDatapoints;
                    queryByRange(property, secondQuery, new Callback<TimeRangeResult>()
                    {
                        @Override
                        public void success(TimeRangeResult secondResult, Response response)
                        {
                            result.filteredDatapoints.timeRanges.addAll(secondResult.filteredDatapoints.timeRanges);
                            if (cb != null)
                            {
                                cb.success(result, response);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            if (cb != null)
                            {
                                cb.failure(error);
                            }
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error)
                {
                    if (cb != null)
                    {
                        cb.failure(error);
                    }
                }
            });
        }
        else
        {
            AylaApi.getDeviceService().datapoints(
                    property.getDsn(),
                    property.getName(),
                    query.getQueryString(),
                    cb
            );
        }
    }

    public static void queryByRange(AylaProperty property, DateTime start, DateTime end, int minutesPerRange, Callback<TimeRangeResult> cb)
    {
        // The query opens with the historical range up to start (id "0") followed by the slices of
        // start..end, so a day in hourly slices sends 25 ranges and is split into two requests.
        TimeRangeQuery query = new TimeRangeQuery(start);
        query.addRange(start, end, minutesPerRange);
        queryByRange(property, query, cb);
    }

    public static void queryByDay(AylaProperty property, DateTime day, int minutesPerRange, Callback<TimeRangeResult> cb)
    {
        queryByRange(property, day, day.plusDays(1), minutesPerRange, cb);
    }

    public static void queryByWeek(AylaProperty property, DateTime weekday, Callback<TimeRangeResult> cb)
    {
        // Daily slices: 7 days plus the historical range make 8 ranges, one request.
        queryByRange(property, weekday, weekday.plusDays(7), 60 * 24, cb);
    }

    public static void queryByMonth(AylaProperty property, DateTime start, Callback<TimeRangeResult> cb)
    {
        // Daily slices: a 31-day month gives 32 ranges, hence three requests.
        queryByRange(property, start, start.plusMonths(1), 60 * 24, cb);
    }

    public static void queryByYear(AylaProperty property, DateTime start, Callback<TimeRangeResult> cb)
    {
        // -1 selects monthly slices: 12 plus the historical range make 13, one request.
        queryByRange(property, start, start.plusYears(1), -1, cb);
    }
}
