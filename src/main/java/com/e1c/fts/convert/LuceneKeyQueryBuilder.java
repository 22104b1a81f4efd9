/*
 * Builds a Lucene query that finds an indexed document by its unique-key attributes. For each
 * schema attribute marked uniqueKey, the document's value is converted to its Lucene form and
 * becomes an exact query on the attribute's full field name. String values that the analyzer
 * splits into several terms are queried as that term list. A single key query is returned as is,
 * several are combined as required clauses, and a document yielding none raises
 * FtsUniqueKeyNotFoundInSchema.
 */
package com.e1c.fts.convert;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.core.text.Str;
import com.e1c.fts.api.exception.FtsUniqueKeyNotFoundInSchema;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.lucene.convert.api.FieldConverters;
import com.e1c.lucene.convert.api.IFtsFieldConvertersProvider;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

@Threadsafe
@Stateless
public class LuceneKeyQueryBuilder
{
   protected final IFtsFieldConvertersProvider converters;
   protected final QueryFactory queryFactory;
   
   public LuceneKeyQueryBuilder(IFtsFieldConvertersProvider converters, Analyzer queryAnalyzer)
   {
      this.converters = Objects.requireNonNull(converters);
      // The same analyzer is passed for both analyzer parameters, so key values are split the same
      // way in both roles.
      queryFactory = new QueryFactory(null, queryAnalyzer, queryAnalyzer);
   }
   
   public Query
   makeKeyQuery(FtsDocument doc)
   {
      List<Query> queries = new ArrayList<>();
      
      doc.schema.getAttrs().forEach((String attrId, FtsAttrDef attrDef) ->
      {
         if (attrDef.uniqueKey)
         {
            // Every unique-key attribute of the schema is expected to be present among the
            // document's attributes, since attr is used without a check.
            FtsAttr attr = doc.getAttrs().get(attrDef.id);
            FieldConverters conv = converters.getConverters(attr.type);
            
            String field = FtsAttrId.makeFullName(attr);

            Object value = conv.originalToLucene.convert(attr.value);
            if (value instanceof String)
            {
               ILineList<String> terms = queryFactory.splitToTerms(field, (String) value);
               // A value that analyzes to one term stays a plain string; a value that splits into,
               // say, two terms is replaced by that two-term list.
               if (terms.size() > 1)
                  value = terms;
            }
            
            Query query = queryFactory.newExactQuery(field, value);
            // Keys for which the factory returns null are skipped; if all are skipped, the error
            // below is raised.
            if (query != null)
               queries.add(query);
         }
      });
      
      if (queries.isEmpty())
      {
         throw new FtsUniqueKeyNotFoundInSchema(Str.concat(
            "Can not find any unique key in schema. ",
            "Index: ", doc.getIndexName(),
            ", Schema version: ", doc.schema.getId().getSchemaVersion()
         ));
      }
      
      if (queries.size() == 1)
         return queries.get(0);
      else
         return queryFactory.combineMustQueries(queries);
   }
   
   public Query[]
   makeKeyQueries(IReadList<FtsDocument> batch)
   {
      // One query per document in batch order; an exception for any document aborts the whole
      // batch.
      var queries = new Query[batch.knownSize()];
      for (int i = 0; i < batch.knownSize(); i++)
      {
         queries[i] = makeKeyQuery(batch.get(i));
      }
      return queries;
   }
}
