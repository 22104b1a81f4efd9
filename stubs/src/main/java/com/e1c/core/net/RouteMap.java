// Replacement for the maker's general library (com.e1c.core.net), which no registry serves:
// path patterns ("/a/b", "/a/*") to values with longest match, written from its uses in this project.
package com.e1c.core.net;

import com.e1c.base.collection.IReadList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteMap<T>
{
    protected final Map<List<String>, T> exact;
    protected final Map<List<String>, T> prefixes;

    protected RouteMap(Map<List<String>, T> exact, Map<List<String>, T> prefixes)
    {
        this.exact = exact;
        this.prefixes = prefixes;
    }

    public static <T> Builder<T> builder()
    {
        return new Builder<>();
    }

    public T findPath(String path)
    {
        return findPath(split(path));
    }

    public T findPath(IReadList<String> path)
    {
        List<String> list = new ArrayList<>(path.knownSize());
        path.forEach(list::add);
        return findPath(list);
    }

    protected T findPath(List<String> path)
    {
        T value = exact.get(path);
        for (int n = path.size(); value == null && n >= 0; n--)
            value = prefixes.get(path.subList(0, n));
        return value;
    }

    protected static List<String> split(String path)
    {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/")));
        parts.removeIf(String::isEmpty);
        return parts;
    }

    public static class Builder<T>
    {
        protected final Map<List<String>, T> exact = new HashMap<>();
        protected final Map<List<String>, T> prefixes = new HashMap<>();

        public Builder<T> putPath(String pattern, T value)
        {
            List<String> parts = split(pattern);
            if (!parts.isEmpty() && parts.get(parts.size() - 1).equals("*"))
                prefixes.put(parts.subList(0, parts.size() - 1), value);
            else
                exact.put(parts, value);
            return this;
        }

        public RouteMap<T> build()
        {
            return new RouteMap<>(new HashMap<>(exact), new HashMap<>(prefixes));
        }
    }
}
