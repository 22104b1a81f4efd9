// Replacement for the maker's general library (com.e1c.base.net), which no registry serves:
// the query parameters of a URI, written from its uses in this project.
package com.e1c.base.net;

import com.e1c.base.IKeyValue;
import com.e1c.base.collection.Enumerable;
import com.e1c.core.text.parsers.Parser;

public interface IUriQueryMap extends Enumerable<IKeyValue<String, String>>
{
    String get(String name);

    default <T> T get(String name, Parser<T> parser)
    {
        return parser.parse(get(name));
    }
}
