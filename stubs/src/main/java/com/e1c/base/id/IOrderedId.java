// Replacement for the maker's general library (com.e1c.base.id), which no registry serves:
// an identity key that can be ordered, written from its uses in this project.
package com.e1c.base.id;

public interface IOrderedId extends IId, Comparable<IOrderedId>
{
}
