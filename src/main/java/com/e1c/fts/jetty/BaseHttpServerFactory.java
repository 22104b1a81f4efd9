/*
 * Builds the embedded Jetty server behind IBaseHttpServer. A request whose first path segment names
 * a registered application goes to that application's handler provider, any other request to the
 * first registered one. Handlers then run as a chain, from the shortest matching path pattern to
 * the longest, each seeing the verbs that follow its own pattern.
 */
package com.e1c.fts.jetty;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.ServiceState;
import com.e1c.base.exception.UncheckedError;
import com.e1c.core.collection.LineList;
import com.e1c.core.net.Uri;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseHttpServerFactory
{
    /**
     * The returned server is not started. Register providers, then call start(), and join() to
     * wait for it to end.
     */
    public IBaseHttpServer createBaseHttpServer(BaseHttpServerConfig cfg)
    {
        return new JettyHttpServer(cfg);
    }

    protected static class JettyHttpServer implements IBaseHttpServer
    {
        /**
         * Failed requests are always logged here, but one line per request only when cfg.logging
         * is set.
         */
        protected static final Logger requestLog = Logger.getLogger("HttpRequests");

        protected final BaseHttpServerConfig cfg;
        protected final Server server;
        protected final ServerConnector connector;
        /**
         * Keyed by application name, matched against the first path verb. The concurrent map lets
         * request threads read it while providers are still being registered.
         */
        protected final Map<String, IHttpHandlerProvider> providers = new ConcurrentHashMap<>();
        /**
         * Set from the first registered provider and read by request threads without a lock, so it
         * is volatile.
         */
        protected volatile IHttpHandlerProvider defaultProvider;

        protected JettyHttpServer(BaseHttpServerConfig cfg)
        {
            this.cfg = cfg;
            // The minimum thread count is 8 but never above the maximum. For example,
            // maxPoolThreads 200 gives 8..200 and maxPoolThreads 4 gives 4..4.
            QueuedThreadPool pool = new QueuedThreadPool(cfg.maxPoolThreads, Math.min(8, cfg.maxPoolThreads));
            pool.setName(cfg.threadLabel);
            server = new Server(pool);
            connector = new ServerConnector(server);
            if (cfg.host != null && !cfg.host.isEmpty() && !cfg.host.equals("0.0.0.0"))
                connector.setHost(cfg.host);
            connector.setPort(cfg.port);
            server.addConnector(connector);
            // One root handler sends every request to handle(). Because handle() returns true,
            // Jetty waits for the callback that JettyResponse.complete() signals.
            server.setHandler(new Handler.Abstract()
            {
                @Override
                public boolean handle(Request request, Response response, Callback callback)
                {
                    return JettyHttpServer.this.handle(request, response, callback);
                }
            });
        }

        /**
         * Synchronized so the null check and assignment of defaultProvider cannot interleave
         * between two registrations. Registering a name again replaces its map entry but leaves
         * defaultProvider as the first provider object.
         */
        @Override
        public synchronized void putHandlerProvider(String appName, IHttpHandlerProvider provider)
        {
            providers.put(appName, provider);
            if (defaultProvider == null)
                defaultProvider = provider;
        }

        @Override
        public void start() throws Exception
        {
            server.start();
        }

        @Override
        public void join() throws InterruptedException
        {
            server.join();
        }

        /**
         * Jetty's checked exception is rethrown unchecked.
         */
        @Override
        public void stop()
        {
            try
            {
                server.stop();
            }
            catch (Exception ex)
            {
                throw UncheckedError.wrapError(ex);
            }
        }

        /**
         * Starting is tested before the other states. Any state not matched, a failed one
         * included, reports Stopped.
         */
        @Override
        public ServiceState state()
        {
            if (server.isStarting())
                return ServiceState.Starting;
            if (server.isStarted())
                return ServiceState.Running;
            if (server.isStopping())
                return ServiceState.Stopping;
            return ServiceState.Stopped;
        }

        @Override
        public String getHost()
        {
            return cfg.host;
        }

        @Override
        public int getPort()
        {
            // Once the connector is open this gives the actual bound port, which differs from
            // cfg.port when cfg.port is 0. Otherwise it is not positive, and the configured port
            // is reported instead.
            int port = connector.getLocalPort();
            return port > 0 ? port : cfg.port;
        }

        protected boolean handle(Request request, Response response, Callback callback)
        {
            // Start time, used only for the duration in the request log line.
            long start = System.nanoTime();
            Uri uri = new Uri(request.getHttpURI().getPath(), request.getHttpURI().getQuery());
            ILineList<String> verbs = uri.getVerbs();
            // With app "search" registered, /search/docs/find gives provider search and local path
            // [docs, find]. If the first verb names no application, the whole path [search, docs,
            // find] goes to defaultProvider.
            IHttpHandlerProvider provider = verbs.isEmpty() ? null : providers.get(verbs.get(0));
            LineList<String> localPath = LineList.copy(provider == null ? verbs : verbs.subList(1, verbs.size()));
            JettyResponse res = new JettyResponse(response, callback);
            JettyRequest req = new JettyRequest(this, request, uri, localPath,
                provider != null ? provider : defaultProvider);
            try
            {
                // The first handler of the chain. A handler can delegate deeper by calling
                // getNextHandler() on the same request.
                IHttpHandler handler = req.getNextHandler();
                // 404 when there is no provider at all, or when no prefix of the local path yields
                // a handler.
                if (handler == null)
                    res.setStatus(404);
                else
                    handler.handle(req, res);
            }
            catch (Throwable ex)
            {
                requestLog.log(Level.SEVERE, "Request failed: " + uri, ex);
                // After commit the status line is already sent, so the error only reaches the log.
                // Otherwise the status is derived from the exception, and its text is written only
                // if no body bytes went out yet.
                if (!response.isCommitted())
                {
                    res.setStatus(ex);
                    if (res.writtenBytes() == 0)
                        res.writeAllText(String.valueOf(ex));
                }
            }
            finally
            {
                // In finally so the Jetty callback is signalled even after a failure. complete()
                // ignores repeated calls.
                res.complete();
                if (cfg.logging)
                    requestLog.info(() -> request.getMethod() + " " + uri + " " + res.status + " "
                        + (System.nanoTime() - start) / 1_000_000 + " ms " + req.getRemoteAddr());
            }
            return true;
        }
    }

    protected static class JettyRequest implements IBaseHttpRequest
    {
        protected final JettyHttpServer server;
        protected final Request request;
        protected final Uri uri;
        protected final LineList<String> localPath;
        protected final IHttpHandlerProvider provider;
        /**
         * Chain position. nextDepth is the next prefix length to try, and depth is the prefix
         * length at which the current handler matched.
         */
        protected IHttpHandler lastHandler;
        protected int depth;
        protected int nextDepth;
        protected InputStream input;

        protected JettyRequest(JettyHttpServer server, Request request, Uri uri, LineList<String> localPath,
            IHttpHandlerProvider provider)
        {
            this.server = server;
            this.request = request;
            this.uri = uri;
            this.localPath = localPath;
            this.provider = provider;
        }

        @Override
        public IUri getUri()
        {
            return uri;
        }

        @Override
        public IReadList<String> localContextPath()
        {
            return localPath;
        }

        @Override
        public String verb(int index)
        {
            // Verbs are relative to the current handler's prefix. With local path [docs, find, 7]
            // and a handler matched at [docs] (depth 1), verb(0) is "find", verb(1) is "7" and
            // verb(2) is "".
            int i = depth + index;
            return i < localPath.size() ? localPath.get(i) : "";
        }

        @Override
        public IHttpHandler getNextHandler()
        {
            // Tries prefixes of length nextDepth..size in order and skips a handler equal to the
            // one just returned. Example: provider maps [] to A, [docs] to A and [docs, find] to
            // B. The first call returns A at depth 0, the second skips [docs] and returns B at
            // depth 2, and the third returns null.
            while (provider != null && nextDepth <= localPath.size())
            {
                int k = nextDepth++;
                IHttpHandler handler = provider.getHandler(LineList.copy(localPath.subList(0, k)));
                if (handler != null && handler != lastHandler)
                {
                    lastHandler = handler;
                    depth = k;
                    return handler;
                }
            }
            return null;
        }

        @Override
        public String getRemoteAddr()
        {
            return Request.getRemoteAddr(request);
        }

        @Override
        public MimeType getMimeType()
        {
            String type = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
            return type == null ? null : MimeType.of(type);
        }

        @Override
        public synchronized InputStream getInputStream()
        {
            // Opened once and shared, so body bytes read by one handler in the chain are gone for
            // the next. Synchronized so two threads cannot open it twice.
            if (input == null)
                input = Request.asInputStream(request);
            return input;
        }

        @Override
        public IBaseHttpServer getServer()
        {
            return server;
        }
    }

    protected static class JettyResponse implements IBaseHttpResponse
    {
        protected final Response response;
        protected final Callback callback;
        /**
         * Kept even after commit, so the request log shows the last status set.
         */
        protected int status = 200;
        protected boolean typeSet;
        protected long written;
        protected OutputStream output;
        protected Throwable exception;
        protected boolean completed;

        protected JettyResponse(Response response, Callback callback)
        {
            this.response = response;
            this.callback = callback;
        }

        @Override
        public synchronized void setStatus(int status)
        {
            this.status = status;
            if (!response.isCommitted())
                response.setStatus(status);
        }

        @Override
        public void setStatus(Throwable error)
        {
            // SecurityException gives 403, IllegalArgumentException (NumberFormatException
            // included) gives 400, and UnsupportedOperationException gives 501.
            int code = 500;
            if (error instanceof SecurityException)
                code = 403;
            else if (error instanceof IllegalArgumentException)
                code = 400;
            else if (error instanceof UnsupportedOperationException)
                code = 501;
            // Otherwise any class in the hierarchy whose simple name ends in NotFoundException
            // gives 404, e.g. FileNotFoundException. The loop stops once code leaves 500.
            for (Class<?> c = error.getClass(); c != null && code == 500; c = c.getSuperclass())
            {
                if (c.getSimpleName().endsWith("NotFoundException"))
                    code = 404;
            }
            setStatus(code);
        }

        @Override
        public synchronized void setContentType(MimeType type)
        {
            typeSet = true;
            // Text types get a UTF-8 charset, which matches the encoding writeAllText uses.
            String value = type.isText() ? type + "; charset=UTF-8" : type.toString();
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, value);
        }

        @Override
        public synchronized void setContentLength(long length)
        {
            response.getHeaders().put(HttpHeader.CONTENT_LENGTH, length);
        }

        @Override
        public synchronized OutputStream getOutputStream()
        {
            if (output == null)
            {
                // The wrapper counts bytes so writtenBytes() can tell handle() whether error text
                // may still be written. FilterOutputStream routes write(byte[]) through
                // write(byte[], int, int), so that path is counted too.
                output = new FilterOutputStream(Content.Sink.asOutputStream(response))
                {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        out.write(b, off, len);
                        written += len;
                    }

                    @Override
                    public void write(int b) throws IOException
                    {
                        out.write(b);
                        written++;
                    }
                };
            }
            return output;
        }

        @Override
        public void writeAllBytes(IBodyWriter writer)
        {
            // The body is buffered whole so Content-Length is exact before any byte is sent. A
            // failure is stored for getException() instead of thrown, and if the writer fails
            // nothing is sent.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try
            {
                writer.write(buf);
                setContentLength(buf.size());
                getOutputStream().write(buf.toByteArray());
            }
            catch (Exception ex)
            {
                exception = ex;
            }
        }

        @Override
        public void writeAllText(String text)
        {
            // text/plain only when no content type was set earlier.
            if (!typeSet)
                setContentType(MimeType.Text_Plain);
            writeAllBytes(out -> out.write(text.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public synchronized long writtenBytes()
        {
            return written;
        }

        @Override
        public Throwable getException()
        {
            return exception;
        }

        @Override
        public synchronized void complete()
        {
            // Runs its work once. Output is closed before success is signalled, and any failure
            // while closing is reported through callback.failed.
            if (completed)
                return;
            completed = true;
            try
            {
                if (output != null)
                    output.close();
                callback.succeeded();
            }
            catch (Throwable ex)
            {
                callback.failed(ex);
            }
        }
    }
}
