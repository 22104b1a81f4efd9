// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// a folder path found under a root by a per-level name pattern, written from its uses in this project.
package com.e1c.core.io;

public class PathByPattern
{
    public final String[] relativePath;

    public PathByPattern(String[] relativePath)
    {
        this.relativePath = relativePath;
    }
}
