/*
 * Carries out admin commands picked by the first request verb: clear, remove, close, register and
 * server stop. Verbs it does not know return FindNextHandler, so another handler can take the
 * request. Each command reads the database name and options from the URI function map through
 * FtsParams and calls the search server from deps. Status codes carry the outcome: 404 for a
 * database that is not found, 405 for a refused action, 201 for a new database and 204 before a
 * stop.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.BoxedInt;
import com.e1c.base.MaybeNew;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.core.concurrent.ThreadTask;
import com.e1c.core.locale.LocaleTools;
import com.e1c.core.text.parsers.Parser;
import com.e1c.fts.api.core.ClearDbFlags;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.server.FtsHttpDependencies;

public class FtsAdminHttpHandler extends FtsRootHttpHandler {

	public FtsAdminHttpHandler(FtsHttpDependencies deps) {
		super(deps);
	}

	@Override
	public IHttpHandler.Result handle(IBaseHttpRequest request, IBaseHttpResponse response) {
		switch (request.verb(0)) {
			case "clear": {
				this.clear(request, response);
				break;
			}

			case "remove": {
				this.remove(request, response);
				break;
			}

			case "close": {
				this.close(request, response);
				break;
			}

			case "register": {
				this.register(request, response);
				break;
			}

			case "server": {
				IUriFuncMap funcs = request.getUri().getFunctionMap();
				// A server verb with neither a stop nor a close function does nothing but still
				// returns Handled.
				if (funcs.getFunc("stop") != null || funcs.getFunc("close") != null) {
					this.stop(request, response);
				}

				break;
			}

			case "monitoring": {

				// Returns Handled without setting a status or writing a body.
				return IHttpHandler.Result.Handled;
			}

			default:
				return IHttpHandler.Result.FindNextHandler;

		}

		return IHttpHandler.Result.Handled;
	}

	protected void close(IBaseHttpRequest req, IBaseHttpResponse res) {
		String dbName = FtsParams.dbName(req.getUri().getFunctionMap());
		// closeDb returning false is answered with 404; on true the default status stays.
		if (!this.deps.server.get().closeDb(dbName)) {
			res.setStatus(404);
		}
	}

	protected void stop(IBaseHttpRequest req, IBaseHttpResponse res) {
		String userIp = req.getRemoteAddr();
		IBaseHttpServer srv = req.getServer();
		// A null server means stopping over HTTP is turned off, so the reply is 405 and the
		// caller's address is logged.
		if (srv == null) {
			res.setStatus(405);
			this.log.error("Server cannot be stopped from http-command. This feature is turned off."
				+ " User ip: " + userIp);

			return;
		}

		res.setStatus(204);

		// The 204 reply is completed first and the stop runs on its own thread, so the client gets
		// its answer before shutdown; finally starts the stop even if complete throws.
		try {
			res.complete();
		} finally {
			ThreadTask.start("Stop server task.", () -> {
				this.log.info("Stopping server started from http-command. User ip: " + userIp);
				srv.stop();
				this.log.info("Server stopped from http-command. User ip: " + userIp);
				return 1;
			});
		}
	}

	protected void register(IBaseHttpRequest req, IBaseHttpResponse res) {
		IUriFuncMap fm = req.getUri().getFunctionMap();
		FtsDbParams params = new FtsDbParams(FtsParams.dbName(fm));
		params.estimatedSize = fm.getArg("size", 0, Parser.of(-1L));
		params.locale = LocaleTools.findLocale(FtsParams.locale(fm));
		params.tokenizer = FtsParams.tokenizer(fm);
		params.strictSearch = FtsParams.strictSearch(fm);
		params.dynamicSynonyms = FtsParams.dynamicSynonyms(fm);
		params.staticSynonyms = FtsParams.staticSynonyms(fm);

		MaybeNew<IFtsDatabase> db;
		String customDbPath = FtsParams.customDbPath(fm);
		// An empty custom path calls the overload without a path; any other value is passed to
		// getOrCreateDatabase with the params.
		if (customDbPath.isEmpty())
			db = deps.server.get().getOrCreateDatabase(params);
		else
			db = deps.server.get().getOrCreateDatabase(customDbPath, params);

		// Dictionaries are read from the body only for a database created by this call, and 201
		// marks that creation; an existing database gets neither.
		if (db.isNew) {
			trySaveDictionaries(fm, req, db.obj);
			res.setStatus(201);
		}
	}

	protected boolean trySaveDictionaries(
			IUriFuncMap funcs,
			IBaseHttpRequest request,
			IFtsDatabase db
	) {
		// Without a dictionaries or dict argument the body is not read and false is returned.
		String dictName = funcs.getArg(0, "dictionaries", "dict");
		if (dictName == null)
			return false;

		IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
		BoxedInt countLoaded = BoxedInt.of(0);
		// Matching ignores case: 'all' adds the count from saveAndApplyDictionaries, 'synonyms'
		// saves and applies the body and counts one, and any other name loads nothing, so the
		// method returns false.
		switch (dictName.toLowerCase()) {
			case "all": {
				countLoaded.value += dictManager.saveAndApplyDictionaries(request.getInputStream());
				break;
			}
			case "synonyms": {
				dictManager.loadAndApplySynonyms(dictManager.saveSynonyms(request.getInputStream()));
				countLoaded.value++;
				break;
			}
		}

		return countLoaded.value > 0;
	}

	protected void clear(IBaseHttpRequest req, IBaseHttpResponse res) {
		IUriFuncMap fm = req.getUri().getFunctionMap();

		String dbName = FtsParams.dbName(fm);

		IFtsDatabase db;
		// A database that getOrOpenDb cannot find is answered with 404 before any flags are read.
		try {
			db = this.getOrOpenDb(dbName);
		} catch (FtsDbNotFoundException ce) {
			res.setStatus(404);
			return;
		}

		// 'clear' maps to RemoveAllLogs, 'keep' to None, and any other value to RemoveChangeLogs.
		String logs = fm.getArg("logs", 0, Parser.of("clear"));
		ClearDbFlags flags = ClearDbFlags.RemoveChangeLogs;
		if (logs.equals("clear"))
			flags = ClearDbFlags.RemoveAllLogs;
		else if (logs.equals("keep"))
			flags = ClearDbFlags.None;

		// Only databases that implement IFtsDatabaseAdmin can be cleared; others get 405.
		if (!(db instanceof IFtsDatabaseAdmin)) {
			res.setStatus(405);
			return;
		}

		((IFtsDatabaseAdmin)db).clearDb(flags);
	}

	protected void remove(IBaseHttpRequest req, IBaseHttpResponse res) {
		String dbName = FtsParams.dbName(req.getUri().getFunctionMap());
		// Unlike close, removal sets no status whatever removeDb does.
		this.deps.server.get().removeDb(dbName);
	}

}
