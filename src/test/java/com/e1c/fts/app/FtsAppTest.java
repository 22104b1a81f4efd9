/*
 * Smoke tests of the shared test server: the ping route answers 200, and an unknown route answers
 * 404 with a body naming FtsUriPathNotFoundException.
 */
package com.e1c.fts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.fts.TestServer;

import org.junit.jupiter.api.Test;

class FtsAppTest
{
    @Test
    void startedServerAnswersPing() throws Exception
    {
        assertEquals(200, TestServer.call("/info/ping", null).statusCode());
    }

    @Test
    void unknownRouteIsNotFound() throws Exception
    {
        var res = TestServer.call("/info/no-such-request", null);
        assertEquals(404, res.statusCode());
        assertEquals(true, res.body().contains("FtsUriPathNotFoundException"));
    }
}
