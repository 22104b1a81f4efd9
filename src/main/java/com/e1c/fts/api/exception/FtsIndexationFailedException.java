/*
 * Indexing a docset stopped; the report tells how far it got.
 */
package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsIndexationReport;

public class FtsIndexationFailedException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public final transient FtsIndexationReport report;

    public FtsIndexationFailedException(FtsIndexationReport report, Throwable cause)
    {
        super("Indexing failed. Report: " + report, cause);
        this.report = report;
    }
}
