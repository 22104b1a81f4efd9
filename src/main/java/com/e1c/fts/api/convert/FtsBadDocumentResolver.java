/*
 * Decides what to do with a document that failed conversion or has bad attributes: returns the
 * document to keep, null to skip it, or throws to stop the docset.
 */
package com.e1c.fts.api.convert;

import com.e1c.fts.api.model.FtsDocument;

@FunctionalInterface
public interface FtsBadDocumentResolver
{
    FtsDocument apply(FtsDocument doc);
}
