// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// a byte array stream that reads an input up to a limit, written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.BytesSegment;
import com.e1c.base.exception.IoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayOutputStreamEx extends ByteArrayOutputStream
{
    public synchronized long write(InputStream is, int maxBytes)
    {
        long total = 0;
        byte[] chunk = new byte[8192];
        try
        {
            while (total < maxBytes)
            {
                int n = is.read(chunk, 0, (int) Math.min(chunk.length, maxBytes - total));
                if (n <= 0)
                    break;
                write(chunk, 0, n);
                total += n;
            }
        }
        catch (IOException ex)
        {
            throw new IoException(ex);
        }
        return total;
    }

    public synchronized byte[] getBuffer()
    {
        return buf;
    }

    public synchronized BytesSegment detach()
    {
        BytesSegment segment = new BytesSegment(buf, 0, count);
        buf = new byte[32];
        count = 0;
        return segment;
    }
}
