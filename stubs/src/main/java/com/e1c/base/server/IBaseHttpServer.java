// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// an embedded HTTP server serving handler providers by application name, written from its uses in this project.
package com.e1c.base.server;

public interface IBaseHttpServer
{
    void putHandlerProvider(String appName, IHttpHandlerProvider provider);

    void start() throws Exception;

    void join() throws InterruptedException;

    void stop();

    ServiceState state();

    String getHost();

    int getPort();
}
