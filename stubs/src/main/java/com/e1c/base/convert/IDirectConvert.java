// Replacement for the maker's general library (com.e1c.base.convert), which no registry serves:
// a one-way converter of values, written from its uses in this project.
package com.e1c.base.convert;

@FunctionalInterface
public interface IDirectConvert<S, D>
{
    D convert(S src);
}
