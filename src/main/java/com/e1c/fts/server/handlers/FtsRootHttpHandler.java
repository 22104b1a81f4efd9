/*
 * Top-level HTTP handler that first checks IP permissions, then asks the request for successive
 * handlers until one returns something other than FindNextHandler. Any failure, including a
 * missing handler or an exception stored on the response, is logged and written back as an error
 * response whose format depends on configuration. Logging goes to the common log and, unless the
 * exception is already marked as logged, also to the logger of the database named in the URI.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.collection.IReadSet;
import com.e1c.base.funcs.Act1;
import com.e1c.base.log.ILightLog;
import com.e1c.base.net.MimeType;
import com.e1c.base.secure.IPermission;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IHttpHandler;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.exception.LoggedException;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.exception.FtsDatabaseClosedException;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.api.exception.FtsUriPathNotFoundException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.FtsErrorInfo;
import com.e1c.fts.server.FtsHttpConfig;
import com.e1c.fts.server.FtsHttpDependencies;

import java.util.Objects;

/** Root handler of all requests, intended for write pretty-formatted exception */
public class FtsRootHttpHandler implements IHttpHandler {

	protected final FtsHttpDependencies deps;
	protected final ILightLog log;
	protected final FtsHttpConfig cfg;

	public FtsRootHttpHandler(FtsHttpDependencies deps) {
		this.deps = Objects.requireNonNull(deps);
		// The configuration is read once here, so later changes behind the supplier are not seen
		// by this handler.
		this.cfg = Objects.requireNonNull(deps.config.get());
		this.log = IFtsLogManager.Instance.get().getCommonLog();
	}

	@Override
	public Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		try {
			// A permission failure is written without logging and returns before any handler in
			// the chain runs.
			checkPermissions(request);
		}
		catch (SecurityException ex) {
			writeException(request, response, ex);
			return Result.Handled;
		}

		try {
			Result hResult = Result.FindNextHandler;
			while (hResult == Result.FindNextHandler) {
				// Each call advances through the request's handler chain; null means the chain was
				// exhausted without handling, which is reported as a path-not-found error carrying
				// the local path joined by "/".
				IHttpHandler handler = request.getNextHandler();

				if (handler == null) {
					String localPath = Str.join("/", request.localContextPath()).toString();
					throw new FtsUriPathNotFoundException(localPath);
				}

				hResult = handler.handle(request, response);
			}

			// A handler may record an exception on the response instead of throwing it; rethrowing
			// it sends it through the same logging and error writing.
			if (response.getException() != null) {
				throw response.getException();
			}

			response.complete();
		}
		catch (Throwable ex) {
			tryLogException(request, ex);
			writeException(request, response, ex);
		}

		return Result.Handled;
	}

	protected boolean tryLogException(IBaseHttpRequest request, Throwable throwable) {
		/* Log */
		log.error(() -> Str.concat(
				"Handle request failed.",
				" Remote address: ", request.getRemoteAddr(),
				", URI: ", request.getUri()
		));

		// The common-log line with address and URI is always written. Returning false here skips
		// the database log for exceptions already marked as logged, so they are not recorded
		// twice.
		if (LoggedException.has(throwable)) {
			return false;
		}

		getLogger(FtsParams.dbName(request)).error(throwable);
		return true;
	}

	protected void writeException(IBaseHttpRequest request, IBaseHttpResponse response, Throwable throwable) {

		try {

			if (throwable instanceof SecurityException) {
				SecurityException sec = (SecurityException) throwable;
				throwable = handleSecurityException(sec, request.getRemoteAddr());
			}

			/* Write result */
			response.setStatus(throwable);

			/* Empty content */
			if (response.writtenBytes() == 0 && throwable instanceof Exception) {
				/* Exception handling */
				Exception ex = (Exception) throwable;

				// Reached only when nothing has been written yet and the throwable is an
				// Exception, so Errors and partly written responses get a status only. Security
				// failures get short text, and other exceptions get detailed text.
				if (cfg.writeSimpleTextException) {
					String errorText;

					if (ex instanceof SecurityException) {
						errorText = ErrorTools.makeShortText(ex);
					}
					else {
						errorText = ErrorTools.makeDetailedText(ex);
					}

					response.writeAllText(errorText);
				}
				else {
					FtsErrorInfo errorInfo = deps.convertExToInfo.get().convert(ex);
					response.setContentType(MimeType.Text_Xml);
					response.writeAllBytes(buf -> {
						deps.ftsWriters.get()
								.getErrorInfoWriter()
								.writeErrorInfo(buf, errorInfo);
					});
				}
			}
		}
		finally {
			// Completing in finally ends the response even when building the error body itself
			// throws.
			response.complete();
		}
	}

	protected void checkPermissions(IBaseHttpRequest request) throws SecurityException {
		if (cfg.useIpPermissions) {
			checkIpPermissions(request);
		}
	}

	protected void checkIpPermissions(IBaseHttpRequest request) throws SecurityException {
		String remoteAddress = request.getRemoteAddr();


		IReadSet<IPermission> have = deps.ipPermissions.get().getPermissions(remoteAddress);
		// An address with no permissions at all is rejected; the kinds of permission held are not
		// checked.
		if (have.knownSize() == 0) {
			throw new SecurityException();
		}
	}

	/**
	 * Being synchronized, concurrent denied requests take turns in this one-second sleep, so each
	 * waits at least a second before its error is written.
	 */
	protected synchronized SecurityException handleSecurityException(SecurityException ex, String remoteAddr) {
		/* Wait */
		ThreadSleep.sleepCancelable(1000);
		return ex;
	}

	protected ILightLog getLogger() {
		/* Default fallback */
		ILightLog log = this.log;

		if (log == null) {
			log = IFtsLogManager.Instance.get().getCommonLog();
		}

		return log;
	}

	protected ILightLog getLogger(String dbName) {
		// An empty name, or a database that is missing or closed, falls back to the common log.
		// Any other failure while opening is itself logged there. Looking up a logger may open the
		// database.
		if (Str.isEmpty(dbName)) {
			return getLogger();
		}

		try {
			return getOrOpenDb(dbName).getLogger();
		}
		catch (FtsDbNotFoundException | FtsDatabaseClosedException ignore) {
			return getLogger();
		}
		catch (Exception ex) {
			/* Unexpected, erroneous state */
			ILightLog log = getLogger();
			log.error(ex);
			return log;
		}
	}

	protected IFtsDatabase getOrOpenDb(String dbName) throws FtsDbNotFoundException {
		return deps.server.get().getOrOpenDatabase(dbName);
	}

	protected void dbReadLock(String dbName, Act1<IFtsDatabase> sync)
			throws FtsDatabaseClosedException, FtsDbNotFoundException {
		// If the database turns out to be closed, it is fetched again and the read lock retried
		// once; a second failure propagates to the caller.
		try {
			getOrOpenDb(dbName).readLock(sync);
		}
		catch (FtsDatabaseClosedException ex) {
			/* One retry in case of removed/closed database */
			IFtsDatabase db = getOrOpenDb(dbName);
			db.readLock(sync);
		}
	}

}
