// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// markup handling of indexed and shown texts, written from its uses in this project.
package com.e1c.lucene.text.api;

public interface ITextMarkupTools
{
    // The text without markup: the presentable parts chosen by the usage, reference names kept or dropped.
    String prepareText(String text, boolean keepReferences);
}
