// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// cuts a long content into portions of limited size at word boundaries, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.lucene.text.api.ITextMarkupTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContentSplitter
{
    public static class Portion
    {
        public final String prefix;
        public final String text;
        public final int start;
        public final int end;

        public Portion(String prefix, String text, int start, int end)
        {
            this.prefix = prefix;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString()
        {
            return prefix + text.substring(start, end);
        }
    }

    protected final int contentMaxSize;
    protected final ITextMarkupTools markupTools;

    public ContentSplitter(int contentMaxSize, ITextMarkupTools markupTools)
    {
        this.contentMaxSize = Math.max(1, contentMaxSize);
        this.markupTools = Objects.requireNonNull(markupTools);
    }

    public int getContentMaxSize()
    {
        return contentMaxSize;
    }

    // Chars of the previous portion that the next one repeats.
    protected int getOverlap()
    {
        return 0;
    }

    // Lines are joined by "\r\n"; a non-empty title starts every portion. There is always one portion at least.
    public List<Portion> splitContent(String title, List<String> content)
    {
        StringBuilder sb = new StringBuilder();
        for (String line : content)
        {
            if (sb.length() > 0)
                sb.append("\r\n");
            sb.append(markupTools.prepareText(line, true));
        }
        String text = sb.toString();
        String prefix = title == null || title.isEmpty() ? "" : title + "\r\n";
        List<Portion> result = new ArrayList<>();
        int len = text.length();
        for (int start = 0;;)
        {
            int end = Math.min(len, start + contentMaxSize);
            if (end < len)
            {
                int space = lastSpace(text, start + contentMaxSize / 2, end);
                if (space > start)
                    end = space;
            }
            result.add(new Portion(prefix, text, start, end));
            if (end >= len)
                return result;
            int next = Math.max(start + 1, end - getOverlap());
            while (next < end && !Character.isWhitespace(text.charAt(next - 1)))
                next++;
            while (next < len && Character.isWhitespace(text.charAt(next)))
                next++;
            if (next >= len)
                return result;
            start = next;
        }
    }

    protected static int lastSpace(String text, int from, int to)
    {
        for (int i = to; i > from; i--)
        {
            if (Character.isWhitespace(text.charAt(i - 1)))
                return i;
        }
        return -1;
    }
}
