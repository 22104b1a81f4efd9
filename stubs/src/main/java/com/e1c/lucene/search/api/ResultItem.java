// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// one found document of a search, written from its uses in this project.
package com.e1c.lucene.search.api;

import com.e1c.lucene.search.PreloadFields;
import com.e1c.meta.Dto;

@Dto
public class ResultItem
{
    // Position of the document's reader among the searched readers, and its number there.
    public int readerIndex;
    public int docNum;
    public float docScore;
    public PreloadFields doc;
    public String title;
    public boolean generatedTitle;
    public String[] fragments = new String[0];
}
