// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// content splitter whose portions repeat the end of the previous portion, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.lucene.text.api.ITextMarkupTools;

public class ContentSplitterWithOverlap extends ContentSplitter
{
    public ContentSplitterWithOverlap(int contentMaxSize, ITextMarkupTools markupTools)
    {
        super(contentMaxSize, markupTools);
    }

    // A phrase cut by a portion boundary is found whole at the start of the next portion.
    @Override
    protected int getOverlap()
    {
        return Math.min(256, contentMaxSize / 8);
    }
}
