/*
 * What a document of a docset does to the index: adds a new document, replaces the document with
 * the same unique key, or deletes it.
 */
package com.e1c.fts.api.model;

public enum FtsEvent
{
    New,
    Update,
    Delete;

    /** Text is "new", "update" or "delete" ("remove" too), in any case. */
    public static FtsEvent fromText(String text)
    {
        switch (text.trim().toLowerCase())
        {
        case "new":
            return New;
        case "update":
            return Update;
        case "delete":
        case "remove":
            return Delete;
        default:
            throw new IllegalArgumentException("Unknown event: " + text);
        }
    }
}
