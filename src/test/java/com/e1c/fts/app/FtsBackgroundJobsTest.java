/*
 * What the started server runs by itself, on the databases of the shared test server: the reindex
 * manager, the database and server merge managers, read-mode toggle, warm-up, monitoring, the log
 * files and their cleanup, and the free-space check.
 */
package com.e1c.fts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.base.Explicit;
import com.e1c.base.concurrent.ICancellationChecker;
import com.e1c.base.time.Duration;
import com.e1c.fts.TestServer;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.core.internal.IFtsDbReindexManager;
import com.e1c.fts.api.core.internal.IFtsDbWarmUp;
import com.e1c.fts.api.core.internal.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.core.internal.IFtsReadModeToggle;
import com.e1c.fts.api.core.internal.IFtsServerMonitoring;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.core.FtsIndexWarmUpConfig;
import com.e1c.fts.core.FtsServer;
import com.e1c.fts.core.internal.FtsDbMergeManager;
import com.e1c.fts.core.internal.FtsDbReindexManager;
import com.e1c.fts.core.internal.FtsDbWarmUp;
import com.e1c.fts.core.internal.FtsReadModeToggle;
import com.e1c.fts.core.internal.FtsServerMergeManager;
import com.e1c.fts.storage.FtsFreeSpaceChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/**
 * Each test uses its own database name because all of them share one running server. Times are
 * passed in as synthetic epoch milliseconds, so no test actually waits hours.
 */
public class FtsBackgroundJobsTest
{
    private static final long HOUR = 3600_000L;
    /**
     * A cancellation checker that never cancels, since its body does nothing.
     */
    private static final ICancellationChecker go = () -> {};

    /**
     * Reaches the running server through the app's deps supplier; the cast exposes FtsServer
     * methods such as getOrOpenDatabase.
     */
    private static FtsServer server() throws Exception
    {
        return (FtsServer) TestServer.app().ftsDeps.server.get();
    }

    /**
     * Expects 201 from registration, then puts one docset per count; db(name, 2) leaves two
     * segments, as the merge test later asserts.
     */
    private static IFtsDatabase db(String name, int docsets) throws Exception
    {
        assertEquals(201, TestServer.call("/admin/register/db(" + name + ")", null).statusCode());
        for (int i = 0; i < docsets; i++)
            put(name, "d" + i);
        return server().getOrOpenDatabase(name);
    }

    private static void put(String db, String ref) throws Exception
    {
        // One document for the books index, keyed by its ref attribute, with content text followed
        // by the ref.
        String ds = "<docset index=\"books\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/></schema>"
            + "<doc event=\"new\"><content>text " + ref + "</content><attr id=\"ref\">" + ref + "</attr></doc></docset>";
        assertEquals(200, TestServer.call("/index/put/db(" + db + ")/docset", ds).statusCode());
    }

    private static Path log(String folder, LocalDate day) throws Exception
    {
        // Log files are named by day as eight digits (year, month, day) plus .log, under a folder
        // relative to the test root.
        return TestServer.root().resolve(folder).resolve(day.format(DateTimeFormatter.BASIC_ISO_DATE) + ".log");
    }

    private static long at(int daysAhead, int hour)
    {
        // Epoch milliseconds at half past the given hour in local time; at(1, 2) is tomorrow at
        // 02:30.
        return LocalDate.now().plusDays(daysAhead).atTime(hour, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void reindexLeftIdleIsFinishedWithBackup() throws Exception
    {
        IFtsDatabase db = db("bgR", 1);
        assertEquals(200, TestServer.call("/index/reindex/db(bgR)/idx(books)/start", null).statusCode());
        put("bgR", "n1");
        FtsDbReindexManager reindex = (FtsDbReindexManager) db.findService(IFtsDbReindexManager.class);
        long now = System.currentTimeMillis();

        // finished only after 24 h without added documents, and checked at most once an hour
        assertTrue(reindex.tryFinishReindexing(now + 23 * HOUR).isEmpty());
        // After 25 hours the idle limit is passed, so books is returned as finished.
        assertEquals("books", reindex.tryFinishReindexing(now + 25 * HOUR).get(0));
        IFtsIndex index = db.getExistingIndex("books");
        assertFalse(index.getIndexer().reindexMode());
        // Finishing leaves exactly one entry in the index backup folder.
        assertEquals(1, TestServer.root().resolve("db/bgR/indices/books/backup").toFile().list().length);
        assertTrue(Files.readString(log("db/bgR/logs", LocalDate.now()))
            .contains("Reindexing finished (closed) automatically by idle timeout."));

        assertEquals(200, TestServer.call("/index/reindex/db(bgR)/idx(books)/start", null).statusCode());
        put("bgR", "n2");
        // Only half an hour after the check at 25 hours, so no check runs and nothing is finished
        // even though the idle limit has passed; at 26 hours the check runs again and finishes the
        // one index.
        assertTrue(reindex.tryFinishReindexing(now + 25 * HOUR + HOUR / 2).isEmpty());
        assertEquals(1, reindex.tryFinishReindexing(now + 26 * HOUR).knownSize());
        assertFalse(index.getIndexer().reindexMode());
    }

    @Test
    void mergeManagersToggleAndWarmUp() throws Exception
    {
        IFtsDatabase db = db("bgM", 2);
        IFtsIndex index = db.getExistingIndex("books");
        FtsDbMergeManager merge = (FtsDbMergeManager) db.findService(IFtsDbMergeManager.class);

        // an implicit merge waits for the preferred hours (1..5 in the bundled config)
        assertTrue(merge.isTimeToStartMerge(at(1, 2), Explicit.No));
        assertFalse(merge.isTimeToStartMerge(at(1, 12), Explicit.No));
        // An explicit request ignores the preferred hours.
        assertTrue(merge.isTimeToStartMerge(at(1, 12), Explicit.Yes));
        FtsServerMergeManager serverMerge = new FtsServerMergeManager(server());
        // A fresh server merge manager over the running server finds some database at 02:30 and
        // none at 12:30.
        assertNotNull(serverMerge.findPreferredDb(at(1, 2)));
        assertNull(serverMerge.findPreferredDb(at(1, 12)));

        assertEquals(2, ((IFtsIndexSegmentsInfo) index).getSegmentCount());
        assertTrue(merge.forceMerge(Explicit.Yes));
        // Polls up to 100 times 100 ms, ten seconds in all, for the background merge to end.
        for (int i = 0; i < 100 && merge.isForceMergeRunning(); i++)
            Thread.sleep(100);
        assertEquals(1, ((IFtsIndexSegmentsInfo) index).getSegmentCount());
        // After the merge the index is left in read mode, and a repeated explicit request returns
        // false.
        assertTrue(index.isReadMode());
        assertFalse(merge.forceMerge(Explicit.Yes));

        // indices updated within the idle time stay writable and are not warmed up
        put("bgM", "d9");
        assertFalse(index.isReadMode());
        assertEquals(0, ((IFtsReadModeToggle) db.findService(IFtsReadModeToggle.class)).tryToggleToReadMode(go));
        assertEquals(0, ((IFtsDbWarmUp) db.findService(IFtsDbWarmUp.class)).tryWarmUp(go));
        // With zero idle time the same index qualifies at once: one index is toggled and then one
        // is warmed up.
        assertEquals(1, new FtsReadModeToggle(db, Duration.ofMillis(0)).tryToggleToReadMode(go));
        assertTrue(index.isReadMode());
        FtsIndexWarmUpConfig warm = new FtsIndexWarmUpConfig();
        warm.idleTime = Duration.ofMillis(0);
        assertEquals(1, new FtsDbWarmUp(db, warm).tryWarmUp(go));
    }

    @Test
    void monitoringAndLogFiles() throws Exception
    {
        db("bgL", 1);
        ((IFtsServerMonitoring) server().findService(IFtsServerMonitoring.class)).logParams();
        LocalDate today = LocalDate.now();
        assertTrue(Files.readString(log("logs", today)).contains("Used memory: "));

        // files 7 to 104 days old are removed, from the common and the database log folders
        Path[] old = { log("logs", today.minusDays(30)), log("db/bgL/logs", today.minusDays(8)) };
        Path older = log("logs", today.minusDays(200));
        for (Path p : new Path[] { old[0], old[1], older })
            Files.writeString(p, "x");
        // At least two, as files from other tests may also fall in the range; the 200-day file is
        // outside it and today's database log is too new, so both remain.
        assertTrue(IFtsLogManager.Instance.get().removeOldLogFiles() >= 2);
        assertFalse(Files.exists(old[0]) || Files.exists(old[1]));
        assertTrue(Files.exists(older) && Files.exists(log("db/bgL/logs", today)));
    }

    @Test
    void freeSpaceLimits() throws Exception
    {
        String root = TestServer.root().toString();
        FtsFreeSpaceChecker strict = new FtsFreeSpaceChecker(root, 100, 0);
        // The fast check passes before any full check has run, but fails once a full check with
        // the same settings has failed.
        strict.checkFreeSpaceFast();
        assertThrows(FtsFreeSpaceNotEnoughException.class, strict::checkFreeSpace);
        assertThrows(FtsFreeSpaceNotEnoughException.class, strict::checkFreeSpaceFast);
        // Changing either of the last two arguments from the failing setup lets the full check
        // pass.
        new FtsFreeSpaceChecker(root, 100, 1).checkFreeSpace();
        new FtsFreeSpaceChecker(root, 1, 0).checkFreeSpace();
    }
}
