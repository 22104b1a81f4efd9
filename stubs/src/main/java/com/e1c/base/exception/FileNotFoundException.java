// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked error for a missing file, written from its uses in this project.
package com.e1c.base.exception;

public class FileNotFoundException extends FsException
{
    private static final long serialVersionUID = 1L;

    public FileNotFoundException(String message)
    {
        super(message);
    }

    public static FileNotFoundException notFound(String path)
    {
        return new FileNotFoundException("File not found: " + path);
    }
}
