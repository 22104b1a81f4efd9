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

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DocNum && ((DocNum) o).iReader == iReader && ((DocNum) o).docNum == docNum;
    }

    @Override
    public int hashCode()
    {
        return iReader * 31 + docNum;
    }

    @Override
    public String toString()
    {
        return iReader + ":" + docNum;
    }
}
