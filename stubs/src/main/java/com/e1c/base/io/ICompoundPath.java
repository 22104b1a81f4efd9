// Replacement for the maker's general library (com.e1c.base.io), which no registry serves:
// a path made of a lazily read base folder and a relative part, written from its uses in this project.
package com.e1c.base.io;

import java.util.function.Supplier;

public interface ICompoundPath extends Supplier<String>
{
    String getRelativePath();
}
