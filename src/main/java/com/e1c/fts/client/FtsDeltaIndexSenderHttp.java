/*
 * Sends a delta-index data package to an index of another server of this kind: an HTTP POST of
 * the package to <base address>/index/put/db(name)/idx(name)/delta.
 */
package com.e1c.fts.client;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.IDataPackageSender;
import com.e1c.base.io.IDataWriter;
import com.e1c.fts.api.exception.FtsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Streams what the writer produces as the body of a single HTTP POST to getAddress(). Each
 * sendPackage opens its own connection and disconnects it whatever happens; a status outside
 * 200–299 becomes an FtsException carrying the server's error text, and I/O failures are rethrown
 * unchecked.
 */
public class FtsDeltaIndexSenderHttp implements IDataPackageSender
{
    protected final String baseUrl;
    protected final String dbName;
    protected final String indexName;

    public FtsDeltaIndexSenderHttp(String baseUrl, String dbName, String indexName)
    {
        // Drops one trailing slash so the address has no "//" before "index"; a null baseUrl fails
        // here with a NullPointerException.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.dbName = Objects.requireNonNull(dbName);
        this.indexName = Objects.requireNonNull(indexName);
    }

    @Override
    public String getAddress()
    {
        return baseUrl + "/index/put/db(" + encode(dbName) + ")/idx(" + encode(indexName) + ")/delta";
    }

    protected static String encode(String name)
    {
        // URLEncoder encodes for HTML forms and turns spaces into "+"; a literal "+" in the name
        // already becomes "%2B", so this replace rewrites only spaces, e.g. "my db" becomes
        // "my%20db".
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public void sendPackage(IDataWriter writer)
    {
        String address = getAddress();
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) URI.create(address).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Chunked mode sends the package without knowing its length and without buffering all
            // of it in memory.
            conn.setChunkedStreamingMode(64 * 1024);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = conn.getOutputStream())
            {
                // Closing the output stream ends the chunked body; this has to happen before the
                // response code is read.
                writer.writeData(os);
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2)
            {
                InputStream err = conn.getErrorStream();
                String text = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                throw new FtsException("Delta index was not accepted by " + address + ": HTTP " + status + " " + text);
            }
            conn.getInputStream().close();
        }
        catch (IOException e)
        {
            throw UncheckedError.wrapError(e);
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
}
