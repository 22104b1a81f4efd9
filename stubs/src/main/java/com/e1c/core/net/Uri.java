// Replacement for the maker's general library (com.e1c.core.net), which no registry serves:
// a parsed request URI (verbs, "name(args)" functions, query), written from its uses in this project.
package com.e1c.core.net;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.text.parsers.ParsedFunc;
import com.e1c.core.collection.LineList;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Every segment is a function "name(a,b)", "name()" or "name"; plain segments before the first "(" are verbs too.
public class Uri implements IUri, IUriFuncMap, IUriQueryMap
{
    protected final String text;
    protected final LineList<String> verbs = new LineList<>();
    protected final Map<String, ParsedFunc> funcs = new LinkedHashMap<>();
    protected final Map<String, String> query = new LinkedHashMap<>();

    public Uri(String rawPath, String rawQuery)
    {
        text = rawQuery == null || rawQuery.isEmpty() ? rawPath : rawPath + "?" + rawQuery;
        boolean inVerbs = true;
        for (String segment : rawPath.split("/"))
        {
            if (segment.isEmpty())
                continue;
            int open = segment.indexOf('(');
            inVerbs &= open < 0;
            if (inVerbs)
                verbs.add(decode(segment));
            LineList<String> args = new LineList<>();
            String name = segment;
            if (open >= 0)
            {
                name = segment.substring(0, open);
                int close = segment.lastIndexOf(')');
                String inner = segment.substring(open + 1, close > open ? close : segment.length());
                if (!inner.isEmpty())
                {
                    for (String arg : inner.split(",", -1))
                        args.add(decode(arg).trim());
                }
            }
            funcs.putIfAbsent(decode(name), new ParsedFunc(decode(name), args));
        }
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                    query.putIfAbsent(decodeQuery(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : decodeQuery(pair.substring(eq + 1)));
            }
        }
    }

    protected static String decode(String s)
    {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    protected static String decodeQuery(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public ILineList<String> getVerbs()
    {
        return verbs;
    }

    @Override
    public IUriFuncMap getFunctionMap()
    {
        return this;
    }

    @Override
    public IUriQueryMap getQueryParamsMap()
    {
        return this;
    }

    @Override
    public ParsedFunc getFunc(String name)
    {
        return funcs.get(name);
    }

    @Override
    public IReadList<String> getArgs(String name)
    {
        ParsedFunc f = funcs.get(name);
        return f == null ? new LineList<>() : f.value.funcArgs;
    }

    @Override
    public String get(String name)
    {
        return query.get(name);
    }

    @Override
    public Iterator<IKeyValue<String, String>> iterator()
    {
        Iterator<Map.Entry<String, String>> it = query.entrySet().iterator();
        return new Iterator<>()
        {
            @Override
            public boolean hasNext()
            {
                return it.hasNext();
            }

            @Override
            public IKeyValue<String, String> next()
            {
                Map.Entry<String, String> e = it.next();
                return KeyValue.of(e.getKey(), e.getValue());
            }
        };
    }

    @Override
    public String toString()
    {
        return text;
    }
}
