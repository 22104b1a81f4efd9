// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a name to flag-constant dictionary with a default, written from its uses in this project.
package com.e1c.base;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class FlagsMap<T extends Flags<T>>
{
    protected final T defaultValue;
    protected final Map<String, T> map = new HashMap<>();

    public FlagsMap(T defaultValue, Consumer<? super FlagsMap<T>> init)
    {
        this.defaultValue = defaultValue;
        init.accept(this);
    }

    public void put(String name, T value)
    {
        map.put(name, value);
    }

    public T get(String name)
    {
        return map.get(name);
    }

    public T getDefault()
    {
        return defaultValue;
    }
}
