/*
 * Serves read-only information endpoints: ping, database parameters and state, high-frequency
 * terms, and existence checks for a database registration or an index. The data endpoints resolve
 * the database through deps.server, build a model object, and serialize it as XML with a writer
 * from deps.ftsWriters. The two existence checks send an empty body and answer only through the
 * status: 201 for yes and 200 for no.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.collection.ILineList;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.fts.api.core.CalcStateFlags;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDbStateProvider;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.model.FtsDbState;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.search.IFtsTermStatistics;
import com.e1c.fts.api.serialization.IFtsDbParamsWriter;
import com.e1c.fts.api.serialization.IFtsDbStateWriter;
import com.e1c.fts.api.serialization.IFtsHighFreqTermsWriter;
import com.e1c.fts.api.serialization.NumBytesFormat;
import com.e1c.fts.server.FtsHttpDependencies;

public class FtsInfoHttpHandler extends FtsRootHttpHandler {

    public FtsInfoHttpHandler(FtsHttpDependencies deps) {
        super(deps);
    }

    @Override
    public Result handle(IBaseHttpRequest request, IBaseHttpResponse response) {
        switch (request.verb(0)) {
        case "ping":
            // Ping answers an empty 200 and completes the response at once, without touching any
            // database.
            response.setContentLength(0);
            response.setStatus(200);
            response.complete();
            break;
        case "high-freq-terms":
            this.highFreqTerms(request, response);
            break;
        case "db-state":
            this.dbState(request, response);
            break;
        case "db-params":
            this.dbParams(request, response);
            break;
        case "is-registered":
            this.isRegistered(request, response);
            break;
        case "is-index-exists":
            this.isIndexExists(request, response);
            break;
        default:
            return Result.FindNextHandler;
        }
        return Result.Handled;
    }

    protected void dbParams(IBaseHttpRequest req, IBaseHttpResponse res) {
        String dbName = FtsParams.dbName(req);
        FtsDbParams dbParams = deps.server.get().getDbParams(dbName);
        IFtsDbParamsWriter writer = deps.ftsWriters.get().getDbParamsWriter();
        res.setContentType(MimeType.Text_Xml);
        // Content type and status are set before the writer starts filling the output stream.
        res.setStatus(200);
        writer.writeDbParams(res.getOutputStream(), dbParams);
    }

    protected void dbState(IBaseHttpRequest req, IBaseHttpResponse res) {
        IUriFuncMap funcs = req.getUri().getFunctionMap();
        String dbName = FtsParams.dbName(req);
        // Only the presence of an fsync function in the URI matters, not its value. It switches
        // state calculation from None to FSync.
        CalcStateFlags flags = funcs.getFunc("fsync") == null ? CalcStateFlags.None : CalcStateFlags.FSync;
        IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
        IFtsDbStateProvider dbStateProvider = db.getUserServices().getDbStateProvider();
        FtsDbState state = dbStateProvider.getDbState(db, flags);
        IFtsDbStateWriter writer = deps.ftsWriters.get().getDbStateWriter();
        res.setContentType(MimeType.Text_Xml);
        res.setStatus(200);
        writer.writeDbState(res.getOutputStream(), state, NumBytesFormat.Strict);
    }

    protected void highFreqTerms(IBaseHttpRequest req, IBaseHttpResponse res) {
        String dbName = FtsParams.dbName(req);
        IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
        IFtsTermStatistics statistics = db.getService(IFtsTermStatistics.class);
        FtsIndexFilter filter = FtsParams.indexFilter(req.getUri());
        // Term statistics cover only the indexes selected by the URI's index filter. numTerms and
        // field are also read from the URI.
        ILineList<IFtsIndex> indices = db.selectAvailableIndices(filter);

        int numTerms = FtsParams.Info.numTerms(req.getUri());
        String field = FtsParams.Info.field(req.getUri());
        FtsHighFreqTerms terms = statistics.getHighFreqTerms(numTerms, field, dbName, indices);
        res.setContentType(MimeType.Text_Xml);
        res.setStatus(200);
        IFtsHighFreqTermsWriter writer = deps.ftsWriters.get().getHighFreqTermsWriter();
        writer.writeHighFreqTerms(res.getOutputStream(), terms);
    }

    protected void isRegistered(IBaseHttpRequest req, IBaseHttpResponse res) {
        String dbName = FtsParams.dbName(req);
        if (deps.server.get().isDbRegistered(dbName)) {
            // 201 signals a registered database, and 200 signals an unregistered one. Callers must
            // check the exact code, since both are successes.
            res.setStatus(201);
        } else {
            res.setStatus(200);
        }
        res.setContentLength(0);
        res.complete();
    }

    protected void isIndexExists(IBaseHttpRequest req, IBaseHttpResponse res) {
        String dbName = FtsParams.dbName(req);
        String indexName = FtsParams.indexName(req.getUri().getFunctionMap());
        boolean exists = false;
        try {
            IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
            exists = db.isIndexExists(indexName);
        } catch (FtsDbNotFoundException e) {
            exists = false;
        }
        if (exists) {
            res.setStatus(201);
        } else {
            res.setStatus(200);
        }
        res.setContentLength(0);
        res.complete();
    }
}
