/*
 * Database admin job through the started server: /admin/register, close, clear, remove of
 * FtsAdminHttpHandler, and a second FtsApp on the same data root finding what the first wrote.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.XML;
import static com.e1c.fts.TestServer.body;
import static com.e1c.fts.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.core.collection.LineList;
import com.e1c.fts.TestServer;
import com.e1c.fts.api.core.CalcStateFlags;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.FtsDbState;
import com.e1c.fts.app.FtsApp;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The tests share the server started by TestServer and its data root, so each test works on
 * database names of its own and does not depend on the others having run.
 */
public class FtsAdminJobsTest
{
    /**
     * Docset for index "books" with the text key attribute "ref" and two new documents, b1 and b2;
     * putting it makes a database non-empty, which changes how a later register answers.
     */
    static final String DOCSET = "<docset index=\"books\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/></schema>"
        + "<doc event=\"new\"><title>Red sofa</title><content>A big red sofa</content><attr id=\"ref\">b1</attr></doc>"
        + "<doc event=\"new\"><title>Red chair</title><content>A red chair</content><attr id=\"ref\">b2</attr></doc></docset>";

    /**
     * Posts DOCSET to the put route of the named database and requires 200; every caller registers
     * the database first.
     */
    static void put(String db) throws Exception
    {
        assertEquals(200, TestServer.call("/index/put/db(" + db + ")/docset", DOCSET).statusCode());
    }

    /**
     * Counts the entries directly inside dir, not recursively; Files.list throws when dir is
     * absent, so a count of zero also shows that the folder still exists.
     */
    static long files(Path dir) throws Exception
    {
        // Try-with-resources closes the directory stream, which would otherwise keep the folder
        // open.
        try (Stream<Path> s = Files.list(dir))
        {
            return s.count();
        }
    }

    @Test
    void registerCloseClearRemove() throws Exception
    {
        // Registering with every parameter answers 201 (created); the read-back shows how the path
        // names map to attributes: loc to locale, size to estimatedSize, dynSynonyms to
        // dynamicSynonyms.
        assertEquals(201, status("/admin/register/db(dbsA)/size(5000)/loc(ru)/tokenizer(DecomposeStd)/strict(false)"
            + "/dynSynonyms(UseOnlyCustom)/staticSynonyms(UseCommonWithCustom)"));
        assertEquals(XML + "<db-params name=\"dbsA\" locale=\"ru\" tokenizer=\"DecomposeStd\" strict=\"false\""
            + " estimatedSize=\"5000\" dynamicSynonyms=\"UseOnlyCustom\" staticSynonyms=\"UseCommonWithCustom\"></db-params>",
            body("/info/db-params/db(dbsA)"));
        // an empty database is made again with the new parameters, a filled one is kept
        assertEquals(201, status("/admin/register/db(dbsA)/loc(en)"));
        // The database now holds documents, so the next register answers 200 instead of 201 and
        // does not apply loc(ru).
        put("dbsA");
        assertEquals(200, status("/admin/register/db(dbsA)/loc(ru)"));
        // Besides locale "en", the defaults strict "true" and estimatedSize "-1" show that the
        // earlier register replaced every parameter, not only the locale.
        assertTrue(body("/info/db-params/db(dbsA)").contains("locale=\"en\" strict=\"true\" estimatedSize=\"-1\""));

        assertEquals(200, status("/admin/close/db(dbsA)"));
        // A second close answers 404 just like an unknown database, since dbsA is no longer open.
        assertEquals(404, status("/admin/close/db(dbsA)"));
        assertEquals(404, status("/admin/close/db(dbsNone)"));
        // The state of the closed database still counts both documents, so close leaves its data
        // on disk and the info route finds it again.
        assertTrue(body("/info/db-state/db(dbsA)").contains("docs=\"2\""));

        // Databases without a custom path live under the data root at db/<name>.
        Path db = TestServer.root().resolve("db/dbsA");
        // logs(keep) empties the documents but leaves the files in the logs folder; a plain clear
        // empties that folder and keeps the folder itself.
        assertEquals(200, status("/admin/clear/db(dbsA)/logs(keep)"));
        assertTrue(body("/info/db-state/db(dbsA)").contains("docs=\"0\""));
        assertTrue(files(db.resolve("logs")) > 0);
        assertEquals(200, status("/admin/clear/db(dbsA)"));
        assertEquals(0, files(db.resolve("logs")));
        assertEquals(404, status("/admin/clear/db(dbsNone)"));

        put("dbsA");
        // Remove deletes the whole database folder, so is-registered then answers 200, the answer
        // for a database that is not registered (201 means registered).
        assertEquals(200, status("/admin/remove/db(dbsA)"));
        assertFalse(Files.exists(db));
        assertEquals(200, status("/info/is-registered/db(dbsA)"));
    }

    @Test
    void registerLoadsDictionaries() throws Exception
    {
        String dyn = "<synonyms type=\"Dynamic\"><group><word>sofa</word><word>couch</word></group></synonyms>";
        String dyn2 = "<synonyms type=\"Dynamic\"><group><word>car</word><word>auto</word></group></synonyms>";
        String stat = "<synonyms type=\"Static\"><group><word>big</word><word>large</word></group></synonyms>";
        // dict(all) takes a <dictionaries> body holding several synonyms elements, here two
        // Dynamic ones and one Static one.
        assertEquals(201, TestServer.call("/admin/register/db(dbsD)/dict(all)",
            "<dictionaries>" + dyn + dyn2 + stat + "</dictionaries>").statusCode());
        // the second dictionary of a type is added to the first
        assertEquals(XML + "<synonyms type=\"Dynamic\"><group><word>sofa</word><word>couch</word></group>"
            + "<group><word>car</word><word>auto</word></group></synonyms>", body("/dictionaries/synonyms/read/db(dbsD)"));
        // type(static) selects the static dictionary; the read without a type answers the dynamic
        // one.
        assertEquals(XML + stat, body("/dictionaries/synonyms/read/db(dbsD)/type(static)"));

        // dict(synonyms) takes a single synonyms element as the whole body.
        assertEquals(201, TestServer.call("/admin/register/db(dbsE)/dict(synonyms)", dyn2).statusCode());
        assertEquals(XML + dyn2, body("/dictionaries/synonyms/read/db(dbsE)"));
    }

    @Test
    void customPathIsForgottenOnClose() throws Exception
    {
        // Only the temporary folder exists; its child c1 does not, and register creates it, as the
        // db-info.xml check shows.
        Path dir = Files.createTempDirectory("dbs-custom").resolve("c1");
        // The folder is passed as URL-safe Base64 without padding, so its separators and ':'
        // cannot break the path segment inside path(...).
        String path = Base64.getUrlEncoder().withoutPadding().encodeToString(dir.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(201, status("/admin/register/db(dbsC)/path(" + path + ")"));
        assertTrue(Files.exists(dir.resolve("db-info.xml")));
        put("dbsC");
        // The index data of a custom-path database goes under that path, not under the data root.
        assertTrue(Files.isDirectory(dir.resolve("indices/books")));
        assertEquals(201, status("/info/is-registered/db(dbsC)"));
        assertEquals(200, status("/admin/close/db(dbsC)"));
        // After close the custom-path database is no longer registered, whereas dbsA under the
        // data root was still found after its close.
        assertEquals(200, status("/info/is-registered/db(dbsC)"));
    }

    @Test
    void anotherAppFindsDatabasesAndDeniesOtherIps() throws Exception
    {
        // The name contains ':'; the database is closed before the second app opens the same data
        // root.
        assertEquals(201, status("/admin/register/db(dbsR:1)/loc(en)"));
        put("dbsR:1");
        assertEquals(200, status("/admin/close/db(dbsR:1)"));

        FtsApp.Args args = new FtsApp.Args();
        // Binding port 0 picks a free port, and closing the socket frees it for the second app;
        // another process could take it in between.
        try (ServerSocket s = new ServerSocket(0))
        {
            args.port = s.getLocalPort();
        }
        // The second app uses the same data root as TestServer, so it can find dbsR:1 there.
        args.roots = LineList.of(TestServer.root().toString());
        args.ips = LineList.of("10.1.2.3");
        // The process-wide log manager is saved here and set back in finally, so the TestServer
        // app has its manager again after the second app is gone.
        IFtsLogManager shared = IFtsLogManager.Instance.get();
        FtsApp app = new FtsApp(args);
        try
        {
            assertEquals(FtsApp.ReturnCodes.Ok, app.getServer().start());
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + args.port + "/info/ping")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(403, r.statusCode());
            assertTrue(r.body().startsWith(XML + "<error type=\"SecurityException\">"));

            // The facade call does not go through HTTP, so the IP rule does not apply; it reads
            // the state of dbsR:1 that the second app found on disk.
            FtsDbState state = app.getFacade().info("dbsR:1").getDbState(CalcStateFlags.None);
            assertEquals(2, state.numAvailableDocs);
            assertEquals("books", state.indices[0].indexName);
            assertEquals("en", state.dbParams.locale.toLanguageTag());
        }
        finally
        {
            // Closing in finally releases the second app even when an assertion fails.
            app.close();
            IFtsLogManager.Instance.set(shared);
        }
    }
}
