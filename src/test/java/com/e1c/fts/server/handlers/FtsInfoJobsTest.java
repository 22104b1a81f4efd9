/*
 * Info job through the started server: /info/... routes of FtsInfoHttpHandler.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.XML;
import static com.e1c.fts.TestServer.body;
import static com.e1c.fts.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;

import org.junit.jupiter.api.Test;

/**
 * is-registered and is-index-exists answer 201 for yes and 200 for no, rather than failing. Every
 * test here works on the database dbsI.
 */
public class FtsInfoJobsTest
{

    /**
     * Each document gets title t and a ref made of the index name plus its position, such as zzz0
     * and zzz1, so refs stay unique across indices.
     */
    static void put(String index, String... contents) throws Exception
    {
        StringBuilder sb = new StringBuilder("<docset index=\"" + index + "\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/></schema>");
        for (int i = 0; i < contents.length; i++)
            sb.append("<doc event=\"new\"><title>t</title><content>" + contents[i] + "</content><attr id=\"ref\">" + index + i + "</attr></doc>");
        assertEquals(200, TestServer.call("/index/put/db(dbsI)/docset", sb + "</docset>").statusCode());
    }

    @Test
    void infoAnswersFromState() throws Exception
    {
        assertEquals(200, status("/info/ping"));
        // Before registration, is-registered answers 200, meaning no.
        assertEquals(200, status("/info/is-registered/db(dbsI)"));
        assertEquals(201, status("/admin/register/db(dbsI)/loc(en)"));
        assertEquals(201, status("/info/is-registered/db(dbsI)"));
        // The locale comes from loc(en), and the remaining values are what the server writes when
        // nothing else is given.
        assertEquals(XML + "<db-params name=\"dbsI\" locale=\"en\" strict=\"true\" estimatedSize=\"-1\""
            + " dynamicSynonyms=\"UseCommonWithCustom\" staticSynonyms=\"UseOnlyCustom\"></db-params>", body("/info/db-params/db(dbsI)"));
        // Index zzz does not exist yet, so the answer is 200.
        assertEquals(200, status("/info/is-index-exists/db(dbsI)/idx(zzz)"));

        put("aaa", "red sofa");
        put("zzz", "red chair", "red lamp");
        assertEquals(201, status("/info/is-index-exists/db(dbsI)/idx(zzz)"));
        // An unknown database is answered 200 here, not 404 as in the other info verbs.
        assertEquals(200, status("/info/is-index-exists/db(dbsNone)/idx(zzz)"));

        // totals are summed, and the larger index comes first
        String state = body("/info/db-state/db(dbsI)");
        assertTrue(state.contains("docs=\"3\""), state);
        // zzz, with 2 documents, must be listed before aaa, which has 1.
        assertTrue(state.indexOf("<index name=\"zzz\" docs=\"2\"") < state.indexOf("<index name=\"aaa\" docs=\"1\""), state);
        assertTrue(state.contains("<db-params name=\"dbsI\" locale=\"en\""), state);

        // terms(1) keeps one term, and the default field is content. red appears once in each of
        // the 3 documents, so both docs and count are 3.
        assertEquals(XML + "<high-freq-terms db=\"dbsI\" field=\"content\"><term docs=\"3\" count=\"3\">red</term></high-freq-terms>",
            body("/info/high-freq-terms/db(dbsI)/terms(1)"));
        // indices(aaa) limits the terms to aaa. Adding invert takes every other index instead.
        String one = body("/info/high-freq-terms/db(dbsI)/indices(aaa)");
        assertTrue(one.contains(">sofa<") && !one.contains(">lamp<"), one);
        String others = body("/info/high-freq-terms/db(dbsI)/indices(aaa)/invert");
        assertTrue(others.contains(">lamp<") && !others.contains(">sofa<"), others);
        // Every document has title t, so on the title field t has docs 3 and count 3.
        assertEquals(XML + "<high-freq-terms db=\"dbsI\" field=\"title\"><term docs=\"3\" count=\"3\">t</term></high-freq-terms>",
            body("/info/high-freq-terms/db(dbsI)/field(title)"));
    }

    @Test
    void unknownDatabaseIsNotFound() throws Exception
    {
        // Each of these three verbs must answer 404 with an FtsDbNotFoundException naming the
        // database.
        for (String verb : new String[] { "db-params", "db-state", "high-freq-terms" })
        {
            var r = TestServer.call("/info/" + verb + "/db(dbsNone)", null);
            assertEquals(404, r.statusCode());
            assertTrue(r.body().startsWith(XML + "<error type=\"FtsDbNotFoundException\" db=\"dbsNone\">"), r.body());
        }
    }
}
