/*
 * Serves full-text search over HTTP: the first path verb picks plain search, fragment lookup or
 * text highlighting, and any other verb passes the request to the next handler. Search and
 * fragment queries are built from URI functions and query parameters, and the request body is
 * parsed as a query only when the URL lacks the needed parts; URL values then override body
 * values. The database narrows the requested indices, the searcher produces closeable results, and
 * writeResults streams them as XML. Highlighting reads a request body, asks the database's
 * highlighter for token arrays and writes them back as XML.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IHttpHandler;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.LoggedException;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.search.IFtsTextHighlighter;
import com.e1c.fts.api.search.TextHighlightRequest;
import com.e1c.fts.api.serialization.IFtsResultWriter;
import com.e1c.fts.server.FtsHttpDependencies;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Enumeration;

public class FtsSearchHttpHandler extends FtsRootHttpHandler
{
    public FtsSearchHttpHandler(FtsHttpDependencies deps) { super(deps); }

    @Override
    public IHttpHandler.Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception
    {
        // An empty first verb selects plain search.
        switch (request.verb(0))
        {
        case "":
            search(request, response);
            break;
        case "fragments":
            fragments(request, response);
            break;
        case "highlight":
            highlight(request, response);
            break;
        default:
            return IHttpHandler.Result.FindNextHandler;
        }
        // Handled is returned only after a branch completed without throwing.
        return IHttpHandler.Result.Handled;
    }    

    
    protected void fragments(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception
    {
        String dbName = FtsParams.dbName(request);
        IFtsDatabase db = getOrOpenDb(dbName);
        IFtsSearcher searcher = db.getSearcher();
        FtsFragmentsQuery frags = getFtsFragmentsQuery(request);
        MimeType view = FtsParams.view(request);
        IReadList<IFtsIndex> indices = db.selectAvailableIndices(frags.indices);
        // Try-with-resources closes the results once they are written, even when writing throws.
        try(FtsResults results = searcher.findFragments(frags, indices))
        {
            writeResults(results, dbName, view, response);
        }
    }

    
    /**
     * The body is parsed into text pieces before the highlighter runs, so a malformed body fails
     * before any output is produced.
     */
    protected void highlight(IBaseHttpRequest request, IBaseHttpResponse response)
    {
        String dbName = FtsParams.dbName(request);
        IFtsDatabase db = getOrOpenDb(dbName);
        TextHighlightRequest textPieces = deps.ftsReaders.get()
            .getTextHighlightReader().readTextHighlightRequest(request.getInputStream());
        IFtsTextHighlighter highlighter = db.getUserServices()
            .getTextHighlighter();
        String[][] tokens = highlighter.highlightPieces(textPieces);
        response.setContentType(MimeType.Text_Xml);
        response.writeAllBytes(out ->
        {
            deps.ftsWriters.get().getTextHighlightWriter()
                .writeFoundTokens(out, tokens);
            // Status 200 is set inside the callback, after the tokens have been written to out.
            response.setStatus(200);
        });
    }


    protected void search(IBaseHttpRequest req, IBaseHttpResponse res) throws Exception
    {
        String dbName = FtsParams.dbName(req);
        IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
        IFtsSearcher searcher = db.getSearcher();
        FtsSearchQuery query = getSearchQuery(req);
        MimeType view = FtsParams.view(req);
        IReadList<IFtsIndex> indices = db.selectAvailableIndices(query.indices);
        // Indices that selectAvailableIndices filters out are not searched, even when the query
        // names them.
        try(FtsResults results = searcher.search(query, indices))
        {
            writeResults(results, dbName, view, res);
        }
    }
    
    
    /**
     * Sets the content type and status 200 before any body is written; only XML gets a body. HTML
     * throws, and other views get no body at all.
     */
    protected void writeResults(FtsResults results, String dbName, MimeType view, IBaseHttpResponse res)
    {
        IFtsResultWriter resultWriter = deps.ftsWriters.get().getResultWriter();
        try
        {
            res.setContentType(view);
            res.setStatus(200);
            if (view == MimeType.Text_Xml)
                resultWriter.writeResults(res.getOutputStream(), results); // write FtsResult
            else if (view == MimeType.Text_Html)
                throw new UnsupportedOperationException();
        }
        catch (Exception error)
        {
            // The cause is unwrapped, logged unless it already carries the logged mark, then
            // marked and rethrown unchecked so outer layers do not log it again.
            Throwable ex = UncheckedError.unwrapError(error);
            if (!LoggedException.has(ex))
                getLogger(dbName).error(ex);
            throw UncheckedError.wrapError(LoggedException.set(ex));
        }
    }


    /**
     * Body values are kept unless the URL supplies its own: skip and take when non-negative, attrs
     * when present, indices when non-null, scope when non-empty. For example, URL take -1 and body
     * take 50 keeps 50; if both are negative, setDefaultParams gives 200.
     */
    protected FtsSearchQuery getSearchQuery(FtsSearchQuery urlQuery, InputStream inputStream)
    {
        InputStream buffered = new BufferedInputStream(inputStream);
        FtsSearchQuery query = deps.ftsReaders.get().getSearchQueryReader().readSearchQuery(buffered);
        if (urlQuery.skip >= 0)
            query.skip = urlQuery.skip;
        if (urlQuery.take >= 0)
            query.take = urlQuery.take;
        if (urlQuery.hasAttrs())
            query.attrs = urlQuery.attrs;
        if (urlQuery.indices != null)
            query.indices = urlQuery.indices;
        if (Str.isNotEmpty(urlQuery.scopeQuery))
            query.scopeQuery = urlQuery.scopeQuery;
        return setDefaultParams(query);
    }


    /**
     * Fills the fields shared by search and fragment queries: locale, titles and fragment settings
     * come from URI functions, scope and user query from query parameters, attrs from the "load"
     * function's arguments.
     */
    protected FtsBaseSearchQuery fillBaseSearchQuery(FtsBaseSearchQuery baseQuery, IBaseHttpRequest req)
    {
        IUriFuncMap funcs = req.getUri().getFunctionMap();
        IUriQueryMap params = req.getUri().getQueryParamsMap();
        baseQuery.locale = FtsParams.locale(funcs);
        baseQuery.scopeQuery = FtsParams.scope(params);
        baseQuery.userQuery = FtsParams.query(params);
        baseQuery.attrs = funcs.getArgs("load");
        baseQuery.indices = FtsParams.indexFilter(req.getUri());
        baseQuery.needTitles = FtsParams.titles(funcs);
        FtsParams.setFrags(funcs, baseQuery);
        return baseQuery;
    }
    
    
    /**
     * Adds paging, overflow and timeout from URI functions; unset paging stays negative so later
     * steps can tell it was not supplied.
     */
    protected FtsSearchQuery getRawSearchQuery(IBaseHttpRequest req)
    {
        FtsSearchQuery urlQuery = new FtsSearchQuery();
        fillBaseSearchQuery(urlQuery, req);
        IUriFuncMap funcs = req.getUri().getFunctionMap();
        urlQuery.skip = FtsParams.skip(funcs);
        urlQuery.take = FtsParams.take(funcs);
        urlQuery.overflow = FtsParams.overflow(funcs);
        urlQuery.searchTimeout = FtsParams.searchTimeout(funcs);
        return urlQuery;
    }


    /**
     * Only negative values count as unset, so take 0 or skip 0 from a client is kept; take -1
     * becomes 200, skip -1 becomes 0.
     */
    protected FtsSearchQuery setDefaultParams(FtsSearchQuery query)
    {
        if (query.take < 0)
            query.take = 200;
        if (query.skip < 0)
            query.skip = 0;
        return query;
    }
    

    /**
     * A URL carrying a user query is used alone and the body is never read; otherwise the body
     * supplies the query.
     */
    protected FtsSearchQuery getSearchQuery(IBaseHttpRequest req)
    {
        FtsSearchQuery urlQuery = getRawSearchQuery(req);
        if (urlQuery.hasUserQuery())
            return setDefaultParams(urlQuery);
        return getSearchQuery(urlQuery, req.getInputStream());
    }

    
    protected FtsFragmentsQuery getFtsFragmentsQuery(IBaseHttpRequest req)
    {
        FtsFragmentsQuery frags = new FtsFragmentsQuery();
        fillBaseSearchQuery(frags, req);
        IUriFuncMap funcs = req.getUri().getFunctionMap();
        // Integer.decode also accepts hex and leading-zero octal forms and throws
        // NumberFormatException on anything else. For example, args "1","5","2" yield one
        // DocNum(1,5) and drop the "2".
        Enumeration<String> docs = funcs.getArgs("docs").getEnumeration();
        LineList<DocNum> docNums = new LineList<>();
        // docs come as pairs of numbers; an unpaired trailing value is ignored
        while(docs.hasMoreElements())
        {
            int iReader = Integer.decode(docs.nextElement());
            if (docs.hasMoreElements())
            {
                int docNum = Integer.decode(docs.nextElement());
                docNums.add(new DocNum(iReader, docNum));
            }
        }
        frags.docNums = docNums;
        // The body is read when the URL lacks either a user query or at least one document pair.
        if (!frags.hasUserQuery() || frags.docNums.isEmpty())
            frags = getFtsFragmentsQuery(frags, req.getInputStream());
        // Fragments are always requested, whatever the URL or body said.
        if (!frags.needFragments)
            frags.needFragments = true;
        return frags;
    }


    /**
     * User query, attrs, indices and locale or language from the URL override the body; document
     * numbers come only from the body.
     */
    protected FtsFragmentsQuery getFtsFragmentsQuery(FtsFragmentsQuery fragsFromUrl, InputStream inputStream)
    {
        InputStream buffered = new BufferedInputStream(inputStream);
        FtsFragmentsQuery frags = deps.ftsReaders.get()
            .getFragmentsQueryReader().readFragmentsQuery(buffered);
        if (fragsFromUrl.hasUserQuery())
            frags.userQuery = fragsFromUrl.userQuery;
        if (fragsFromUrl.hasAttrs())
            frags.attrs = fragsFromUrl.attrs;
        if (fragsFromUrl.indices != null)
            frags.indices = fragsFromUrl.indices;
        // Locale wins over language: a URL with a locale leaves the body's language untouched.
        if (fragsFromUrl.hasLocale())
            frags.locale = fragsFromUrl.locale;
        else if (fragsFromUrl.hasLanguage())
            frags.language = fragsFromUrl.language;
        return frags;
    }

}
