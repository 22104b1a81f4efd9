/*
 * Writers of everything the server answers and keeps in files.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.model.FtsErrorInfo;

import java.io.OutputStream;

/**
 * Hands out one writer per kind of output the server answers with or stores. Each writer puts one
 * model object onto an output stream. The nested interfaces cover highlight tokens, committed
 * indexing points and error infos.
 */
public interface IFtsWriters
{
    IFtsResultWriter getResultWriter();

    ITextHighlightWriter getTextHighlightWriter();

    IFtsDbParamsWriter getDbParamsWriter();

    IFtsDbStateWriter getDbStateWriter();

    IFtsHighFreqTermsWriter getHighFreqTermsWriter();

    IFtsDocSchemaWriter getDocSchemaWriter();

    IFtsSynonymsWriter getSynonymsWriter();

    IFtsChangeLogWriter getChangeLogWriter();

    IFtsShortLongNamesDictWriter getShortLongNamesDictWriter();

    IIndexingStateWriter getIndexingStateWriter();

    IFtsRemoteCacheWriter getRemoteCacheWriter();

    IErrorInfoWriter getErrorInfoWriter();

    /** For each text piece, the marked pieces of it. */
    interface ITextHighlightWriter
    {
        /**
         * tokens[i] holds the pieces of the i-th text, in the shape returned by
         * IFtsTextHighlighter.highlightPieces.
         */
        void writeFoundTokens(OutputStream os, String[][] tokens);
    }

    interface IIndexingStateWriter
    {
        void writeCommittedPoints(OutputStream os, FtsCommittedPoint[] points);
    }

    interface IErrorInfoWriter
    {
        /**
         * The info carries the exception type, message, details and the database and index
         * concerned, any of which may be null.
         */
        void writeErrorInfo(OutputStream os, FtsErrorInfo info);
    }
}
