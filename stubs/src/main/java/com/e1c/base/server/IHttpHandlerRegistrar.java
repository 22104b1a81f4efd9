// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// collects handlers by path pattern and builds a provider, written from its uses in this project.
package com.e1c.base.server;

public interface IHttpHandlerRegistrar
{
    void putHandler(String localContextPath, IHttpHandler handler);

    IHttpHandlerProvider buildHandlerProvider();
}
