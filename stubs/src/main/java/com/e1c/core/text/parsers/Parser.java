// Replacement for the maker's general library (com.e1c.core.text.parsers), which no registry serves:
// a text-to-value parser with a fallback value, written from its uses in this project.
package com.e1c.core.text.parsers;

import java.util.function.Function;

public class Parser<T>
{
    public static final Parser<Integer> IntParser = new Parser<>(-1, s -> Integer.valueOf(s.trim()));
    public static final Parser<Long> LongParser = new Parser<>(-1L, s -> Long.valueOf(s.trim()));

    protected final T defValue;
    protected final Function<String, ? extends T> convert;

    public Parser(T defValue, Function<String, ? extends T> convert)
    {
        this.defValue = defValue;
        this.convert = convert;
    }

    public static <T> Parser<T> of(Function<String, ? extends T> convert)
    {
        return new Parser<>(null, convert);
    }

    @SuppressWarnings("unchecked")
    public static <T> Parser<T> of(T defValue)
    {
        return new Parser<>(defValue, (Function<String, T>) converterFor(defValue));
    }

    public T parse(String text)
    {
        return tryParse(text, defValue);
    }

    public T tryParse(String text, T defValue)
    {
        try
        {
            T value = convert.apply(text);
            return value != null ? value : defValue;
        }
        catch (RuntimeException ex)
        {
            return defValue;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static Function<String, ?> converterFor(Object sample)
    {
        if (sample instanceof Integer)
            return s -> Integer.valueOf(s.trim());
        if (sample instanceof Long)
            return s -> Long.valueOf(s.trim());
        if (sample instanceof Float)
            return s -> Float.valueOf(s.trim());
        if (sample instanceof Double)
            return s -> Double.valueOf(s.trim());
        if (sample instanceof Boolean)
            return Parser::parseBoolean;
        if (sample instanceof Character)
            return s -> s.length() == 1 ? s.charAt(0) : null;
        if (sample instanceof Enum)
        {
            Class<? extends Enum> cls = ((Enum) sample).getDeclaringClass();
            return s -> {
                for (Enum e : cls.getEnumConstants())
                {
                    if (e.name().equalsIgnoreCase(s.trim()))
                        return e;
                }
                return null;
            };
        }
        return s -> s;
    }

    protected static Boolean parseBoolean(String s)
    {
        switch (s.trim().toLowerCase())
        {
            case "true":
            case "yes":
            case "on":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "off":
            case "0":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
