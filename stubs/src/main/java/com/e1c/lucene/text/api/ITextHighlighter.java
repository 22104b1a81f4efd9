// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// finder of the words of texts that match a query, written from its uses in this project.
package com.e1c.lucene.text.api;

import org.apache.lucene.search.Query;

public interface ITextHighlighter
{
    // For each piece, its words that match the query, in text order.
    String[][] highlightPieces(Query query, String[] pieces);
}
