/*
 * Exposes the change log's short/long names dictionary over HTTP, dispatching on the first path
 * verb and passing unknown verbs to the next handler. Every action opens the named database and
 * works inside useChangeLog, which hands the callback the log and returns its result. Header and
 * read write XML produced by the dictionary writer; save and add parse an uploaded dictionary and
 * answer a version number as plain text.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IHttpHandler;
import com.e1c.core.io.Io;
import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictReader;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictWriter;
import com.e1c.fts.server.FtsHttpDependencies;

import java.io.InputStream;
import java.io.OutputStream;

public class FtsShortLongNamesHandler extends FtsRootHttpHandler
{
    public FtsShortLongNamesHandler(FtsHttpDependencies deps)
    {
        super(deps);
    }

    @Override
    public IHttpHandler.Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception
    {
        switch(request.verb(0))
        {
            case "save": save(request, response); break;
            case "read": read(request, response); break;
            case "header": header(request, response); break;
            case "add": add(request, response); break;
            default: return IHttpHandler.Result.FindNextHandler;
        }
        return IHttpHandler.Result.Handled;
    }

    /**
     * Fetches the header inside the change-log callback and writes it afterwards, so the log is no
     * longer in use while the response streams.
     */
    protected void header(IBaseHttpRequest request, IBaseHttpResponse response)
    {
        String dbName = FtsParams.dbName(request);
        FtsShortLongNamesHeader result = getOrOpenDb(dbName)
            .useChangeLog(log -> log.getShortLongNamesDict()
                                    .getShortLongNamesHeader());
        response.setContentType(MimeType.Text_Xml);
        response.writeAllBytes(os ->
        {
            IFtsShortLongNamesDictWriter writer = deps.ftsWriters.get().getShortLongNamesDictWriter();
            writer.writeShortLongNamesHeader(os, result);
            response.setStatus(200);
        });
    }

    /**
     * The upload is parsed inside the callback, so reading the body and merging it happen in the
     * same change-log use; a parse failure aborts before anything is added.
     */
    protected void add(IBaseHttpRequest request, IBaseHttpResponse response)
    {
        String dbName = FtsParams.dbName(request);
        InputStream input = Io.tryWrapToBufferedStream(request.getInputStream());
        IFtsShortLongNamesDictReader reader = deps.ftsReaders.get().getShortLongNamesDictReader();
        int newVersion = getOrOpenDb(dbName).useChangeLog(log ->
        {
            FtsShortLongNamesDict addition = reader.readShortLongNamesDict(input);
            return log.getShortLongNamesDict().addShortLongNames(addition);
        });
        // The reply is the version returned by addShortLongNames, as decimal text, e.g. "7".
        response.writeAllText(Integer.toString(newVersion));
    }

    /**
     * Saves the uploaded dictionary through the log and answers with the version number carried in
     * that upload, not one computed by the log.
     */
    protected void save(IBaseHttpRequest request, IBaseHttpResponse response)
    {
        String dbName = FtsParams.dbName(request);
        InputStream input = Io.tryWrapToBufferedStream(request.getInputStream());
        IFtsShortLongNamesDictReader reader = deps.ftsReaders.get().getShortLongNamesDictReader();
        int version = getOrOpenDb(dbName).useChangeLog(log ->
        {
            FtsShortLongNamesDict dict = reader.readShortLongNamesDict(input);
            log.getShortLongNamesDict().saveShortLongNames(dict);
            return dict.version;
        });
        response.setStatus(200);
        response.writeAllText(Integer.toString(version));
    }

    /**
     * The dictionary is read inside the change-log callback and serialized afterwards; status and
     * content type are set before the buffered stream receives any bytes.
     */
    protected void read(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception
    {
        String dbName = FtsParams.dbName(request);
        FtsShortLongNamesDict dict = getOrOpenDb(dbName)
            .useChangeLog(log -> log.getShortLongNamesDict()
                                    .readShortLongNames());
        response.setContentType(MimeType.Text_Xml);
        response.setStatus(200);
        OutputStream os = Io.tryWrapToBufferedStream(response.getOutputStream());
        deps.ftsWriters.get()
            .getShortLongNamesDictWriter()
            .writeShortLongNamesDict(os, dict);
    }
}
