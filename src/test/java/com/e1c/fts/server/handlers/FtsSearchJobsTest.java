/*
 * Search job through the started server: /search, /search/fragments and /search/highlight of
 * FtsSearchHttpHandler, and the query rules they rest on.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.XML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;

import java.net.http.HttpResponse;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests read dbsS, which fill builds once. The typed-attribute test registers dbsT, because it
 * needs a different schema.
 */
public class FtsSearchJobsTest
{
    /**
     * Document i gets ref d followed by i. red is in d0 and d2, blue in d1 and d2, room in d0 and
     * d2, and oak only in d3.
     */
    static final String[] DOCS = { "a big red sofa in the room", "a small blue chair", "the red lamp lights the blue room",
        "green table of oak" };

    @BeforeAll
    static void fill() throws Exception
    {
        // Expects 201, so dbsS must not already exist when the class starts.
        assertEquals(201, TestServer.call("/admin/register/db(dbsS)/loc(en)", null).statusCode());
        StringBuilder sb = new StringBuilder("<docset index=\"main\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/></schema>");
        for (int i = 0; i < DOCS.length; i++)
            sb.append("<doc event=\"new\"><title>t" + i + "</title><content>" + DOCS[i] + "</content><attr id=\"ref\">d" + i + "</attr></doc>");
        assertEquals(200, TestServer.call("/index/put/db(dbsS)/docset", sb + "</docset>").statusCode());
    }

    static HttpResponse<String> search(String path, String query) throws Exception
    {
        // The path is appended after the database, for example "/skip(1)/take(1)", and the query
        // is posted in a search element.
        return TestServer.call("/search/db(dbsS)" + path, "<search><query>" + query + "</query></search>");
    }

    /** The refs of the found documents, in result order. */
    static String refs(String body)
    {
        // Matches d followed by exactly one digit, which covers the four refs of DOCS.
        return Pattern.compile(">(d\\d)</attr>").matcher(body).results().map(m -> m.group(1)).collect(Collectors.joining(" "));
    }

    @Test
    void searchFindsOnlyMatchingDocuments() throws Exception
    {
        String body = search("", "red").body();
        // With no paging given, skip is 0 and take is 200.
        assertTrue(body.contains("total=\"2\" skip=\"0\" take=\"200\""), body);
        assertEquals("d0 d2", refs(body));
        // The b markup around the hit is escaped, because the fragment is XML text.
        assertTrue(body.contains("<title generated=\"false\">t0</title><fragment>a big &lt;b&gt;red&lt;/b&gt; sofa in the room</fragment>"), body);
        // stemming: "rooms" finds "room"; no titles and no fragments on request
        body = TestServer.call("/search/db(dbsS)/titles(0)/frags(no)?q=rooms", null).body();
        assertEquals("d0 d2", refs(body));
        assertTrue(!body.contains("<title") && !body.contains("<fragment"), body);
        // HTML is not written
        var html = search("/view(html)", "red");
        // An HTML view is answered 501, with the error written as XML.
        assertEquals(501, html.statusCode());
        assertTrue(html.body().startsWith(XML + "<error type=\"UnsupportedOperationException\">"), html.body());
    }

    @Test
    void exactValuesAndRangesOnTypedAttributes() throws Exception
    {
        assertEquals(201, TestServer.call("/admin/register/db(dbsT)/loc(en)", null).statusCode());
        // Filled with the ref number, qty and day. Days are given both as compact digits and in
        // dashed form, and both are indexed as Date.
        String doc = "<doc event=\"new\"><content>pen</content><attr id=\"ref\">d%d</attr><attr id=\"qty\">%d</attr><attr id=\"day\">%s</attr></doc>";
        assertEquals(200, TestServer.call("/index/put/db(dbsT)/docset", "<docset index=\"main\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/>"
            + "<attr id=\"qty\" type=\"Long\"/><attr id=\"day\" type=\"Date\" stored=\"true\"/></schema>"
            + String.format(doc, 0, 12, "20250301") + String.format(doc, 1, 40, "20251115") + String.format(doc, 2, 70, "2025-06-30")
            + "</docset>").statusCode());
        // Each pair is a query and the refs it must find. The day range's upper bound equals d2's
        // dashed day, so the bound is inclusive.
        String[][] cases = { { "qty:12", "d0" }, { "qty:[10 TO 50]", "d0 d1" }, { "day:20251115", "d1" },
            { "day:[20250101 TO 20250630]", "d0 d2" } };
        for (String[] c : cases)
            assertEquals(c[1], refs(TestServer.call("/search/db(dbsT)", "<search><query>" + c[0] + "</query></search>").body()), c[0]);
        String body = TestServer.call("/search/db(dbsT)", "<search><query>qty:40</query><attr>day</attr></search>").body();
        // A stored Date comes back as an ISO instant at midnight UTC.
        assertTrue(body.contains("<attr id=\"day\" type=\"Date\">2025-11-15T00:00:00Z</attr>"), body);
    }

    @Test
    void phraseAndPaging() throws Exception
    {
        // The quoted phrase matches only adjacent words, so d2, which has red but not sofa, drops
        // out.
        assertEquals("d0", refs(search("", "\"red sofa\"").body()));
        // Without quotes, both words are required: d1 has blue without room, and d0 has room
        // without blue.
        assertEquals("d2", refs(search("", "blue room").body()));
        // red OR blue matches d0, d1 and d2. Skipping one and taking one leaves the second result,
        // while total still reports 3.
        String page = search("/skip(1)/take(1)", "red OR blue").body();
        assertTrue(page.contains("total=\"3\" skip=\"1\" take=\"1\""), page);
        assertEquals("d1", refs(page));
    }

    @Test
    void fragmentsOfGivenDocuments() throws Exception
    {
        // docs(0,2) limits the search to documents 0 and 2, and only document 2 contains blue.
        String body = TestServer.call("/search/fragments/db(dbsS)/docs(0,2)?q=blue", null).body();
        assertEquals("d2", refs(body));
        assertTrue(body.contains("<fragment>the red lamp lights the &lt;b&gt;blue&lt;/b&gt; room</fragment>"), body);
        body = TestServer.call("/search/fragments/db(dbsS)", "<search><query>oak</query><doc num=\"3\"/><doc num=\"0\"/></search>").body();
        // The refs follow the order of the doc elements, 3 before 0.
        assertEquals("d3 d0", refs(body));
        assertTrue(body.contains("<fragment>green table of &lt;b&gt;oak&lt;/b&gt;</fragment>"), body);
    }

    @Test
    void highlightMarksQueryWords() throws Exception
    {
        var r = TestServer.call("/search/highlight/db(dbsS)",
            "<highlight><query>sofa rooms</query><text>Two Rooms, one sofa</text><text>nothing</text></highlight>");
        // Each token is the original word from the text, found through the stemmed query, in text
        // order. A text with no match gives an empty text element.
        assertEquals(XML + "<highlight><text><token>Rooms</token><token>sofa</token></text><text></text></highlight>", r.body());
    }

    @Test
    void syntaxErrorIsRepairedUnlessRepairIsOff() throws Exception
    {
        // The dangling AND and parenthesis are repaired to red. The repaired query is reported,
        // and it finds what red finds.
        String body = search("", "red AND (").body();
        assertTrue(body.contains("<repaired>red</repaired>"), body);
        assertEquals("d0 d2", refs(body));
        // With repair="false", the same syntax error is answered 500 as an FtsParseException.
        var r = TestServer.call("/search/db(dbsS)", "<search repair=\"false\"><query>red AND (</query></search>");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().startsWith(XML + "<error type=\"FtsParseException\">"), r.body());
    }

    @Test
    void emptyQueryFindsNothingAndEmptyBodyIsNoQuery() throws Exception
    {
        // An empty query element finds nothing and lists no doc.
        String body = search("", "").body();
        assertTrue(body.contains("total=\"0\"") && !body.contains("<doc "), body);
        // A request with no body cannot be deserialized into a search and is answered 500.
        var r = TestServer.call("/search/db(dbsS)", null);
        assertEquals(500, r.statusCode());
        assertTrue(r.body().startsWith(XML + "<error type=\"FtsDeserializeException\">"), r.body());
    }
}
