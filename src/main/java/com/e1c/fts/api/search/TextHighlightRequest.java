/*
 * Texts in which the words matching a user query are to be marked.
 */
package com.e1c.fts.api.search;

public class TextHighlightRequest
{
    public String userQuery;
    public String[] textPieces;
}
