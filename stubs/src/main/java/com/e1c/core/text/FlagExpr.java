// Replacement for the maker's general library (com.e1c.core.text), which no registry serves:
// a parser of flag expressions like "start|stop" through a name map, written from its uses in this project.
package com.e1c.core.text;

import com.e1c.base.Flags;
import com.e1c.base.FlagsMap;

import java.util.Objects;

public class FlagExpr<T extends Flags<T>>
{
    protected final FlagsMap<T> map;

    public FlagExpr(FlagsMap<T> map)
    {
        this.map = Objects.requireNonNull(map);
    }

    public T parse(String expr)
    {
        T result = null;
        for (String name : expr.trim().split("\\s*[|,;+ ]\\s*"))
        {
            if (name.isEmpty())
                continue;
            T flag = map.get(name);
            if (flag == null)
                throw new IllegalArgumentException("Unknown flag '" + name + "' in expression: " + expr);
            result = result == null ? flag : result.or(flag);
        }
        return result != null ? result : map.getDefault();
    }
}
