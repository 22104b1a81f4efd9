/*
 * Creates analyzer maps and caches one original per tokenizer kind: Standard, and
 * decompose-by-suffixes for every other value. The first call for a kind builds the map from five
 * analyzer-factory descriptions, covering strict, stem and combined indexing and stem and strict
 * queries. These descriptions run over the languages reported by the factory class, and that
 * instance is returned. Later calls wrap the cached original in a new AnalyzerMap with the
 * caller's default languages. The cached original keeps the defaults from the first call.
 */
package com.e1c.fts.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.locale.LangCode;
import com.e1c.core.Singleton;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.lucene.analysis.AnalyzerFactory1c_DecomposeBySuffixes;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Standard;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.analysis.api.IAnalyzerFactory;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.meta.IsFactory;
import com.e1c.meta.NotNull;

import java.lang.reflect.InvocationTargetException;

@IsFactory
public class AnalyzerMapFactory
{
   /**
    * Lazily filled holders, one per tokenizer kind, living as long as this factory.
    */
   protected final Singleton<AnalyzerMap> originalMap_forDecompose = new Singleton<>();
   protected final Singleton<AnalyzerMap> originalMap_forStandard = new Singleton<>();
   
   public IAnalyzerMap
   createAnalyzerMap(FtsTokenizer tokenizer, 
      @NotNull LangCode defaultLangForIndexing, 
      @NotNull LangCode defaultLangForQueries)
   throws ObjectNotFoundException
   {
      Singleton<AnalyzerMap> original = getOriginalMap(tokenizer);
      MaybeNew<AnalyzerMap> map = original.getOrCreate(() -> createAnalyzerMapInternal(
         defaultLangForIndexing, 
         defaultLangForQueries,
         getAnalyzerFactory(tokenizer)));
            
      // The first caller receives the cached original itself, because it was just built with this
      // caller's defaults.
      if (map.isNew)
         return map.obj;
      
      // Later callers get a new map derived from the cached original but carrying their own
      // default languages.
      return new AnalyzerMap(map.obj, defaultLangForIndexing, defaultLangForQueries);
   }
   
   protected AnalyzerMap
   createAnalyzerMapInternal(
      @NotNull LangCode defaultLangForIndexing, 
      @NotNull LangCode defaultLangForQueries,
      Class<? extends IAnalyzerFactory> factory,
      Object... factoryArgs)
   {
      // The same language set feeds all five factory descriptions.
      IReadSet<LangCode> codes = getSupportedLangCodes(factory);
      
      var factories = new AnalyzerFactoryInfo[] {
         AnalyzerFactoryInfo.forStrictIndexing(codes, factory),
         AnalyzerFactoryInfo.forStemIndexing(codes, factory),
         AnalyzerFactoryInfo.forStrictAndStemIndexing(codes, factory),
         AnalyzerFactoryInfo.forStemQuery(codes, factory),
         AnalyzerFactoryInfo.forStrictQuery(codes, factory) };
      
      return new AnalyzerMap(factories, defaultLangForIndexing, defaultLangForQueries);
   }
   
   protected Singleton<AnalyzerMap>
   getOriginalMap(FtsTokenizer tokenizer)
   {
      // Any tokenizer other than Standard, null included, selects the decompose cache;
      // getAnalyzerFactory uses the same test, so the cache and the factory class always match.
      if (tokenizer == FtsTokenizer.Standard)
         return originalMap_forStandard;
      else
         return originalMap_forDecompose;
   }
   
   protected Class<? extends IAnalyzerFactory>
   getAnalyzerFactory(FtsTokenizer tokenizer)
   {
      if (tokenizer == FtsTokenizer.Standard)
         return AnalyzerFactory1c_Standard.class;
      else
         return AnalyzerFactory1c_DecomposeBySuffixes.class;
   }
   
   @SuppressWarnings("unchecked")
   protected IReadSet<LangCode>
   getSupportedLangCodes(Class<?> factory)
   {
      // Calls a public static no-argument getSupportedLangCodes on the factory class by
      // reflection; invoke(null) needs the method to be static. Access, invocation and
      // missing-method errors are all rethrown as unchecked errors.
      try 
      { return (IReadSet<LangCode>) factory.getMethod("getSupportedLangCodes").invoke(null); }
      catch (IllegalAccessException | InvocationTargetException ex)
      { throw UncheckedError.wrapError(ex); }
      catch (NoSuchMethodException ex)
      { throw UncheckedError.wrapError(ex); }
   }
}
