// Replacement for the maker's general library (com.e1c.base.net), which no registry serves:
// the functions of a URI path such as "db(name)/idx(a,b)" by name, written from its uses in this project.
package com.e1c.base.net;

import com.e1c.base.collection.IReadList;
import com.e1c.base.text.parsers.ParsedFunc;
import com.e1c.core.text.parsers.Parser;

public interface IUriFuncMap
{
    ParsedFunc getFunc(String name);

    IReadList<String> getArgs(String name);

    default String getArg(int index, String... names)
    {
        for (String name : names)
        {
            ParsedFunc f = getFunc(name);
            if (f != null)
                return index < f.value.funcArgs.size() ? f.value.funcArgs.get(index) : null;
        }
        return null;
    }

    default <T> T getArg(String name, int index, Parser<T> parser)
    {
        return parser.parse(getArg(index, name));
    }

    default <T> T getArg(int index, Parser<T> parser, String... names)
    {
        return parser.parse(getArg(index, names));
    }
}
