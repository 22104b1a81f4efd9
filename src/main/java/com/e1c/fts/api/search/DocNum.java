/*
 * A found document: the index reader it came from (position in the searched readers) and its
 * document number in that reader.
 */
package com.e1c.fts.api.search;

import com.e1c.meta.Immutable;

@Immutable
public final class DocNum
{
    public final int iReader;
    public final int docNum;

    public DocNum(int iReader, int docNum)
    {
        this.iReader = iReader;
        this.docNum = docNum;
    }
}
