// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// analysed, stored text field that also keeps term vectors with positions and offsets, written from its uses in this project.
package com.e1c.lucene.document;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

public class VecTextField extends Field
{
    public static final FieldType TYPE_STORED = newType(true);
    public static final FieldType TYPE_NOT_STORED = newType(false);

    public VecTextField(String name, String value, Store store)
    {
        super(name, value, store == Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
    }

    protected static FieldType newType(boolean stored)
    {
        FieldType type = new FieldType();
        type.setTokenized(true);
        type.setStored(stored);
        type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
        type.setStoreTermVectors(true);
        type.setStoreTermVectorPositions(true);
        type.setStoreTermVectorOffsets(true);
        type.freeze();
        return type;
    }
}
