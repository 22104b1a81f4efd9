// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// stored fields of a found document loaded up front, by name, written from its uses in this project.
package com.e1c.lucene.search;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.apache.lucene.document.DocumentStoredFieldVisitor;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredFields;

public class PreloadFields extends HashMap<String, IndexableField>
{
    private static final long serialVersionUID = 1L;

    // The first stored value of each of the given fields.
    public PreloadFields(StoredFields storedFields, int docId, Set<String> fieldNames) throws IOException
    {
        DocumentStoredFieldVisitor visitor = new DocumentStoredFieldVisitor(fieldNames);
        storedFields.document(docId, visitor);
        for (IndexableField f : visitor.getDocument())
            putIfAbsent(f.name(), f);
    }

    public String getString(String fieldName)
    {
        IndexableField f = get(fieldName);
        String value = f == null ? null : f.stringValue();
        return value == null ? "" : value;
    }
}
