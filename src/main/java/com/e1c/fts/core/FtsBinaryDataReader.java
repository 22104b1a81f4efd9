/*
 * Stores uploaded binary data from a file request in the index's "files" folder and wraps it as a
 * docset. It opens the database, gets or creates the index, and requires the index to have a last
 * schema. It names the file after the request's unique-key values joined by "_" and encoded by the
 * database's file name encoder, replacing any earlier file of that name. The docset id joins the
 * same values with "; ", and closing the docset's closeable deletes the file and logs the removal.
 */
package com.e1c.fts.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.server.FtsFileRequest;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FtsBinaryDataReader
{
   public FtsDocset
   createDocset(IFtsServer dbs, FtsFileRequest request)
   {
      IFtsDatabase db = dbs.getOrOpenDatabase(request.dbName);
      
      IFtsIndexFoldersInfo indexFolders = db.getDbFoldersInfo().getIndexFolders(request.indexName);
      String filesFolder = Fn.buildPath(indexFolders.getIndexFolder(), "files");
      MaybeNew<IFtsIndex> idx = db.getOrCreateIndex(request.indexName);
      
      // The folder is created before the schema check, so it can exist even when the request is
      // rejected below.
      Fs.createFolderIfNotExists(filesFolder);

      IFtsDocSchema schema = idx.obj.getSchemas().getLastSchema();
      // Without a last schema there are no unique-key definitions to name the file, so the request
      // is refused.
      if (schema == null)
      {
         throw new FtsNotFoundException(
            "Index schema is not found. You can not put a file into an empty index.");
      }
      
      String fileName = makeFileName(request.attrs, schema, db.getDbFoldersInfo().getFnEncoder());
      String filePath = Fn.buildPath(filesFolder, fileName);
      // Any earlier file with the same key values is removed before the new data is written.
      Fs.deleteFileIfExists(filePath);

      // Try-with-resources closes the stream on every path, and I/O errors are rethrown unchecked.
      try (FileOutputStream fs = new FileOutputStream(filePath, false))
      { Io.copyStream(request.data, fs); }
      catch (FileNotFoundException ex)
      { throw UncheckedError.wrapError(ex); }
      catch (IOException ex)
      { throw UncheckedError.wrapError(ex); }
      
      // Example: key values "A" and "B" give docset id "A; B" and raw file name "A_B" before
      // encoding.
      String docsetId = Str.join("; ", getUniqueKeys(request.attrs, schema)).toString();
      var docList = new LineList<FtsDocument>();
      
      // The file's lifetime is tied to the docset: whoever closes the docset deletes the stored
      // file.
      Closeable tempFile = new Closeable()
      {
         @Override 
         public void close() throws IOException
         {
            Fs.deleteFileIfExists(filePath);
            idx.obj.getLogger().info(() -> "Temp file removed: " + fileName);
         }
      };
      
      return new FtsDocset(docsetId, schema, docList.getEnumeration(), tempFile);
   }
   
   protected LineList<String>
   getUniqueKeys(Map<String, String> attrs, IFtsDocSchema schema)
   {
      var keys = new LineList<String>();
      // Values follow the schema's attribute order; key attributes missing from the request are
      // skipped, so no matches give an empty list and an empty raw file name.
      schema.getAttrs().forEach((attrId, attrDef) ->
      {
         if (attrDef.uniqueKey)
         {
            String v = attrs.get(attrDef.id);
            if (v != null)
               keys.add(v);
         }
      });
      return keys;
   }
   
   protected String
   makeFileName(Map<String, String> attrs, IFtsDocSchema schema, IFileNameEncoder encoder)
   {
      List<String> keys = getUniqueKeys(attrs, schema);
      String rawFileName = Str.join("_", keys).toString();
      return encoder.encodeName(rawFileName);
   }
}
