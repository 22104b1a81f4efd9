/*
 * Events an index reports to its database.
 */
package com.e1c.fts.api.core.internal;

public interface IFtsIndexEvents
{
    void onIndexBlocked(String indexName, Throwable cause);

    void onReindexFinished(String indexName);
}
