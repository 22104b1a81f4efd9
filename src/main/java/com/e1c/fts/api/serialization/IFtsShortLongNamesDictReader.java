/*
 * Reads a dictionary of short-long name pairs, or only its header.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;

import java.io.InputStream;

public interface IFtsShortLongNamesDictReader
{
    FtsShortLongNamesDict readShortLongNamesDict(InputStream is);

    FtsShortLongNamesHeader readShortLongNamesHeader(InputStream is);
}
