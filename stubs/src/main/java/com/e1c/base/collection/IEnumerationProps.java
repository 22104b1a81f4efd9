// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// optional capabilities of an enumeration, written from its uses in this project.
package com.e1c.base.collection;

public interface IEnumerationProps<T>
{
    IKnownSize asKnownSize();

    boolean isInfinityItems();

    ICanSkip asCanSkip();
}
