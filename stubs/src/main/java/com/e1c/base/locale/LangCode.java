// Replacement for the maker's general library (com.e1c.base.locale), which no registry serves:
// a lower-case language code value, written from its uses in this project.
package com.e1c.base.locale;

import com.e1c.core.text.parsers.Parser;

import java.util.Locale;

public final class LangCode
{
    public static final LangCode Empty = new LangCode("");
    public static final LangCode Ru = new LangCode("ru");

    public final String code;

    private LangCode(String code)
    {
        this.code = code;
    }

    public static LangCode of(String code)
    {
        String c = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        if (c.isEmpty())
            return Empty;
        return c.equals(Ru.code) ? Ru : new LangCode(c);
    }

    public static Parser<LangCode> tryParser(LangCode defValue)
    {
        return Parser.of(text ->
        {
            String c = text == null ? "" : text.trim();
            return c.matches("[A-Za-z]{2,8}|") ? of(c) : defValue;
        });
    }

    public boolean isEmpty()
    {
        return code.isEmpty();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LangCode && ((LangCode) o).code.equals(code);
    }

    @Override
    public int hashCode()
    {
        return code.hashCode();
    }

    @Override
    public String toString()
    {
        return code;
    }
}
