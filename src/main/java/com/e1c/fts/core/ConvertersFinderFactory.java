/*
 * Creates ConvertersFinder instances over the value converters held by the root dependencies.
 * Input can be a list of indices, an enumerable of schema sets, or one schema set. For an index
 * list, each index is mapped to its schema set, so the finder sees the schemas of all given
 * indices.
 */
package com.e1c.fts.core;

import com.e1c.base.collection.Enumerable;
import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.MappedReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.lucene.convert.ConvertersFinder;
import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.convert.api.IConvertersFinderFactory;

public class ConvertersFinderFactory implements IConvertersFinderFactory
{
   /**
    * deps is read on each call, so every finder uses whatever valueConverters deps holds at
    * creation time.
    */
   protected FtsRootDependencies deps;
   
   public ConvertersFinderFactory(FtsRootDependencies deps)
   { this.deps = deps; }
   
   @SuppressWarnings({ "rawtypes", "unchecked" })
   @Override
   public IConvertersFinder
   createConvertersFinder(IReadList<IFtsIndex> indices)
   {
      // Each element of indices is mapped to its getSchemas() result; the raw list is then cast
      // and passed as an Enumerable of schema sets.
      MappedReadList list = new MappedReadList(
         indices, 
         index -> ((IFtsIndex) index).getSchemas());
      return new ConvertersFinder(deps.valueConverters, (Enumerable<IFtsIndexSchemas>) list);
   }
   
   public IConvertersFinder createConvertersFinder(Enumerable<IFtsIndexSchemas> schemas)
   { return new ConvertersFinder(deps.valueConverters, schemas); }
   
   @Override
   public IConvertersFinder
   createConvertersFinder(IFtsIndexSchemas schema)
   { return new ConvertersFinder(deps.valueConverters, schema); }
}
