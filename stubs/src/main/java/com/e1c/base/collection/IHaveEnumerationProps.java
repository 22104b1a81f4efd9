// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// an object that exposes the properties of its enumeration, written from its uses in this project.
package com.e1c.base.collection;

public interface IHaveEnumerationProps<T>
{
    IEnumerationProps<T> getProps();
}
