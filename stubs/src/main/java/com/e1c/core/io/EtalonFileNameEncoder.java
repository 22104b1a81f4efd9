// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// the standard file name encoder (%XX for unsafe characters), written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.io.IFileNameEncoder;

public class EtalonFileNameEncoder implements IFileNameEncoder
{
    protected static final String unsafe = "<>:\"/\\|?*%";

    @Override
    public String encodeName(String name)
    {
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            boolean edge = (c == ' ' || c == '.') && (i == name.length() - 1 || i == 0 && c == ' ');
            if (c < 0x20 || unsafe.indexOf(c) >= 0 || edge)
                sb.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String decodeName(String fileName)
    {
        StringBuilder sb = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++)
        {
            char c = fileName.charAt(i);
            if (c == '%')
            {
                int hi = i + 2 < fileName.length() ? Character.digit(fileName.charAt(i + 1), 16) : -1;
                int lo = hi >= 0 ? Character.digit(fileName.charAt(i + 2), 16) : -1;
                if (lo < 0)
                    throw new IllegalFormatException("Invalid encoded file name: " + fileName);
                c = (char) (hi * 16 + lo);
                i += 2;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
