/*
 * Writes the parameters of a database (its info file and the db-params answer).
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.core.FtsDbParams;

import java.io.OutputStream;

public interface IFtsDbParamsWriter
{
    void writeDbParams(OutputStream os, FtsDbParams params);
}
