// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// removes the markup of texts: presentable parts and reference names, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.fts.api.model.FtsPresentableTextUsage;
import com.e1c.lucene.text.api.ITextMarkupTools;
import com.e1c.meta.Immutable;

import java.util.Objects;

@Immutable
public class TextMarkupTools implements ITextMarkupTools
{
    protected final TextMarkupConfig cfg;
    protected final FtsPresentableTextUsage usage;
    // The delimiter of the presentable part is looked for within this many chars.
    protected final int maxMarkupScan;

    public TextMarkupTools(TextMarkupConfig cfg, FtsPresentableTextUsage usage, int maxMarkupScan)
    {
        this.cfg = Objects.requireNonNull(cfg);
        this.usage = usage != null ? usage : FtsPresentableTextUsage.UseBothParts;
        this.maxMarkupScan = Math.max(0, maxMarkupScan);
    }

    @Override
    public String prepareText(String text, boolean keepReferences)
    {
        if (text == null)
            return "";
        String marker = cfg.presentableTextPartMarker;
        String delim = cfg.presentableTextPartDelimiter;
        if (marker != null && !marker.isEmpty() && text.startsWith(marker))
        {
            int d = delim == null || delim.isEmpty() ? -1 : text.indexOf(delim, marker.length());
            if (d >= 0 && d <= maxMarkupScan)
            {
                String presentable = text.substring(marker.length(), d);
                String other = text.substring(d + delim.length());
                text = usage == FtsPresentableTextUsage.UsePresentablePart ? presentable
                    : usage == FtsPresentableTextUsage.UseOtherPart ? other : presentable + " " + other;
            }
            else
                text = text.substring(marker.length());
        }
        return removeReferenceMarks(text, keepReferences);
    }

    protected String removeReferenceMarks(String text, boolean keepNames)
    {
        int start = text.indexOf(cfg.refNameStartChar);
        if (start < 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        int pos = 0;
        while (start >= 0)
        {
            int end = text.indexOf(cfg.refNameEndChar, start + 1);
            if (end < 0)
                break;
            sb.append(text, pos, start);
            if (keepNames)
                sb.append(text, start + 1, end);
            pos = end + 1;
            start = text.indexOf(cfg.refNameStartChar, pos);
        }
        return sb.append(text, pos, text.length()).toString();
    }
}
