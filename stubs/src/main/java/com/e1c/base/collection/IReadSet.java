// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a read-only set, written from its uses in this project.
package com.e1c.base.collection;

public interface IReadSet<T> extends Enumerable<T>, IKnownSize
{
    boolean contains(Object item);
}
