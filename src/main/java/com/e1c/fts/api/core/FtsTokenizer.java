/*
 * How text is split into words: the standard tokenizer or the one that also decomposes words by suffixes.
 */
package com.e1c.fts.api.core;

import com.e1c.core.text.parsers.Parser;
import com.e1c.meta.ReturnNull;

public enum FtsTokenizer
{
    Standard,
    DecomposeStd;

    /** Null for a null or unknown name; names compare ignoring case. */
    @ReturnNull
    public static FtsTokenizer fromName(String name)
    {
        if (name == null)
            return null;
        for (FtsTokenizer t : values())
        {
            if (t.name().equalsIgnoreCase(name.trim()))
                return t;
        }
        return null;
    }

    /** A parser giving defValue for a name it does not know. */
    public static Parser<FtsTokenizer> tryParser(FtsTokenizer defValue)
    {
        return Parser.of(text -> {
            FtsTokenizer t = fromName(text);
            return t != null ? t : defValue;
        });
    }
}
