// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked error for a missing folder, written from its uses in this project.
package com.e1c.base.exception;

public class FolderNotFoundException extends FsException
{
    private static final long serialVersionUID = 1L;

    public FolderNotFoundException(String message)
    {
        super(message);
    }

    public static FolderNotFoundException notFound(String path)
    {
        return new FolderNotFoundException("Folder not found: " + path);
    }
}
