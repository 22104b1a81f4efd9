// Replacement for the maker's general library (com.e1c.core.exception), which no registry serves:
// texts of errors and searches through their causes, written from its uses in this project.
package com.e1c.core.exception;

import com.e1c.meta.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ErrorTools
{
    private ErrorTools()
    {
    }

    public static String makeShortText(Throwable ex)
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable e = ex; e != null; e = e.getCause() == e ? null : e.getCause())
        {
            if (sb.length() > 0)
                sb.append(" Cause: ");
            sb.append(e.getClass().getSimpleName());
            if (e.getMessage() != null)
                sb.append(": ").append(e.getMessage().replaceAll("\\s*[\\r\\n]+\\s*", " "));
        }
        return sb.toString();
    }

    public static String makeDetailedText(Throwable ex)
    {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static boolean hasCauseOfType(Throwable ex, Class<? extends Throwable> type)
    {
        for (Throwable e = ex; e != null; e = e.getCause() == e ? null : e.getCause())
        {
            if (type.isInstance(e))
                return true;
        }
        return false;
    }

    public static boolean hasInstanceOfType(Throwable ex, Class<? extends Throwable> type)
    {
        if (ex == null)
            return false;
        if (type.isInstance(ex))
            return true;
        for (Throwable s : ex.getSuppressed())
        {
            if (hasInstanceOfType(s, type))
                return true;
        }
        return ex.getCause() != ex && hasInstanceOfType(ex.getCause(), type);
    }

    public static @Nullable Throwable getCauseOrSuppressed(Throwable ex)
    {
        if (ex.getCause() != null)
            return ex.getCause();
        Throwable[] suppressed = ex.getSuppressed();
        return suppressed.length > 0 ? suppressed[0] : null;
    }
}
