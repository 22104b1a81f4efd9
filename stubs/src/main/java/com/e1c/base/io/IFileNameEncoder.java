// Replacement for the maker's general library (com.e1c.base.io), which no registry serves:
// a two-way mapping of any name to a safe file name, written from its uses in this project.
package com.e1c.base.io;

public interface IFileNameEncoder
{
    String encodeName(String name);

    String decodeName(String fileName);
}
