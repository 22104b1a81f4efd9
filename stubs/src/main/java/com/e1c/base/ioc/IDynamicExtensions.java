// Replacement for the maker's general library (com.e1c.base.ioc), which no registry serves:
// an object that accepts extensions at run time, written from its uses in this project.
package com.e1c.base.ioc;

public interface IDynamicExtensions
{
    boolean setExtension(Object extension);
}
