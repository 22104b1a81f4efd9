/*
 * Readers of everything the server receives in request bodies and keeps in files.
 */
package com.e1c.fts.api.serialization;

import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.TextHighlightRequest;

import java.io.InputStream;

/**
 * Hands out one reader per kind of input: request bodies and stored files. Each nested or separate
 * reader turns an input stream into one model object, such as a docset, a removal request, a query
 * or database parameters.
 */
public interface IFtsReaders
{
    IDocsetReader getDocsetReader();

    IDocsRemoveReader getDocsRemoveReader();

    ISearchQueryReader getSearchQueryReader();

    IFragmentsQueryReader getFragmentsQueryReader();

    ITextHighlightReader getTextHighlightReader();

    IDbParamsReader getDbParamsReader();

    /**
     * This reader needs the schema version from its caller, as readSchema takes it as an argument.
     */
    IFtsDocSchemaReader getDocSchemaReader();

    IFtsSynonymsReader getSynonymsReader();

    IFtsDictionariesReader getDictionariesReader();

    IFtsChangeLogReader getChangeLogReader();

    IFtsShortLongNamesDictReader getShortLongNamesDictReader();

    IFtsRemoteCacheReader getRemoteCacheReader();

    /** The docset keeps the stream and reads its documents lazily; closing it closes the stream. */
    interface IDocsetReader
    {
        /**
         * The stream must stay open until the docset is closed, since documents are read on
         * demand. Closing the docset is what releases the stream.
         */
        FtsDocset createDocset(InputStream is);
    }

    interface IDocsRemoveReader
    {
        /**
         * The result names whole indices to drop and query-index pairs whose matching documents
         * are removed.
         */
        FtsDocsRemove readRemove(InputStream is);
    }

    interface ISearchQueryReader
    {
        FtsSearchQuery readSearchQuery(InputStream is);
    }

    interface IFragmentsQueryReader
    {
        /**
         * The query carries the numbers of documents already found, as reader position and
         * document number pairs.
         */
        FtsFragmentsQuery readFragmentsQuery(InputStream is);
    }

    interface ITextHighlightReader
    {
        TextHighlightRequest readTextHighlightRequest(InputStream is);
    }

    interface IDbParamsReader
    {
        FtsDbParams readDbParams(InputStream is);
    }
}
