/*
 * Change-log and short-long-names jobs through the started server: /change-log/... routes of
 * FtsChangeLogHttpHandler and /change-log/short-long-names/... of FtsShortLongNamesHandler.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.XML;
import static com.e1c.fts.TestServer.call;
import static com.e1c.fts.TestServer.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Databases are registered once for the class, and each test uses its own, so the records and
 * names of one test do not reach another.
 */
public class FtsChangeLogJobsTest
{
    /**
     * A from-time at the start of year 2000, earlier than any record the tests write.
     */
    private static final String ALL = "/from(20000101T000000.000)";
    private static final long HOUR = 3600_000L;

    @BeforeAll
    static void register() throws Exception
    {
        for (String db : new String[] { "clogA", "clogB", "clogC" })
            assertEquals(201, TestServer.call("/admin/register/db(" + db + ")", null).statusCode());
    }

    /**
     * Formats epoch milliseconds in UTC in the time format the routes use; for example 0 becomes
     * 19700101T000000.000.
     */
    private static String time(long millis)
    {
        return DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS").withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochMilli(millis));
    }

    /**
     * Returns the text after the first occurrence of from up to the next occurrence of to; from
     * must occur in text.
     */
    private static String between(String text, String from, String to)
    {
        int i = text.indexOf(from) + from.length();
        return text.substring(i, text.indexOf(to, i));
    }

    @Test
    void writeCountReadAndCollectStatistics() throws Exception
    {
        // write answers 204; an event without a type is read back as type Common, and the tab
        // inside "doc\tb" is kept.
        check(204, "", call("/change-log/write/db(clogA)",
            "<log><event type=\"Update\">doc a</event><event type=\"Remove\">doc\tb</event><event>note</event></log>"));
        // count-records answers the number as plain text.
        check(200, "3", call("/change-log/count-records/db(clogA)" + ALL, null));
        // has-records answers 200 with an empty body when records exist from the given time, and
        // 204 when none do, as for the year-2100 start.
        check(200, "", call("/change-log/has-records/db(clogA)" + ALL, null));
        check(204, "", call("/change-log/has-records/db(clogA)/from(21000101T000000.000)", null));

        String all = call("/change-log/read/db(clogA)", null).body();
        assertTrue(all.matches(".*<record time=\"\\d{8}T\\d{6}\\.\\d{3}\" type=\"Update\">doc a</record>"
            + "<record time=\"[^\"]+\" type=\"Remove\">doc\tb</record><record time=\"[^\"]+\" type=\"Common\">note</record></log>"),
            all);
        // The marker first occurs between the first and second records, so this takes the time of
        // the second record.
        String second = between(all, "</record><record time=\"", "\"");
        // The from-time is inclusive and max(1) keeps one record, so only the Remove record at
        // exactly that time is returned.
        check(200, XML + "<log><record time=\"" + second + "\" type=\"Remove\">doc\tb</record></log>",
            call("/change-log/read/db(clogA)/from(" + second + ")/to(21000101T000000.000)/max(1)", null));

        // The type pattern "d.c" travels as URL-safe Base64 without padding inside type(...).
        String regex = Base64.getUrlEncoder().withoutPadding().encodeToString("d.c".getBytes());
        String stat = call("/change-log/collect-statistics/db(clogA)" + ALL + "/to(21000101T000000.000)/type(" + regex + ")",
            null).body();
        assertTrue(stat.startsWith(XML + "<log-counts total=\"3\" from=\"20000101T000000.000\" to=\"21000101T000000.000\">"), stat);
        // Records are grouped by the text the pattern matches in them: "doc a" and "doc\tb" both
        // give "doc" (count 2), and "note", with no match, falls into the group with the empty
        // name.
        assertTrue(stat.contains("<type name=\"doc\" count=\"2\"></type>") && stat.contains("<type name=\"\" count=\"1\"></type>"), stat);

        String size = call("/change-log/total-size/db(clogA)", null).body();
        // The total must equal the size of the single file (the \1 back-reference), and from is
        // whole hours, with minutes and seconds 0000.
        assertTrue(size.matches(".*<log-size total=\"(\\d+)\" from=\"\\d{8}T\\d{2}0000.000\" to=\"[^\"]+\"><file time=\"[^\"]+\" size=\"\\1\">.*"), size);
    }

    @Test
    void removeOutOfUseLogsKeepsThePeriodBeforeTheCommittedPoint() throws Exception
    {
        // Writing first makes the change-logs folder, into which the extra files are placed.
        check(204, "", call("/change-log/write/db(clogB)", "<log><event>x</event></log>"));
        long now = System.currentTimeMillis();
        Path folder = TestServer.root().resolve("db/clogB/change-logs");
        for (int h : new int[] { 2, 5 })
        {
            // The file stem is the first 11 characters of the time (date, 'T', hour) with 'T'
            // replaced by '-', one pair of .log and .idx files per hour.
            String stem = time(now - h * HOUR).substring(0, 11).replace('T', '-');
            Files.writeString(folder.resolve(stem + ".log"), "");
            Files.write(folder.resolve(stem + ".idx"), new byte[16]);
        }
        // With the two added hours in place the count is 3; after both removals it is 1, so the
        // added hours are gone and the current hour's record stays.
        check(200, "3", call("/change-log/count-records/db(clogB)/from(19700101T000000.000)", null));
        // The commit point three hours ago lies between the added hours, five and two hours ago.
        check(200, "", call("/indexing/state/commit-point/db(clogB)/point(" + time(now - 3 * HOUR) + ")", null));
        check(200, "2", call("/change-log/remove-out-of-use-logs/db(clogB)", null));
        check(200, "", call("/indexing/state/commit-point/db(clogB)/point(" + time(now) + ")", null));
        check(200, "2", call("/change-log/remove-out-of-use-logs/db(clogB)", null));
        check(200, "1", call("/change-log/count-records/db(clogB)/from(19700101T000000.000)", null));

        String next = call("/change-log/next-time-to-remove-logs/db(clogB)", null).body();
        // Logs can next be removed at the start of the next whole hour: with now at 2.5 hours, now
        // / HOUR + 1 is 3, giving 3 hours; a run that crosses an hour boundary between the two
        // readings would see a different value.
        assertEquals(time((now / HOUR + 1) * HOUR), next);
        String current = call("/change-log/current-time", null).body();
        // The server's current time must be no earlier than the time taken in the test and earlier
        // than the next removal time.
        assertTrue(current.compareTo(time(now)) >= 0 && current.compareTo(next) < 0, current);
    }

    @Test
    void missingFromAndUnknownVerbsAreRejected() throws Exception
    {
        // count-records and has-records need a from(...) segment; without one they answer 400.
        assertEquals(400, call("/change-log/count-records/db(clogC)", null).statusCode());
        assertEquals(400, call("/change-log/has-records/db(clogC)", null).statusCode());
        // Unknown verbs answer 404, both in the change-log routes and under short-long-names.
        assertEquals(404, call("/change-log/bogus/db(clogC)", null).statusCode());
        assertEquals(404, call("/change-log/short-long-names/bogus/db(clogC)", null).statusCode());
    }

    @Test
    void shortLongNamesSaveAddAndRead() throws Exception
    {
        String path = "/change-log/short-long-names/";
        // A database with no names yet answers an empty header with version 0.
        check(200, XML + "<short-long-names version=\"0\" descr=\"\"></short-long-names>", call(path + "header/db(clogC)", null));
        // add is accepted only when its version equals the current one: version 0 gives new
        // version 1, the stale 0 after that answers -1, and version 1 gives 2, with the pairs
        // adding up.
        check(200, "1", call(path + "add/db(clogC)", "<short-long-names version=\"0\" descr=\"one\"><pair short=\"a\" long=\"Alpha\"/></short-long-names>"));
        check(200, "-1", call(path + "add/db(clogC)", "<short-long-names version=\"0\" descr=\"stale\"><pair short=\"x\" long=\"X\"/></short-long-names>"));
        check(200, "2", call(path + "add/db(clogC)", "<short-long-names version=\"1\" descr=\"two\"><pair short=\"b\" long=\"Beta\"/></short-long-names>"));
        check(200, XML + "<short-long-names version=\"2\" descr=\"two\"><pair short=\"a\" long=\"Alpha\"></pair>"
            + "<pair short=\"b\" long=\"Beta\"></pair></short-long-names>", call(path + "read/db(clogC)", null));
        // save replaces all pairs and sets the version to the given 7, which it answers, instead
        // of checking and incrementing it.
        check(200, "7", call(path + "save/db(clogC)", "<short-long-names version=\"7\" descr=\"saved\"><pair short=\"c\" long=\"Gamma\"/></short-long-names>"));
        // header answers the version and description without the pairs.
        check(200, XML + "<short-long-names version=\"7\" descr=\"saved\"></short-long-names>", call(path + "header/db(clogC)", null));
        check(200, XML + "<short-long-names version=\"7\" descr=\"saved\"><pair short=\"c\" long=\"Gamma\"></pair></short-long-names>",
            call(path + "read/db(clogC)", null));
    }
}
