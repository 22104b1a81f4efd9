/*
 * Writes a dictionary of short-long name pairs, or only its header.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;

import java.io.OutputStream;

public interface IFtsShortLongNamesDictWriter
{
    void writeShortLongNamesDict(OutputStream os, FtsShortLongNamesDict dict);

    void writeShortLongNamesHeader(OutputStream os, FtsShortLongNamesHeader header);
}
