/*
 * Stores the versioned short/long names dictionary of a database.
 */
package com.e1c.fts.api.changes;

public interface IFtsShortLongNamesRepository
{
    void saveShortLongNames(FtsShortLongNamesDict dictionary);

    int addShortLongNames(FtsShortLongNamesDict addition);

    FtsShortLongNamesDict readShortLongNames();

    FtsShortLongNamesHeader getShortLongNamesHeader();
}
