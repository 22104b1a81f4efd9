// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a slice (array, offset, length) of a byte buffer, written from its uses in this project.
package com.e1c.base;

public final class BytesSegment
{
    public final byte[] array;
    public final int offset;
    public final int length;

    public BytesSegment(byte[] array, int offset, int length)
    {
        if (offset < 0 || length < 0 || offset + length > array.length)
            throw new IndexOutOfBoundsException();
        this.array = array;
        this.offset = offset;
        this.length = length;
    }
}
