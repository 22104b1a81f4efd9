// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// converters of stored Lucene fields back to attributes, by type, written from its uses in this project.
package com.e1c.lucene.convert.api;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

public interface IFieldToFtsAttrConverters
{
    IDirectConvert<IndexableField, FtsAttr> getConverter(FtsType type);
}
