/*
 * Reindex, forced merge, freeze and unfreeze with delta senders through the started server
 * (FtsIndexHttpHandler), and /admin/server/stop() of a separate FtsApp process, which also takes
 * delta packages over HTTP.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;
import com.e1c.fts.app.FtsApp;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tests run in their Order values, and the last one stops the child process that the third one
 * starts, so the order matters.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FtsIndexAdminJobsTest
{
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * The child process and its URL are shared by the tests that talk to a second server; child()
     * starts it once.
     */
    private static Process child;
    private static String childUrl;

    /**
     * Posts to an absolute URL, with an empty body when body is null.
     */
    private static HttpResponse<String> send(String url, String body) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        b.POST(body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Puts one new document with key ref and the given content into index "books"; a null base
     * goes to TestServer, otherwise to the server at base.
     */
    private static void put(String base, String db, String ref, String text) throws Exception
    {
        String ds = "<docset index=\"books\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/></schema><doc event=\"new\">"
            + "<content>" + text + "</content><attr id=\"ref\">" + ref + "</attr></doc></docset>";
        String path = "/index/put/db(" + db + ")/docset";
        assertEquals(200, (base == null ? TestServer.call(path, ds) : send(base + path, ds)).statusCode());
    }

    /**
     * Returns the first value of the attribute, or null when it is absent; the leading space keeps
     * "docs" from matching inside "newDocs".
     */
    private static String attr(String xml, String name)
    {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String found(String base, String db, String query) throws Exception
    {
        String path = "/search/db(" + db + ")";
        String q = "<search><query>" + query + "</query></search>";
        // Answers the "total" attribute of the search result as a string.
        return attr(base == null ? TestServer.call(path, q).body() : send(base + path, q).body(), "total");
    }

    private static String index(String db) throws Exception
    {
        String state = TestServer.call("/info/db-state/db(" + db + ")", null).body();
        // Keeps the state from the first <index element on, so attr reads that index's attributes
        // and not the database's; the state must contain an index, or substring gets -1 and
        // throws.
        return state.substring(state.indexOf("<index "));
    }

    /**
     * Encodes target.toString(), a Path or a URL string, as URL-safe Base64 without padding inside
     * /recipient(...).
     */
    private static String recipient(Object target)
    {
        return "/recipient(" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(target.toString().getBytes(StandardCharsets.UTF_8)) + ")";
    }

    private static int backups(String db) throws Exception
    {
        // Files.list throws when the backup folder does not exist, so this is only called after a
        // backup was made.
        Path folder = TestServer.root().resolve("db/" + db + "/indices/books/backup");
        try (var list = Files.list(folder))
        {
            return (int) list.count();
        }
    }

    /** A second FtsApp in its own process (FtsApp.main), on a free port with its own root. */
    private static synchronized String child() throws Exception
    {
        // Under the synchronized lock the child is started only once and reused by later calls.
        if (child == null)
        {
            int port;
            try (ServerSocket s = new ServerSocket(0))
            {
                port = s.getLocalPort();
            }
            Path root = Files.createTempDirectory("fts-child");
            // The child gets the test classpath plus the URLs of the loader that loaded FtsApp, so
            // it can load FtsApp and its dependencies when the runner loads them through its own
            // URLClassLoader.
            StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
            if (FtsApp.class.getClassLoader() instanceof URLClassLoader loader)
                for (URL u : loader.getURLs())
                    cp.append(File.pathSeparator).append(Path.of(u.toURI()));
            // Port and root are passed as system properties, and all child output goes to
            // console.log in its root.
            child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dport=" + port, "-Droot=" + root, "-cp", cp.toString(), FtsApp.class.getName())
                .redirectErrorStream(true).redirectOutput(root.resolve("console.log").toFile()).start();
            childUrl = "http://localhost:" + port;
            // Waits for the first 200 ping, at most 300 tries; it sleeps 100 ms only when the
            // connection fails, so about 30 seconds in all, and the loop ends quietly if the child
            // never answers.
            for (int i = 0; i < 300; i++)
            {
                try
                {
                    if (send(childUrl + "/info/ping", null).statusCode() == 200)
                        break;
                }
                catch (java.io.IOException ex)
                {
                    Thread.sleep(100);
                }
            }
        }
        return childUrl;
    }

    @AfterAll
    static void killChild()
    {
        // The forced kill ends the child if a test left it running; after the stop test the
        // process has already exited.
        if (child != null)
            child.destroyForcibly();
    }

    @Test
    @Order(1)
    void reindexStartAndFinish() throws Exception
    {
        assertEquals(201, status("/admin/register/db(ixR)"));
        put(null, "ixR", "r1", "red sofa");
        // While the reindex runs, searches still see the old index ("red" is found) and the index
        // reports reindex="true".
        assertEquals(200, status("/index/reindex/db(ixR)/idx(books)/start"));
        put(null, "ixR", "g1", "green table");
        assertEquals("1", found(null, "ixR", "red"));
        assertEquals("true", attr(index("ixR"), "reindex"));

        // finish(backup) keeps the old index folder as a backup; stop is finish without one
        assertEquals(200, status("/index/reindex/db(ixR)/idx(books)/finish(backup)"));
        // After finish only the documents put since start remain: "green" is found and "red" is
        // gone, and one backup entry exists.
        assertEquals("0", found(null, "ixR", "red"));
        assertEquals("1", found(null, "ixR", "green"));
        assertEquals(1, backups("ixR"));
        assertEquals(200, status("/index/reindex/db(ixR)/idx(books)/start"));
        put(null, "ixR", "b1", "blue chair");
        // stop also swaps in the new index ("blue" replaces "green") but leaves the backup count
        // at 1.
        assertEquals(200, status("/index/reindex/db(ixR)/idx(books)/stop"));
        assertEquals("0", found(null, "ixR", "green"));
        assertEquals("1", found(null, "ixR", "blue"));
        assertEquals(1, backups("ixR"));
        assertEquals("false", attr(index("ixR"), "reindex"));

        // neither start nor finish only creates the index; a frozen index refuses a reindex
        assertEquals(200, status("/index/reindex/db(ixR)/idx(other)"));
        assertTrue(index("ixR").contains("name=\"other\""));
        assertEquals(200, status("/index/freeze/db(ixR)/idx(books)"));
        // Starting a reindex on a frozen index answers 500; it is unfrozen again so the index is
        // left usable.
        assertEquals(500, status("/index/reindex/db(ixR)/idx(books)/start"));
        assertEquals(200, status("/index/unfreeze/db(ixR)/idx(books)"));
        assertEquals(404, status("/index/reindex/db(ixNone)/idx(books)/start"));
    }

    @Test
    @Order(2)
    void forcedMerge() throws Exception
    {
        assertEquals(201, status("/admin/register/db(ixM)"));
        // Three separate puts leave three segments.
        for (int i = 0; i < 3; i++)
            put(null, "ixM", "m" + i, "merged text " + i);
        assertEquals("3", attr(index("ixM"), "segments"));
        // The merge runs after the answer, so the loop polls up to 100 times, 100 ms apart, for a
        // single segment.
        assertEquals(200, status("/index/merge/db(ixM)/idx(books)"));
        for (int i = 0; i < 100 && !"1".equals(attr(index("ixM"), "segments")); i++)
            Thread.sleep(100);
        assertEquals("1", attr(index("ixM"), "segments"));
        assertEquals("3", found(null, "ixM", "merged"));
        assertEquals(404, status("/index/merge/db(ixNone)"));
    }

    @Test
    @Order(3)
    void freezeAndUnfreezeToFileFolderAndHttp() throws Exception
    {
        assertEquals(201, status("/admin/register/db(ixF)"));
        put(null, "ixF", "f0", "first");
        Path out = Files.createTempDirectory("fts-delta");

        // an absent file whose folder exists is created and gets the delta package (a zip)
        assertEquals(200, status("/index/freeze/db(ixF)/idx(books)"));
        put(null, "ixF", "f1", "second");
        // While frozen, the new document is counted in newDocs.
        assertEquals("1", attr(index("ixF"), "newDocs"));
        assertEquals(200, status("/index/unfreeze/db(ixF)/idx(books)" + recipient(out.resolve("d.bin"))));
        // ISO_8859_1 maps each byte to one character, and "PK" is the signature a zip file starts
        // with.
        assertEquals("PK", new String(Files.readAllBytes(out.resolve("d.bin")), 0, 2, StandardCharsets.ISO_8859_1));
        assertEquals("false", attr(index("ixF"), "frozen"));

        // an existing folder gets the delta unpacked as an index
        assertEquals(200, status("/index/freeze/db(ixF)/idx(books)"));
        put(null, "ixF", "f2", "third");
        assertEquals(200, status("/index/unfreeze/db(ixF)/idx(books)" + recipient(out)));
        try (var files = Files.list(out))
        {
            // A segments_ file in the folder shows that an index was unpacked there.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("segments_")));
        }

        // no usable recipient: a plain unfreeze; the documents stay merged into the index
        assertEquals(200, status("/index/freeze/db(ixF)/idx(books)"));
        // The parent folder "no" does not exist, so this recipient cannot be used.
        assertEquals(200, status("/index/unfreeze/db(ixF)/idx(books)" + recipient(out.resolve("no/d.bin"))));
        assertEquals("false", attr(index("ixF"), "frozen"));
        // All three documents, f0 to f2, are in the index after the three unfreezes.
        assertEquals("3", attr(index("ixF"), "docs"));
        assertEquals(404, status("/index/freeze/db(ixF)/idx(none)"));
        assertEquals(404, status("/index/unfreeze/db(ixF)/idx(none)"));

        // database level over HTTP: the other server's index receives the delta
        String other = child();
        assertEquals(201, send(other + "/admin/register/db(ixF)", null).statusCode());
        put(other, "ixF", "o1", "other");
        assertEquals(200, status("/index/freeze/db(ixF)"));
        put(null, "ixF", "f3", "fourth");
        // Freezing the whole database and unfreezing toward the child's URL sends the delta over
        // HTTP: the child finds "fourth", put during this freeze, but not "third", put during an
        // earlier one.
        assertEquals(200, status("/index/unfreeze/db(ixF)" + recipient(other)));
        assertEquals("1", found(other, "ixF", "fourth"));
        assertEquals("0", found(other, "ixF", "third"));
        assertEquals("1", found(null, "ixF", "fourth"));
    }

    @Test
    @Order(4)
    void stopRequestEndsTheProcess() throws Exception
    {
        String other = child();
        // stop answers 204, and the child must then exit within 30 seconds with the value of
        // ReturnCodes.Ok.
        assertEquals(204, send(other + "/admin/server/stop()", null).statusCode());
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertEquals(FtsApp.ReturnCodes.Ok.value, child.exitValue());
    }
}
