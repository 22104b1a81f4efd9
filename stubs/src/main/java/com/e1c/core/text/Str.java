// Replacement for the maker's general library (com.e1c.core.text), which no registry serves:
// small string helpers (empty checks, concat, join, split), written from its uses in this project.
package com.e1c.core.text;

import com.e1c.core.collection.LineList;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.IntPredicate;

public final class Str
{
    private Str()
    {
    }

    @SafeVarargs
    public static <T> T[] arr(T... items)
    {
        return items;
    }

    public static boolean isEmpty(CharSequence s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s)
    {
        return !isEmpty(s);
    }

    public static String concat(Object... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts)
            sb.append(p);
        return sb.toString();
    }

    public static int indexOf(String s, IntPredicate match, int from)
    {
        for (int i = Math.max(0, from); i < s.length(); i++)
        {
            if (match.test(s.charAt(i)))
                return i;
        }
        return -1;
    }

    public static String join(CharSequence separator, Iterable<?> items)
    {
        return join(separator, items, x -> x);
    }

    public static String join(CharSequence separator, Object[] items)
    {
        return join(separator, Arrays.asList(items));
    }

    public static <T> String join(CharSequence separator, Iterable<T> items, Function<? super T, ?> toText)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T item : items)
        {
            if (!first)
                sb.append(separator);
            sb.append(toText.apply(item));
            first = false;
        }
        return sb.toString();
    }

    public static LineList<String> split(String s, char separator)
    {
        return split(s, c -> c == separator);
    }

    public static LineList<String> split(String s, IntPredicate isSeparator)
    {
        LineList<String> parts = new LineList<>();
        if (isEmpty(s))
            return parts;
        int start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (isSeparator.test(s.charAt(i)))
            {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}
