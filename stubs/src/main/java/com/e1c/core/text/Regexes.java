// Replacement for the maker's general library (com.e1c.core.text), which no registry serves:
// a cache of compiled regular expressions, written from its uses in this project.
package com.e1c.core.text;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class Regexes
{
    private static final Map<Key, WeakReference<Pattern>> cache = new ConcurrentHashMap<>();

    private Regexes()
    {
    }

    public record Key(String regex)
    {
    }

    public static Pattern getPattern(String regex)
    {
        return getPattern(cache, regex);
    }

    public static Pattern getPattern(Map<Key, WeakReference<Pattern>> cache, String regex)
    {
        if (regex == null)
            regex = "";
        Key key = new Key(regex);
        WeakReference<Pattern> ref = cache.get(key);
        Pattern p = ref == null ? null : ref.get();
        if (p == null)
        {
            p = Pattern.compile(regex);
            cache.put(key, new WeakReference<>(p));
        }
        return p;
    }
}
