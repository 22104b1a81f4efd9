// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// one handler in a request's handler chain, written from its uses in this project.
package com.e1c.base.server;

public interface IHttpHandler
{
    enum Result
    {
        Handled,
        FindNextHandler
    }

    Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception;
}
