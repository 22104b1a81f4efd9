// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// value converters by attribute type, written from its uses in this project.
package com.e1c.lucene.convert.api;

import com.e1c.fts.api.model.FtsType;

public interface IFtsFieldConvertersProvider
{
    FieldConverters getConverters(FtsType type);
}
