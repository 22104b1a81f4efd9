/*
 * Serves a database's synonym dictionaries over HTTP for requests whose first verb is "synonyms",
 * choosing the operation from the second verb. Every operation opens or reuses the named database
 * and works through its dictionaries manager. Replace and merge change a dictionary and then
 * reload it with loadAndApplySynonyms. Find, read and exists only query it, answering with XML or
 * with a status of 200 or 204.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.FtsSynonyms;
import com.e1c.fts.api.dictionaries.IFtsDbDictionariesManager;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.SynonymGroup;
import com.e1c.fts.api.serialization.IFtsSynonymsReader;
import com.e1c.fts.api.serialization.IFtsSynonymsWriter;
import com.e1c.fts.server.FtsHttpDependencies;

import java.util.Arrays;

public class FtsDictionariesHttpHandler extends FtsRootHttpHandler {

  public FtsDictionariesHttpHandler(FtsHttpDependencies deps) {
    super(deps);
  }

  @Override
  public Result handle(IBaseHttpRequest request, IBaseHttpResponse response) {
    // Two levels of verbs are matched. Anything other than "synonyms" followed by a known second
    // verb is passed to the next handler, and "exists" and "exist" are treated as the same
    // operation.
    switch (request.verb(0)) {
      case "synonyms":
        switch (request.verb(1)) {
          case "replace":
            synonymsReplace(request, response);
            return Result.Handled;
          case "merge":
            synonymsMerge(request, response);
            return Result.Handled;
          case "find":
            findSynonyms(request, response);
            return Result.Handled;
          case "read":
            readSynonyms(request, response);
            return Result.Handled;
          case "exists":
          case "exist":
            hasSynonyms(request, response);
            return Result.Handled;
          default:
            return Result.FindNextHandler;
        }
      default:
        return Result.FindNextHandler;
    }
  }


  protected void synonymsReplace(IBaseHttpRequest req, IBaseHttpResponse res) {
    String dbName = FtsParams.dbName(req);

    IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
    IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
    // saveSynonyms takes the raw request body and reports which dictionary type it stored.
    // Applying that type next is what makes the saved content take effect.
    FtsSynonymDictionaryType type = dictManager.saveSynonyms(req.getInputStream());
    dictManager.loadAndApplySynonyms(type);
    res.setStatus(200);
    // The response is an explicit empty 200 body.
    res.setContentLength(0);
  }

  protected void synonymsMerge(IBaseHttpRequest req, IBaseHttpResponse res) {
    String dbName = FtsParams.dbName(req);

    IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
    IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
    IFtsSynonymsReader reader = deps.ftsReaders.get().getSynonymsReader();
    // Unlike replace, the body is parsed into synonyms first, and addSynonyms merges them into the
    // dictionary whose type it returns. That type is then reapplied.
    FtsSynonymDictionaryType type = dictManager.addSynonyms(reader.readSynonyms(req.getInputStream()));
    dictManager.loadAndApplySynonyms(type);
    res.setStatus(200);
    res.setContentLength(0);
    res.complete();
  }

  protected void findSynonyms(IBaseHttpRequest req, IBaseHttpResponse res) {
    String dbName = FtsParams.dbName(req);
    String synonym = FtsParams.Dict.synonym(req.getUri());
    FtsSynonymDictionaryType type = FtsParams.Dict.type(req.getUri());

    // An empty search term answers 204 at once, without opening the database.
    if (synonym.isEmpty()) {
      res.setStatus(204);
      return;
    }

    IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
    IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();

    IWordSynonymsReader dict = null;

    // Only Dynamic selects the dynamic dictionary; any other type, the static one.
    if (type == FtsSynonymDictionaryType.Dynamic) {
      dict = dictManager.getAppliedDynamicSynonyms();
    } else {
      dict = dictManager.getAppliedStaticSynonyms();
    }

    // A null dictionary means none of that type has been applied, so the response is 204 rather
    // than an error.
    if (dict == null) {
      res.setStatus(204);
      return;
    }

    // The search term is normalized by the dictionary itself, so the lookup key matches how that
    // dictionary stores its entries.
    String[] key = dict.getNormalizedKey(synonym);

    SynonymGroup group = dict.findSynonyms(key);

    if (group == null) {
      res.setStatus(204);
      return;
    }

    // The single matching group is copied and wrapped as one list containing one group. This lets
    // it use the same writer format as a full dictionary.
    IFtsSynonymEnumeration result = FtsSynonyms.wrap(type,
      Arrays.asList(
        Arrays.asList(group.copy())));

    IFtsSynonymsWriter writer = deps.ftsWriters.get().getSynonymsWriter();
    res.setContentType(MimeType.Text_Xml);
    res.writeAllBytes(out -> {
      writer.writeSynonyms(out, result);
      // Status 200 is set only after the XML has been written into the buffer.
      res.setStatus(200);
    });
  }

  protected void readSynonyms(IBaseHttpRequest req, IBaseHttpResponse res) {
    String dbName = FtsParams.dbName(req);
    FtsSynonymDictionaryType type = FtsParams.Dict.type(req.getUri());

    IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
    IFtsDbDictionariesManager dictManager = db.getUserServices().getDictionariesManager();
    // The callback writes the dictionary straight to the response stream, setting content type and
    // 200 first. When readSynonyms returns false, the status becomes 204.
    boolean hasDict = dictManager.readSynonyms(type, dict -> {
      IFtsSynonymsWriter writer = deps.ftsWriters.get().getSynonymsWriter();
      res.setContentType(MimeType.Text_Xml);
      res.setStatus(200);
      writer.writeSynonyms(res.getOutputStream(), dict);
    });

    if (!hasDict) {
      res.setStatus(204);
    }
  }

  protected void hasSynonyms(IBaseHttpRequest req, IBaseHttpResponse res) {
    String dbName = FtsParams.dbName(req);
    FtsSynonymDictionaryType type = FtsParams.Dict.type(req.getUri());

    IFtsDatabase db = deps.server.get().getOrOpenDatabase(dbName);
    IFtsDbDictionariesManager mngr = db.getUserServices().getDictionariesManager();

    // Existence is reported only through the status: 200 when a dictionary of the requested type
    // exists, otherwise 204.
    if (mngr.hasSynonyms(type)) {
      res.setStatus(200);
    } else {
      res.setStatus(204);
    }
  }

}
