// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// a base folder supplier plus a relative path, resolved on each get(), written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.io.ICompoundPath;

import java.util.Objects;
import java.util.function.Supplier;

public class CompoundPath implements ICompoundPath
{
    protected final Supplier<String> baseFolder;
    protected final String relativePath;

    protected CompoundPath(Supplier<String> baseFolder, String relativePath)
    {
        this.baseFolder = Objects.requireNonNull(baseFolder);
        this.relativePath = Objects.requireNonNull(relativePath);
    }

    public static CompoundPath of(Supplier<String> baseFolder, String relativePath)
    {
        return new CompoundPath(baseFolder, relativePath);
    }

    @Override
    public String get()
    {
        return Fn.buildPath(baseFolder.get(), relativePath);
    }

    @Override
    public String getRelativePath()
    {
        return relativePath;
    }

    @Override
    public String toString()
    {
        return get();
    }
}
