// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// stream copy, buffering and whole-file text helpers, written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.exception.IoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Io
{
    private Io()
    {
    }

    public static InputStream emptyStream()
    {
        return InputStream.nullInputStream();
    }

    public static InputStream tryWrapToBufferedStream(InputStream is)
    {
        return is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
    }

    public static OutputStream tryWrapToBufferedStream(OutputStream os)
    {
        return os instanceof BufferedOutputStream ? os : new BufferedOutputStream(os);
    }

    public static long copyStream(InputStream is, OutputStream os) throws IOException
    {
        return copyStream(is, os, new byte[8192]);
    }

    public static long copyStream(InputStream is, OutputStream os, byte[] buffer) throws IOException
    {
        long total = 0;
        int n;
        while ((n = is.read(buffer)) > 0)
        {
            os.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static String readAllText(String filePath)
    {
        try
        {
            return Files.readString(Path.of(filePath), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            throw new IoException(ex);
        }
    }

    public static void writeAllText(String filePath, CharSequence text)
    {
        try
        {
            Files.writeString(Path.of(filePath), text, StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            throw new IoException(ex);
        }
    }
}
