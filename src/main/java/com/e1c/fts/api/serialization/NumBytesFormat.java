/*
 * How byte counts are written; Strict writes the exact number of bytes.
 */
package com.e1c.fts.api.serialization;

public enum NumBytesFormat
{
    Strict;

    public String format(long numBytes)
    {
        return Long.toString(numBytes);
    }
}
