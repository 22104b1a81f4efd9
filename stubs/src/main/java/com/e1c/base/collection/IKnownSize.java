// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// a collection that knows its size, written from its uses in this project.
package com.e1c.base.collection;

public interface IKnownSize
{
    int knownSize();
}
