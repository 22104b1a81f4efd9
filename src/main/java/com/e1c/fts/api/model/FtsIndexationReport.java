/*
 * Counts of one docset indexation: documents indexed (new, updated, deleted), skipped, failed and
 * with bad attributes, commits, the first document of a failed batch and the time span.
 */
package com.e1c.fts.api.model;

import com.e1c.base.time.IDateTime;
import com.e1c.core.time.DateTime;

/**
 * Counters filled while one docset is indexed. start creates the report with its id and start
 * time, and finish stamps the finish time. toString shows the elapsed time only once a finish time
 * exists, and names the first document of a failed batch only when one was recorded.
 */
public class FtsIndexationReport
{
    public String docsetId;
    public IDateTime startTime;
    public IDateTime finishTime;
    public int indexedCount;
    public int newCount;
    public int updatedCount;
    public int deletedCount;
    public int skippedCount;
    public int failedCount;
    public int badCount;
    public int commitCount;
    public String firstDocument;

    public static FtsIndexationReport start(String docsetId, IDateTime startTime)
    {
        FtsIndexationReport report = new FtsIndexationReport();
        report.docsetId = docsetId;
        report.startTime = startTime;
        return report;
    }

    public void finish()
    {
        // Only the first call sets the time; later calls keep it, so the span runs to the first
        // finish.
        if (finishTime == null)
            finishTime = DateTime.now();
    }

    @Override
    public String toString()
    {
        return "docset: " + docsetId + ", indexed: " + indexedCount + " (new: " + newCount + ", updated: "
            + updatedCount + ", deleted: " + deletedCount + "), skipped: " + skippedCount + ", failed: "
            + failedCount + ", bad: " + badCount + ", commits: " + commitCount
            + (firstDocument != null ? ", first document of failed batch: " + firstDocument : "")
            + (finishTime != null ? ", time ms: " + (finishTime.toEpochMilli() - startTime.toEpochMilli()) : "");
    }
}
