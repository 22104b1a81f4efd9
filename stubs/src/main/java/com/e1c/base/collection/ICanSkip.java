// Replacement for the maker's general library (com.e1c.base.collection), which no registry serves:
// an enumeration that can skip items, written from its uses in this project.
package com.e1c.base.collection;

public interface ICanSkip
{
}
