/*
 * A document could not be fitted to the index schema; it carries the document.
 */
package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsDocument;

public class FtsAdjustDocumentException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public final transient FtsDocument doc;

    public FtsAdjustDocumentException(FtsDocument doc, Throwable cause)
    {
        super("Document can not be adjusted to the schema. Index: " + doc.getIndexName()
                + ", document: " + doc.index, cause);
        this.indexName = doc.getIndexName();
        this.doc = doc;
    }
}
