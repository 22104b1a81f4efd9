/*
 * Dictionary of short and long names kept by one database.
 */
package com.e1c.fts.api.facade;

import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;
import com.e1c.fts.api.core.IFtsDbName;

public interface IFtsShortLongNamesFacade extends IFtsDbName
{
    void saveShortLongNames(FtsShortLongNamesDict dictionary);

    /** The new version, or -1 when the addition's version does not match. */
    int addShortLongNames(FtsShortLongNamesDict addition);

    FtsShortLongNamesDict readShortLongNames();

    FtsShortLongNamesHeader getShortLongNamesHeader();
}
