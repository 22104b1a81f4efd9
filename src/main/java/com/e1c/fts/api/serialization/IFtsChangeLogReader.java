/*
 * Reads change-log events to write into the log.
 */
package com.e1c.fts.api.serialization;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.fts.api.changes.FtsLogEvent;

import java.io.InputStream;

public interface IFtsChangeLogReader
{
    CloseableEnumeration<FtsLogEvent> readLogEvents(InputStream is);
}
