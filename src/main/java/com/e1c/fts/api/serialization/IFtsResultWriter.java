/*
 * Writes search or fragments results, reading the found documents from their stream.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.model.FtsResults;

import java.io.OutputStream;

public interface IFtsResultWriter
{
    void writeResults(OutputStream os, FtsResults results);
}
