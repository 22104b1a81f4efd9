/*
 * Marks the words of texts that match a query.
 */
package com.e1c.fts.api.search;

public interface IFtsTextHighlighter
{
    /** For each text, its pieces split at the words that match the query. */
    String[][] highlightPieces(TextHighlightRequest request);
}
