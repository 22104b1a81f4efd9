// Replacement for the maker's general library (com.e1c.base.net), which no registry serves:
// a request URI with its path functions and query parameters, written from its uses in this project.
package com.e1c.base.net;

public interface IUri
{
    IUriFuncMap getFunctionMap();

    IUriQueryMap getQueryParamsMap();
}
