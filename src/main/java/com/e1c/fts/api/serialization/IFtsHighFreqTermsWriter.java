/*
 * Writes the most frequent terms of a field.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.model.FtsHighFreqTerms;

import java.io.OutputStream;

public interface IFtsHighFreqTermsWriter
{
    void writeHighFreqTerms(OutputStream os, FtsHighFreqTerms terms);
}
