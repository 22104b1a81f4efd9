/*
 * Remote cache job through the started server: /cache/... routes of FtsCacheHttpHandler.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.XML;
import static com.e1c.fts.TestServer.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test works on its own database, registered once for the class, so the tests do not depend
 * on their order.
 */
public class FtsCacheJobsTest
{

    @BeforeAll
    static void register() throws Exception
    {
        for (String db : new String[] { "cacheA", "cacheB", "cacheC" })
            assertEquals(201, TestServer.call("/admin/register/db(" + db + ")", null).statusCode());
    }

    /**
     * Builds /cache/<verb>/db(<db>) and posts the body, which may be null for verbs without input.
     */
    private static HttpResponse<String> cache(String verb, String db, String body) throws Exception
    {
        return TestServer.call("/cache/" + verb + "/db(" + db + ")", body);
    }

    @Test
    void setReadCasRemoveList() throws Exception
    {
        // set-value answers 204 with no body for a new key, and 200 with the previous entry when
        // it replaces a value.
        check(204, "", cache("set-value", "cacheA", "<entry key=\"a\">1</entry>"));
        check(200, XML + "<entry key=\"a\">1</entry>", cache("set-value", "cacheA", "<entry key=\"a\">2</entry>"));
        check(200, "", cache("set-values", "cacheA", "<entries><entry key=\"b\">x</entry><entry key=\"c\">y</entry></entries>"));
        check(200, XML + "<entry key=\"a\">2</entry>", cache("get-value", "cacheA", "<key>a</key>"));
        // get-values answers only the keys that are present; "none" is left out instead of being
        // returned empty.
        check(200, XML + "<entries><entry key=\"b\">x</entry></entries>",
            cache("get-values", "cacheA", "<keys><key>b</key><key>none</key></keys>"));
        // The compare-and-set succeeds (201) because the current value 2 equals the expected one,
        // setting 3; the repeat with expected 2 is stale and fails with 204, leaving 3.
        check(201, "", cache("cas-value", "cacheA", "<cas key=\"a\"><expected>2</expected><new>3</new></cas>"));
        check(204, "", cache("cas-value", "cacheA", "<cas key=\"a\"><expected>2</expected><new>4</new></cas>"));
        // Key d has no expected value, so it must be absent, which it is; both items match, so the
        // list answers 201.
        check(201, "", cache("cas-values", "cacheA",
            "<cas-list><cas key=\"b\"><expected>x</expected><new>x2</new></cas><cas key=\"d\"><new>d</new></cas></cas-list>"));
        check(200, XML + "<entries><entry key=\"a\">3</entry><entry key=\"b\">x2</entry><entry key=\"c\">y</entry>"
            + "<entry key=\"d\">d</entry></entries>", cache("get-all-values", "cacheA", null));
        // remove-values answers, as plain text, the number of keys actually removed: a and d, but
        // not the absent "none", giving 2.
        check(200, "2", cache("remove-values", "cacheA", "<keys><key>a</key><key>d</key><key>none</key></keys>"));
        check(200, XML + "<keys><key>b</key><key>c</key></keys>", cache("get-all-keys", "cacheA", null));
    }

    @Test
    void compareAndSetRules() throws Exception
    {
        cache("set-values", "cacheB", "<entries><entry key=\"k\">v</entry><entry key=\"m\">w</entry></entries>");
        // no expected value means "absent": fails on a present key, a stale list changes nothing
        check(204, "", cache("cas-value", "cacheB", "<cas key=\"k\"><new>z</new></cas>"));
        check(204, "", cache("cas-values", "cacheB",
            "<cas-list><cas key=\"k\"><expected>v</expected><new>v2</new></cas><cas key=\"m\"><expected>old</expected><new>w2</new></cas></cas-list>"));
        // no new value removes the key; a nil entry removes it and answers the previous value
        check(201, "", cache("cas-value", "cacheB", "<cas key=\"k\"><expected>v</expected></cas>"));
        // Key k was removed by the compare-and-set without a new value, so get-value answers 204.
        check(204, "", cache("get-value", "cacheB", "<key>k</key>"));
        check(200, XML + "<entry key=\"m\">w</entry>", cache("set-value", "cacheB", "<entry key=\"m\" nil=\"true\"/>"));
        // With both keys removed the cache answers an empty entries element, not 204.
        check(200, XML + "<entries></entries>", cache("get-all-values", "cacheB", null));
    }

    @Test
    void cachePerDatabaseAndLargeAnswer() throws Exception
    {
        // The value has 1,100,000 characters, so the answer to the next request is well over a
        // megabyte.
        cache("set-value", "cacheC", "<entry key=\"big\">" + "x".repeat(1100000) + "</entry>");
        HttpResponse<String> r = cache("get-all-values", "cacheC", null);
        assertEquals(200, r.statusCode());
        // The markup around the value is 44 characters: <entries> (9) + <entry key="big"> (17) +
        // </entry> (8) + </entries> (10).
        assertEquals(XML.length() + 1100000 + 44, r.body().length());
        // src(cacheC) selects the same database as db(cacheC).
        check(200, XML + "<keys><key>big</key></keys>", TestServer.call("/cache/get-all-keys/src(cacheC)", null));
        // Caches are separate per database: the key set in cacheC does not appear in cacheA, and
        // an unknown database answers 404.
        assertTrue(cache("get-all-keys", "cacheA", null).body().indexOf("big") < 0);
        assertEquals(404, cache("get-all-keys", "cacheNone", null).statusCode());
    }
}
