// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// a file input stream that deletes its temp file on close unless kept, written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.exception.FileNotFoundException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempFileInputStream extends FilterInputStream
{
    protected final String filePath;
    protected volatile boolean needToDelete = true;

    public TempFileInputStream(String filePath)
    {
        super(open(filePath));
        this.filePath = filePath;
    }

    protected static InputStream open(String filePath)
    {
        try
        {
            return new BufferedInputStream(new FileInputStream(filePath));
        }
        catch (java.io.FileNotFoundException ex)
        {
            throw FileNotFoundException.notFound(filePath);
        }
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void isNeedToDelete(boolean needToDelete)
    {
        this.needToDelete = needToDelete;
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        if (needToDelete)
            Fs.deleteFileIfExists(filePath);
    }
}
