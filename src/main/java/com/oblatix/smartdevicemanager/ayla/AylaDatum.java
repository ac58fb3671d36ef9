/*
 * Holds one key/value datum, optionally tied to a device serial number, with timestamps and a
 * dirty flag. setValue raises the flag when the value changes, so callers can tell whether the
 * datum needs saving.
 */
package com.oblatix.smartdevicemanager.ayla;

import org.joda.time.DateTime;

public class AylaDatum
{
    public static class Wrapped
    {
        public AylaDatum datum;
    }

    private String key;
    private String value;
    private String dsn;
    private DateTime createdAt;
    private DateTime updatedAt;

    /**
     * Only setValue sets this, and nothing in this class clears it.
     */
    private boolean dirty = false;

    public AylaDatum()
    {}

    public AylaDatum(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public AylaDatum(String key, String value, String dsn)
    {
        this.key = key;
        this.value = value;
        this.dsn = dsn;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        // value must not be null. Once set, dirty stays set, so repeating the same value before a
        // save keeps the change.
        this.dirty = this.dirty || !value.equals(this.value);
        this.value = value;
    }

    public String getDsn()
    {
        return this.dsn;
    }

    public DateTime getCreatedAt()
    {
        return this.createdAt;
    }

    public DateTime getUpdatedAt()
    {
        return this.updatedAt;
    }

    public boolean isDirty()
    {
        return this.dirty;
    }
}
