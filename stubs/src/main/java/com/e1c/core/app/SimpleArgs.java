// Replacement for the maker's general library (com.e1c.core.app), which no registry serves:
// startup arguments read from system properties, written from its uses in this project.
package com.e1c.core.app;

import com.e1c.base.collection.ILineList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.core.collection.LineList;

public abstract class SimpleArgs<T extends SimpleArgs<T>> implements Cloneable
{
    public abstract T load(String[] args);

    @Override
    @SuppressWarnings("unchecked")
    public T clone()
    {
        try
        {
            return (T) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new UncheckedError(ex);
        }
    }

    protected ILineList<String> loadParams(String name, int maxCount)
    {
        LineList<String> list = new LineList<>();
        String v = System.getProperty(name);
        if (v != null && !v.isEmpty())
            list.add(v);
        for (int i = 1; i <= maxCount; i++)
        {
            v = System.getProperty(name + i);
            if (v != null && !v.isEmpty())
                list.add(v);
        }
        return list;
    }

    protected ILineList<String> loadArray(String name)
    {
        LineList<String> list = new LineList<>();
        String v = System.getProperty(name);
        if (v != null)
        {
            for (String s : v.split("[,;]"))
            {
                if (!s.isBlank())
                    list.add(s.trim());
            }
        }
        return list;
    }
}
