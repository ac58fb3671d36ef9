/*
 * Holds a zone id and UTC offset text; getTimeZone resolves the id through Joda's
 * DateTimeZone.forID, which rejects unknown ids.
 */
package com.oblatix.smartdevicemanager.ayla;

import org.joda.time.DateTimeZone;

@SuppressWarnings("unused")
public class AylaTimeZone {
    private String tzId;
    private String utcOffset;

    public String getTzId() {
        return tzId;
    }

    public String getUtcOffset() {
        return utcOffset;
    }

    public DateTimeZone getTimeZone() {
        return DateTimeZone.forID(tzId);
    }

    public static class Wrapped {
        public AylaTimeZone timeZone;
    }
}
