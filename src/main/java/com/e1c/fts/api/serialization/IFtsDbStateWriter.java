/*
 * Writes the state of a database.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.model.FtsDbState;

import java.io.OutputStream;

public interface IFtsDbStateWriter
{
    void writeDbState(OutputStream os, FtsDbState state, NumBytesFormat bytesFormat);
}
