// Replacement for the maker's general library (com.e1c.base.id), which no registry serves:
// a marker for identity keys with value equality, written from its uses in this project.
package com.e1c.base.id;

public interface IId
{
}
