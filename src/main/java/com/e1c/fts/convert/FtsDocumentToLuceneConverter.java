/*
 * Converts FtsDocument objects into Lucene documents and collects them in ConvertResults, with
 * converted output in luceneDocs and rejected sources in badDocuments. Each document gets the
 * schema version, the fields made by per-type attribute converters, and text fields for named
 * fields, title, tags and content. Short content with no title copy goes into a single Lucene
 * document. Otherwise the content is cut into overlapping portions, and every portion gets its own
 * copy of the shared fields, so one source can yield several Lucene documents. convert catches
 * failures and records them on the source document, so they are reported rather than thrown.
 */
package com.e1c.fts.convert;

import com.e1c.base.collection.IReadList;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.MapSeldomPut;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsField;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.lucene.convert.api.IFtsAttrToFieldConverters;
import com.e1c.lucene.document.VecTextField;
import com.e1c.lucene.text.ContentSplitter;
import com.e1c.lucene.text.ContentSplitterWithOverlap;
import com.e1c.lucene.text.api.ITextMarkupTools;
import com.e1c.meta.Dto;
import com.e1c.meta.Stateless;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexableField;

@Stateless
public class FtsDocumentToLuceneConverter
{
   protected final IFtsAttrToFieldConverters converters;
   protected ContentSplitterWithOverlap contentSplitter;
   protected boolean copyTitleToContent;
      
   public
   FtsDocumentToLuceneConverter(IFtsAttrToFieldConverters converters, 
      ITextMarkupTools textMarkupTools, 
      int contentFieldMaxSize,
      boolean copyTitleToContent)
   {
      this.converters = Objects.requireNonNull(converters);
      // Math.max puts a floor of 128 under the portion size: a configured 50 becomes 128, while
      // 4000 stays 4000.
      this.contentSplitter = new ContentSplitterWithOverlap(
         Math.max(128, contentFieldMaxSize), textMarkupTools);
      this.copyTitleToContent = copyTitleToContent;
   }

   public ConvertResults 
   convert(IReadList<FtsDocument> batch)
   {
      var results = new ConvertResults();
      // Every document goes into the same results object, and convert(results, doc) catches
      // per-document exceptions, so one bad document does not stop the rest of the batch.
      for (int i = 0; i < batch.knownSize(); i++)
         convert(results, batch.get(i));
      return results;
   }
   
   public ConvertResults
   convert(FtsDocument doc)
   {
      return convert(new ConvertResults(), doc);
   }
   
   public ConvertResults 
   convert(ConvertResults results, FtsDocument doc)
   {
      // A document that already carries an error is passed through as bad without any conversion
      // attempt.
      if (doc.getError() != null)
      {
         results.badDocuments.add(doc);
         return results;
      }
      
      // Any exception is stored on the document, which is then reported as bad instead of the
      // exception propagating. This includes a unique-key attribute failure rethrown by addAttrs.
      try
      {
         return convertInternal(results, doc);
      }
      catch(Exception ex)
      {
         doc.setError(ex);
         results.badDocuments.add(doc);
         return results;
      }
   }
   
   protected ConvertResults
   convertInternal(ConvertResults results, FtsDocument doc)
   {
      IFtsDocSchema schema = doc.schema;
      
      int version = schema.getId().getSchemaVersion();
      var document = new Document();
      // The version goes in twice under "_ver": the IntPoint makes it searchable by value or
      // range, and the StoredField makes it readable from hits, since a point field is not stored.
      document.add(new IntPoint("_ver", version));
      document.add(new StoredField("_ver", version));
      
      // If any attribute fails, the whole document is rejected and the partly filled Lucene
      // document is dropped, so luceneDocs gets nothing for it.
      Map<String, Exception> badAttrs = addAttrs(document, doc);
      if (badAttrs.size() > 0)
      {
         doc.setBadAttrs(badAttrs);
         results.badDocuments.add(doc);
         return results;
      }

      for (FtsField f : doc.getFields().values())
      {
         document.add(textToField(f.id, f.value));
      }
      
      if (!doc.getTitle().isEmpty())
      {
         document.add(textToField("title", doc.getTitle()));
      }

      if (!doc.getTags().isEmpty())
      {
         document.add(textToField("tags", doc.getTags()));
      }

      // Splitting is skipped only when the title is not copied and the content length, separators
      // included, fits one portion. For example, lines of 60 and 66 chars give 60+66+2=128, which
      // fits a 128 maximum.
      boolean splitOptimization = !copyTitleToContent
         && calcContentSize(doc) <= contentSplitter.getContentMaxSize();

      if (splitOptimization)
      {
         // The \r\n join matches the two characters per separator that calcContentSize counts, so
         // the checked size equals the stored length.
         String content = String.join("\r\n", doc.getContent());
         document.add(textToField("content", content));
         results.luceneDocs.add(document);
         return results;
      }

      String title = "";
      if (copyTitleToContent)
         title = doc.getTitle();

      List<Document> luceneDocs = new ArrayList<>();
      // The splitter gets the title only when copyTitleToContent is set; otherwise it gets an
      // empty string.
      List<String> portions = splitContent(title, doc.getContent());
      for (String portion: portions)
      {
         // Each portion's document repeats _ver, the attributes, the named fields, the title and
         // the tags next to its own slice of content.
         Document copy = copyDoc(document);
         copy.add(textToField("content", portion));
         luceneDocs.add(copy);
      }

      // Portions are published only after all are built, so an exception inside the loop leaves
      // luceneDocs untouched for this document.
      results.luceneDocs.addAll(luceneDocs);
      return results;
   }

   protected int
   calcContentSize(FtsDocument doc)
   {
      int count = 0;
      List<String> content = doc.getContent();

      // Note: Counts two characters for each \r\n separator between lines
      for (String s : content)
         count += s.length();

      // Example: content ["ab","cde","f"] gives 6 chars plus (3-1)*2=4 separator chars, 10 in all;
      // an empty list gives 0.
      if (!content.isEmpty())
         count += ((content.size() - 1) * 2);

      return count;
   }

   protected List<String>
   splitContent(String title, List<String> content)
   {
      return LineList.copy(contentSplitter.splitContent(title, content), ContentSplitter.Portion::toString);
   }

   protected Map<String, Exception>
   addAttrs(Document to, FtsDocument from)
   {
      // Maps each failed attribute id to its exception; an empty map means every attribute
      // converted.
      MapSeldomPut<String, Exception> badAttrs = new MapSeldomPut<>();

      for (FtsAttr docAttr : from.getAttrs().values())
      {
         IDirectConvert<FtsAttr, Field[]> conv = converters.getConverter(docAttr.type);
         
         Field[] fields = null;
         try
         { fields = conv.convert(docAttr); }
         catch (Exception ex)
         {
            // A failure on a unique-key attribute is rethrown, failing the whole document in
            // convert. Other failures are recorded, and the loop goes on with the next attribute.
            boolean uniqueKey = from.schema.getAttr(docAttr.id).uniqueKey;
            if (uniqueKey)
               throw ex;
            
            badAttrs.put(docAttr.id, ex);
         }
         
         // fields stays null after a caught failure, so a failed attribute adds nothing to the
         // document.
         if (fields != null)
         {
            for (Field field : fields)
               to.add(field);
         }
      }
      
      return badAttrs.getMap();
   }
   
   protected Field
   textToField(String id, String text)
   {
      // Every text field is stored, so title, tags, named fields and content can be read back from
      // search hits.
      return new VecTextField(id, text, Field.Store.YES);
   }
   
   protected Document
   copyDoc(Document doc)
   {
      // The new document holds the same field objects as the source; only the list is new, so the
      // copies share field instances.
      Document copy = new Document();

      for (IndexableField field: doc)
         copy.add(field);

      return copy;
   }

   /**
    * Both lists keep growing across calls that pass the same instance, which is how the batch
    * overload gathers all output.
    */
   @Dto
   public static class ConvertResults
   {
      public final LineList<Document> luceneDocs = new LineList<>();
      public final LineList<FtsDocument> badDocuments = new LineList<>();
   }
}
