/*
 * Settings of the embedded HTTP server: bind host and port, maximum request threads and their
 * name label, and whether each request is logged.
 */
package com.e1c.fts.jetty;

public class BaseHttpServerConfig
{
    public String host = "localhost";
    public int port = 8080;
    public int maxPoolThreads = 200;
    public String threadLabel = "HttpRequest";
    public boolean logging = false;
}
