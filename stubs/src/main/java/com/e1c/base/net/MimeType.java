// Replacement for the maker's general library (com.e1c.base.net), which no registry serves:
// a MIME content type with constants for the common ones, written from its uses in this project.
package com.e1c.base.net;

import java.util.Objects;

public final class MimeType
{
    public static final MimeType Text_Xml = new MimeType("text/xml");
    public static final MimeType Text_Html = new MimeType("text/html");
    public static final MimeType Text_Plain = new MimeType("text/plain");

    public final String value;

    private MimeType(String value)
    {
        this.value = value;
    }

    public static MimeType of(String contentType)
    {
        String v = contentType.split(";", 2)[0].trim().toLowerCase();
        for (MimeType t : new MimeType[] {Text_Xml, Text_Html, Text_Plain})
        {
            if (t.value.equals(v))
                return t;
        }
        return new MimeType(v);
    }

    public boolean isText()
    {
        return value.startsWith("text/");
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MimeType && value.equals(((MimeType) o).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
