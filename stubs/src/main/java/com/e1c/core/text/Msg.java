// Replacement for the maker's general library (com.e1c.core.text), which no registry serves:
// message templates with {0}, {1}... placeholders, written from its uses in this project.
package com.e1c.core.text;

public final class Msg
{
    private Msg()
    {
    }

    public static String make(String template, Object... args)
    {
        StringBuilder sb = new StringBuilder(template.length() + 16 * args.length);
        int i = 0;
        while (i < template.length())
        {
            char c = template.charAt(i);
            int end = c == '{' ? template.indexOf('}', i) : -1;
            if (end > i + 1)
            {
                try
                {
                    int n = Integer.parseInt(template.substring(i + 1, end));
                    if (n >= 0 && n < args.length)
                    {
                        sb.append(args[n]);
                        i = end + 1;
                        continue;
                    }
                }
                catch (NumberFormatException ignore)
                {
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
