/*
 * Type of a change-log record, stored as a one-digit prefix of the record.
 */
package com.e1c.fts.api.changes;

public enum FtsLogEventType
{
    Common(0),
    Update(1),
    Remove(2);

    public final int value;

    FtsLogEventType(int value)
    {
        this.value = value;
    }

    public static FtsLogEventType valueOf(int value)
    {
        for (FtsLogEventType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown change log event type: " + value);
    }
}
