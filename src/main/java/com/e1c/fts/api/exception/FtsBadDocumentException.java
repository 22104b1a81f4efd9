/*
 * Too many bad or failed documents: the bad document resolver stops the docset.
 */
package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsDocument;

public class FtsBadDocumentException extends FtsAdjustDocumentException
{
    private static final long serialVersionUID = 1L;

    public FtsBadDocumentException(FtsDocument doc, Throwable cause)
    {
        super(doc, cause);
    }
}
