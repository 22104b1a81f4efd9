/*
 * Index put/remove (FtsIndexHttpHandler) and indexing state (FtsIndexingStateHttpHandler) through
 * the started server.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;
import com.e1c.lucene.index.IndexSerializer;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Each test registers its own database name, such as ijPut or ijState, so the tests share one
 * started server without sharing indexed data. A new test needs a name of its own.
 */
public class FtsIndexJobsTest
{
    /**
     * Every docset is sent with this schema. ref is the key attribute that delete and update
     * events match on. n is a stored Long, so it comes back in search results, and a non-numeric n
     * counts as a bad attribute.
     */
    static final String SCHEMA = "<schema><attr id=\"ref\" type=\"Text\" key=\"true\"/><attr id=\"n\" type=\"Long\" stored=\"true\"/></schema>";

    /**
     * Builds one doc element, inserting text and ref raw, so they must not hold XML special
     * characters. A null n leaves out the n attribute. For example, doc("new", "a", "red sofa",
     * "1") gives content "red sofa", ref a and n 1.
     */
    static String doc(String event, String ref, String text, String n)
    {
        return "<doc event=\"" + event + "\"><content>" + text + "</content><attr id=\"ref\">" + ref + "</attr>"
            + (n == null ? "" : "<attr id=\"n\">" + n + "</attr>") + "</doc>";
    }

    /**
     * Always wraps the documents in a docset for the given index, with SCHEMA in front. The
     * response is returned unchecked, so each caller asserts the status itself.
     */
    static HttpResponse<String> put(String db, String index, String docs) throws Exception
    {
        return TestServer.call("/index/put/db(" + db + ")/docset", "<docset index=\"" + index + "\">" + SCHEMA + docs + "</docset>");
    }

    /**
     * Also asks for attribute n in the results. Only the body is returned, so callers match
     * substrings such as total="2".
     */
    static String search(String db, String query) throws Exception
    {
        return TestServer.call("/search/db(" + db + ")", "<search><query>" + query + "</query><attr>n</attr></search>").body();
    }

    @Test
    void putAndRemoveDocuments() throws Exception
    {
        // 201 means the database was newly registered. A second run against an already filled
        // server root would not give it.
        assertEquals(201, status("/admin/register/db(ijPut)"));
        // Two of the three documents contain sofa, which the next search counts.
        assertEquals(200, put("ijPut", "main", doc("new", "a", "red sofa", "1") + doc("new", "b", "blue sofa", null)
            + doc("new", "c", "green chair", null)).statusCode());
        assertTrue(search("ijPut", "sofa").contains("total=\"2\""));
        // a delete event removes by key, and remove by query drops what it finds
        assertEquals(200, put("ijPut", "main", doc("delete", "b", "", null)).statusCode());
        // The where parameter is a query, and only c matches chair. Together with the delete of b,
        // this leaves a as the only sofa.
        assertEquals(200, status("/index/remove/db(ijPut)/idx(main)?where=chair"));
        assertTrue(search("ijPut", "sofa").contains("total=\"1\"") && search("ijPut", "chair").contains("total=\"0\""));
        // index files live under the database folder and are read again after a close
        assertEquals(200, status("/admin/close/db(ijPut)"));
        // After the close, this search must read the index back from its folder and still find ref
        // a.
        assertTrue(search("ijPut", "sofa").contains(">a<"));
        Path folder = TestServer.root().resolve("db/ijPut/indices/main");
        assertTrue(Files.isDirectory(folder));
        // Removing the index through the indexing route also deletes its folder on disk.
        assertEquals(200, TestServer.call("/indexing/remove/db(ijPut)", "<remove><index>main</index></remove>").statusCode());
        assertFalse(Files.exists(folder));
    }

    @Test
    void putDeltaAndFile() throws Exception
    {
        // ijSrc supplies a serialized index, and ijDst receives it as a delta on top of its own
        // document.
        status("/admin/register/db(ijSrc)");
        status("/admin/register/db(ijDst)");
        put("ijSrc", "main", doc("new", "s1", "walnut table", null));
        put("ijDst", "main", doc("new", "d1", "oak table", null));
        Path src;
        try (var list = Files.list(TestServer.root().resolve("db/ijSrc/indices/main")))
        {
            // Takes the first entry whose name starts with index_. get() throws if the source
            // index has no such entry.
            src = list.filter(p -> p.getFileName().toString().startsWith("index_")).findFirst().get();
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The serialized index is written into memory and sent as the raw request body.
        new IndexSerializer().serializeIndex(src.toString(), zip);
        assertEquals(200, TestServer.send("/indexing/put/db(ijDst)/idx(main)/delta",
            HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())).statusCode());
        // ijDst now holds its own oak table plus the walnut table from ijSrc, so total is 2.
        assertTrue(search("ijDst", "table").contains("total=\"2\""));
        // A delta aimed at an index that does not exist is answered 404.
        assertEquals(404, status("/index/put/db(ijDst)/idx(none)/delta"));

        // a file is stored under the index's files folder while its docset is indexed, then deleted
        assertEquals(200, TestServer.call("/index/put/db(ijDst)/idx(main)/file/event(new)?ref=f1", "text").statusCode());
        Path files = TestServer.root().resolve("db/ijDst/indices/main/files");
        // The files folder is created, but f1 is already deleted once its docset has been indexed.
        assertTrue(Files.isDirectory(files) && !Files.exists(files.resolve("f1")));
        // a file needs an index with a schema, and a put needs docset, delta or file
        assertEquals(404, status("/index/put/db(ijDst)/idx(empty)/file?ref=f1"));
        assertEquals(400, status("/index/put/db(ijDst)/idx(main)"));
    }

    @Test
    void indexingStateCountsCommitPoints() throws Exception
    {
        status("/admin/register/db(ijState)");
        put("ijState", "main", doc("new", "a", "sofa", null));
        // documents commit no points: the count is of commit-point calls, each needing point(...)
        assertEquals("0", TestServer.call("/indexing/state/record-count/db(ijState)", null).body());
        // Without a point(...) segment the call is a bad request.
        assertEquals(400, status("/indexing/state/commit-point/db(ijState)"));
        assertEquals(200, status("/indexing/state/commit-point/db(ijState)/point(20240102T030405.678)"));
        // The /index/state prefix reaches the same state as /indexing/state, so this point is
        // counted with the previous one, giving 2.
        assertEquals(200, status("/index/state/commit-point/db(ijState)/point(20240103T030405.678)"));
        assertEquals("2", TestServer.call("/index/state/record-count/db(ijState)", null).body());
        String last = TestServer.call("/indexing/state/last-committed-points/db(ijState)", null).body();
        // Without a count, only the newest point is returned. The earlier point must therefore be
        // absent.
        assertTrue(last.contains("<point indexed=\"20240103T030405.678\"") && !last.contains("20240102"), last);
        String two = TestServer.call("/index/state/last-committed-points/db(ijState)/count(5)", null).body();
        // With count(5), both points come back, the older one first.
        assertTrue(two.indexOf("20240102T030405.678") < two.indexOf("20240103T030405.678"), two);
        // an unknown database reads as empty state, but a commit point to it is not found
        assertEquals("0", TestServer.call("/indexing/state/record-count/db(ijNone)", null).body());
        assertTrue(TestServer.call("/indexing/state/last-committed-points/db(ijNone)", null).body().endsWith("<committed-points></committed-points>"));
        // Unlike the reads above, writing a point to an unknown database fails.
        assertEquals(404, status("/indexing/state/commit-point/db(ijNone)/point(20240102T030405.678)"));
    }

    @Test
    void badDocumentsAreResolved() throws Exception
    {
        status("/admin/register/db(ijBad)");
        // a bad attribute is dropped and the document indexed
        assertEquals(200, put("ijBad", "main", doc("new", "g1", "good one", "5") + doc("new", "g2", "bad one", "abc")).statusCode());
        assertTrue(search("ijBad", "one").contains("total=\"2\""));
        // more than 40 bad documents early in a docset stop the indexing
        StringBuilder many = new StringBuilder();
        // All 41 documents carry a non-numeric n, one more than the limit stated above.
        for (int i = 0; i < 41; i++)
            many.append(doc("new", "m" + i, "many", "x"));
        HttpResponse<String> r = put("ijBad", "main", many.toString());
        assertEquals(500, r.statusCode());
        // The error body reports the bad count as 40.
        assertTrue(r.body().contains("<error type=\"FtsIndexationFailedException\"") && r.body().contains("bad: 40"), r.body());
        // None of the failed docset may be searchable afterwards.
        assertTrue(search("ijBad", "many").contains("total=\"0\""));
    }

    @Test
    void updateReplacesByKeyAndKeepsCachedAttrs() throws Exception
    {
        status("/admin/register/db(ijUpd)");
        // Both documents contain alpha. a has n 7 and b has n 8.
        put("ijUpd", "main", doc("new", "a", "alpha", "7") + doc("new", "b", "alpha", "8"));
        // The update for key a sends new content and no n attribute.
        put("ijUpd", "main", doc("update", "a", "beta", null));
        // The update replaced document a, so alpha now matches only b.
        assertTrue(search("ijUpd", "alpha").contains("total=\"1\""));
        String beta = search("ijUpd", "beta");
        // beta finds the updated a, and its n of 7 is still returned although the update did not
        // send it.
        assertTrue(beta.contains("total=\"1\"") && beta.contains(">7<"), beta);
    }
}
