/*
 * Waits that closing rests on: the maintenance timer task of the started server, and waiting for
 * index processing with no time left.
 */
package com.e1c.fts.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.e1c.fts.TestServer;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.internal.IFtsIndexProcessingInfo;

import java.time.Duration;

import org.junit.jupiter.api.Test;

public class FtsCloseWaitsTest
{
    private static final Duration LIMIT = Duration.ofSeconds(5);

    @Test
    void timerPassOnAClosedServerAndALateRunEnd() throws Exception
    {
        FtsServer server = (FtsServer) ((FtsFacadeApi) TestServer.app().getFacade()).deps.server.get();
        server.closed = true;
        // the pass stops the timer without waiting for itself
        assertTimeoutPreemptively(LIMIT, server.timerTask::run);
        // a run that comes after the cancel leaves nothing to wait for
        server.timerTask.run();
        assertTimeoutPreemptively(LIMIT, server.timerTask::waitForCompleted);
    }

    @Test
    void noTimeLeftWhileAnIndexIsBusy() throws Exception
    {
        FtsIndexProcessing processing = new FtsIndexProcessing("db");
        processing.beginProcessing(new IFtsIndexProcessingInfo()
        {
            public IFtsIndex getIndex() { return null; }
            public String getIndexName() { return "books"; }
        }, name -> {});
        assertFalse(assertTimeoutPreemptively(LIMIT, () -> processing.waitForCompletionProcessing(0)));
        assertFalse(processing.waitForCompletionProcessing(-1));
    }
}
