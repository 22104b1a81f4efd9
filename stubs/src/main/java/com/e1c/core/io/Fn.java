// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// file name and path string helpers, written from its uses in this project.
package com.e1c.core.io;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class Fn
{
    private Fn()
    {
    }

    public static String buildPath(String... parts)
    {
        return buildPath(Arrays.asList(parts));
    }

    public static String buildPath(List<String> parts)
    {
        if (parts.isEmpty())
            return "";
        return Path.of(parts.get(0), parts.subList(1, parts.size()).toArray(new String[0])).toString();
    }

    public static String getFileName(String path)
    {
        Path name = Path.of(path).getFileName();
        return name == null ? "" : name.toString();
    }

    public static String getFolderName(String path)
    {
        return getFileName(path);
    }

    public static String getParentFolder(String path)
    {
        Path parent = Path.of(path).getParent();
        return parent == null ? "" : parent.toString();
    }
}
