/*
 * Starts one FtsApp for the tests, on a free port with a temporary data root, and sends it
 * HTTP requests.
 */
package com.e1c.fts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.core.collection.LineList;
import com.e1c.fts.app.FtsApp;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One server per test JVM, held in static fields, so every test class shares the same app, data
 * root and port.
 */
public final class TestServer
{
    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static FtsApp app;
    private static String base;
    private static Path root;
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * synchronized so that concurrent first callers start only one app. The port comes from
     * binding a ServerSocket to port 0 and closing it again, which leaves that port free for the
     * server.
     */
    public static synchronized FtsApp app() throws Exception
    {
        if (app == null)
        {
            FtsApp.Args args = new FtsApp.Args();
            try (ServerSocket s = new ServerSocket(0))
            {
                args.port = s.getLocalPort();
            }
            root = Files.createTempDirectory("fts-test");
            args.roots = LineList.of(root.toString());
            app = new FtsApp(args);
            if (app.getServer().start() != FtsApp.ReturnCodes.Ok)
                throw new IllegalStateException("server did not start");
            base = "http://localhost:" + args.port;
        }
        return app;
    }

    /**
     * Calls app() first so the temporary root exists before it is returned.
     */
    public static Path root() throws Exception
    {
        app();
        return root;
    }

    /**
     * A null body sends a POST without a body.
     */
    public static HttpResponse<String> call(String path, String body) throws Exception
    {
        return send(path, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    }

    public static int status(String path) throws Exception
    {
        return call(path, null).statusCode();
    }

    public static String body(String path) throws Exception
    {
        return call(path, null).body();
    }

    /**
     * The body is the failure message of the status check, so a wrong status shows what the server
     * answered.
     */
    public static void check(int status, String body, HttpResponse<String> r)
    {
        assertEquals(status, r.statusCode(), r.body());
        assertEquals(body, r.body());
    }

    /**
     * Every request is a POST, pings included; app() runs first so base is set.
     */
    public static HttpResponse<String> send(String path, HttpRequest.BodyPublisher body) throws Exception
    {
        app();
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).POST(body).build(), HttpResponse.BodyHandlers.ofString());
    }
}
