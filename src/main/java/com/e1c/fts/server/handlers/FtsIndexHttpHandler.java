/*
 * Handles the HTTP requests that change full-text indexes: adding documents or a packaged index
 * (put), removing documents, starting or finishing a reindex, forcing a merge, and freezing or
 * unfreezing. Every request names its target database in the URI function map, and most handlers
 * open it through getOrOpenDb. For put, getIndexRequest turns the URI and body into a typed
 * request; createDocset or IndexSerializer turns that into data the index's indexer accepts.
 * Several paths catch FtsDatabaseClosedException, look the database up again and repeat the call
 * once, because an instance can be closed between lookup and use.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.Explicit;
import com.e1c.base.ISharedRef;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Str;
import com.e1c.fts.api.convert.FtsBadDocumentResolver;
import com.e1c.fts.api.core.IFtsDataPackageSender;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsIncomingDataContainer;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.exception.FtsDatabaseClosedException;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.exception.FtsSerializeException;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.server.FtsBaseRequest;
import com.e1c.fts.api.server.FtsDeltaIndexRequest;
import com.e1c.fts.api.server.FtsDocsetRequest;
import com.e1c.fts.api.server.FtsFileRequest;
import com.e1c.fts.api.storage.FinishReindexFlags;
import com.e1c.fts.convert.FtsBadDocumentResolver_Http;
import com.e1c.fts.core.FtsBinaryDataReader;
import com.e1c.fts.core.internal.FtsDataPackageSender;
import com.e1c.fts.server.FtsHttpDependencies;
import com.e1c.lucene.index.IndexSerializer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FtsIndexHttpHandler extends FtsRootHttpHandler {
    
    public FtsIndexHttpHandler(FtsHttpDependencies deps) {
        super(deps);
    }

    @Override
    public Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
        // Only the first path verb selects the operation. Unknown verbs return FindNextHandler so
        // a later handler in the chain can take the request. Known verbs return Handled, even if
        // the handler only set an error status.
        switch (request.verb(0)) {
        case "put":
            this.put(request, response);
            break;
        case "remove":
            this.remove(request, response);
            break;
        case "reindex":
            this.reindex(request, response);
            break;
        case "merge":
            this.merge(request, response);
            break;
        case "freeze":
            this.freeze(request, response);
            break;
        case "unfreeze":
            this.unfreeze(request, response);
            break;
        default:
            return Result.FindNextHandler;
        }
        return Result.Handled;
    }

    protected void remove(IBaseHttpRequest req, IBaseHttpResponse res) throws Exception {
        String dbName = FtsParams.dbName(req);
        // The remove description is read before the database is opened, so the retry below reuses
        // it. The request body is not read a second time.
        FtsDocsRemove remove = this.readFtsDocsRemove(req);
        try {
            // The database is cast to IFtsDatabaseAdmin, so getOrOpenDb must return an instance
            // that also implements the admin interface.
            IFtsDatabaseAdmin db = (IFtsDatabaseAdmin) getOrOpenDb(dbName);
            db.removeRequest(remove);
        } catch (FtsDatabaseClosedException ex) {
            // The database was closed meanwhile: reopen it and retry once
            IFtsDatabaseAdmin db = (IFtsDatabaseAdmin) getOrOpenDb(dbName);
            db.removeRequest(remove);
        }
    }
    
    protected void reindex(IBaseHttpRequest req, IBaseHttpResponse res) {
        IUriFuncMap funcs = req.getUri().getFunctionMap();
        String dbName = FtsParams.dbName(funcs);
        String indexName = FtsParams.indexName(funcs);
        FinishReindexFlags finish = FtsParams.Reindex.finish(funcs);
        
        // The lookup and the reindex call both run inside the callback given to dbReadLock.
        dbReadLock(dbName, (db) -> {
            
            // The index is created if it is missing, so a reindex request can also create a new
            // empty index.
            MaybeNew<IFtsIndex> idx = db.getOrCreateIndex(indexName);
            if (idx.isNew) {
                db.getLogger().info(() -> { return "New index created. Index name: " + indexName; });
            }
            
            // Start takes precedence over finish: if the URI asks for both, only startReindex
            // runs. If it asks for neither (finish is null), the request only gets or creates the
            // index.
            if (FtsParams.Reindex.start(funcs)) {
                idx.obj.getIndexer().startReindex();
            } else if (finish != null) {
                idx.obj.getIndexer().finishReindex(finish);
            }
        });
    }

    protected void merge(IBaseHttpRequest req, IBaseHttpResponse res) {
        IUriFuncMap funcs = req.getUri().getFunctionMap();
        String dbName = FtsParams.dbName(funcs);
        String indexName = FtsParams.indexName(funcs);
        IFtsDatabase db = getOrOpenDb(dbName);
        IFtsDbMergeManager mergeManager = db.findService(IFtsDbMergeManager.class);
        // A database without an IFtsDbMergeManager service answers 501. The response status is
        // otherwise left as it is.
        if (mergeManager == null) {
            res.setStatus(501);
        } else {
            // A non-empty index name restricts the forced merge to that single index. Otherwise
            // forceMerge is called without an index list.
            if (Str.isNotEmpty(indexName)) {
                mergeManager.forceMerge(Explicit.Yes, LineList.of(indexName));
            } else {
                mergeManager.forceMerge(Explicit.Yes);
            }
        }
    }

    protected void freeze(IBaseHttpRequest req, IBaseHttpResponse res) {
        String dbName = FtsParams.dbName(req.getUri().getFunctionMap());
        String idxName = FtsParams.indexName(req.getUri().getFunctionMap());
        try {
            IFtsDatabase database = getOrOpenDb(dbName);
            // An empty index name targets the whole database through the admin interface. The 404
            // below covers both an unknown database and an unknown index.
            if (!idxName.isEmpty()) {
                IFtsIndex index = database.getExistingIndex(idxName);
                index.getIndexer().freeze();
            } else {
                ((IFtsDatabaseAdmin) database).freeze();
            }
            res.setStatus(200);
        } catch (FtsDbNotFoundException | FtsIndexNotFoundException e) {
            res.setStatus(404);
        }
    }
    
    protected void unfreeze(IBaseHttpRequest req, IBaseHttpResponse res) {
        String dbName = FtsParams.dbName(req.getUri().getFunctionMap());
        String idxName = FtsParams.indexName(req.getUri().getFunctionMap());
        String recipient = FtsParams.recipient(req.getUri().getFunctionMap());
        try {
            IFtsDatabase database = getOrOpenDb(dbName);
            if (!idxName.isEmpty()) {
                IFtsIndex index = database.getExistingIndex(idxName);
                // getPackageSender may return null for this recipient and index. In that case the
                // indexer is unfrozen without a sender.
                IDataPackageSender sender = FtsDataPackageSender.getPackageSender(recipient, database, idxName);
                if (sender == null) {
                    index.getIndexer().unfreeze();
                } else {
                    index.getIndexer().unfreeze(sender);
                }
            } else {
                // At database level an empty recipient means a plain unfreeze. Otherwise a new
                // FtsDataPackageSender is built from the recipient and the database name.
                if (recipient.isEmpty()) {
                    ((IFtsDatabaseAdmin) database).unfreeze();
                } else {
                    IFtsDataPackageSender sender = new FtsDataPackageSender(recipient, dbName);
                    ((IFtsDatabaseAdmin) database).unfreeze(sender);
                }
            }
            res.setStatus(200);
        } catch (FtsDbNotFoundException | FtsIndexNotFoundException e) {
            res.setStatus(404);
        }
    }

    public void put(IBaseHttpRequest req, IBaseHttpResponse res) {
        FtsBaseRequest request = getIndexRequest(req);
        IFtsDatabase database = getOrOpenDb(request.dbName);
        IFtsIncomingDataContainer container = database.getSystemServices().getIncomingDataContainer();
        // A delta request carries a serialized index rather than documents. The target index must
        // already exist, because getExistingIndex does not create it.
        if (request instanceof FtsDeltaIndexRequest) {
            FtsDeltaIndexRequest delta = (FtsDeltaIndexRequest)request;
            IFtsIndex index = null;
            try {
                index = database.getExistingIndex(delta.indexName);
            } catch(FtsDatabaseClosedException ex) {
                database = getOrOpenDb(request.dbName);
                index = database.getExistingIndex(delta.indexName);
            }
            // The try-with-resources releases the downloaded stream and the temporary folder
            // reference after addIndex returns. Any IOException is rethrown unchecked through
            // UncheckedError.
            try (InputStream is = container.downloadIncomingData(delta.data)) {
                try (ISharedRef<String> folder = container.createTempFolder()) {
                    IndexSerializer serializer = new IndexSerializer();
                    // The serialized index is unpacked into the temp folder first, because
                    // addIndex takes a folder path, not a stream.
                    serializer.deserializeIndex(is, folder.get());
                    index.getIndexer().addIndex(folder.get());
                }
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }
        } else {
            // The docset is closed after indexing finishes, even if indexing throws.
            try (FtsDocset docset = createDocset(container, request)) {
                // For docset and file requests, the target index name comes from the docset's
                // schema, not from the URI.
                String indexName = docset.schema.getId().getIndexName();
                MaybeNew<IFtsIndex> index;
                try {
                    index = database.getOrCreateIndex(indexName);
                } catch(FtsDatabaseClosedException ex) {
                    database = getOrOpenDb(request.dbName);
                    index = database.getOrCreateIndex(indexName);
                }
                if (index.isNew) {
                    database.getLogger().info(() -> { return "New index created. Index name: " + indexName; });
                }
                IFtsIndexer indexer = index.obj.getIndexer();
                
                // Documents that fail to index are passed to the HTTP variant of the bad-document
                // resolver.
                FtsBadDocumentResolver resolver = new FtsBadDocumentResolver_Http();
                indexer.index(docset, resolver);
            }
        }
    }

    /**
     * Docset requests are parsed from the downloaded body by the configured docset reader. File
     * requests are converted by FtsBinaryDataReader using the server. Any other request type, a
     * delta request included, ends in FtsSerializeException.
     */
    protected FtsDocset createDocset(IFtsIncomingDataContainer dataContainer, FtsBaseRequest indexRequest) {
        if (indexRequest instanceof FtsDocsetRequest) {
            InputStream stream = dataContainer.downloadIncomingData(indexRequest.data);
            FtsDocset docset = deps.ftsReaders.get().getDocsetReader().createDocset(stream);
            return docset;
        } else if (indexRequest instanceof FtsFileRequest) {
            FtsBinaryDataReader reader = new FtsBinaryDataReader();
            FtsDocset docset = reader.createDocset(deps.server.get(), (FtsFileRequest)indexRequest);
            return docset;
        }
        throw new FtsSerializeException("Unknown request type: " + indexRequest.getClass().getName());
    }

    protected FtsDocsRemove readFtsDocsRemove(IBaseHttpRequest request) {
        // With no idx arguments, the whole removal description is parsed from the request body.
        IReadList<String> indexNames = request.getUri().getFunctionMap().getArgs("idx");
        if (indexNames.knownSize() == 0) {
            return deps.ftsReaders.get().getDocsRemoveReader().readRemove(request.getInputStream());
        }
        IUriQueryMap params = request.getUri().getQueryParamsMap();
        String removeQuery = params.get("where");
        FtsDocsRemove ftsDocsRemove = new FtsDocsRemove();
        // Each idx argument is trimmed, and blank ones are skipped. Without a where parameter, the
        // names go to indexNames. With one, each name gets its own Query. For example, idx " a ",
        // idx "" and where "x" give one Query built from "x" and "a".
        En.forEach(indexNames, (name) -> {
            String indexName = name.trim();
            if (indexName.isEmpty()) {
                return;
            }
            if (removeQuery == null) {
                ftsDocsRemove.indexNames.add(indexName);
            } else {
                FtsDocsRemove.Query query = new FtsDocsRemove.Query(removeQuery, indexName);
                ftsDocsRemove.queries.add(query);
            }
        });
        return ftsDocsRemove;
    }

    protected FtsBaseRequest getIndexRequest(IBaseHttpRequest request) {
        IUriFuncMap funcs = request.getUri().getFunctionMap();
        IUriQueryMap query = request.getUri().getQueryParamsMap();
        // The checks run in a fixed order: delta first, then docset, then file. A URI that matches
        // none of them is rejected below. A docset request sets no index name, because
        // createDocset takes it from the data.
        if (FtsParams.isDeltaIndex(funcs)) {
            FtsDeltaIndexRequest delta = new FtsDeltaIndexRequest();
            delta.indexName = FtsParams.indexName(funcs);
            delta.mimeType = request.getMimeType();
            delta.dbName = FtsParams.dbName(funcs);
            delta.data = new BufferedInputStream(request.getInputStream());
            return delta;
        } else if (FtsParams.isDocset(funcs)) {
            FtsDocsetRequest docset = new FtsDocsetRequest();
            docset.mimeType = request.getMimeType();
            docset.dbName = FtsParams.dbName(funcs);
            docset.data = new BufferedInputStream(request.getInputStream());
            return docset;
        } else if (FtsParams.isFile(funcs)) {
            FtsFileRequest file = new FtsFileRequest();
            file.indexName = FtsParams.indexName(funcs);
            file.mimeType = request.getMimeType();
            file.dbName = FtsParams.dbName(funcs);
            file.attrs = new HashMap<String, String>();
            file.event = FtsParams.event(funcs);
            file.data = new BufferedInputStream(request.getInputStream());
            // Every query parameter is copied into the file attributes. If the URI gives no path,
            // it defaults to the empty string.
            En.forEach(query, (kv) -> {
                file.attrs.put(kv.getKey(), kv.getValue());
            });
            file.attrs.putIfAbsent("path", "");
            return file;
        }
        throw new IllegalArgumentException("Unknown or uncompleted URL format.");
    }
}
