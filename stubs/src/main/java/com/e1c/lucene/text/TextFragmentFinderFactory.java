// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// cuts the text around query matches into fragments with marked words, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.lucene.text.api.ITextFragmentFinder;
import com.e1c.lucene.text.api.ITextFragmentFinderFactory;
import com.e1c.meta.Stateless;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

@Stateless
public class TextFragmentFinderFactory implements ITextFragmentFinderFactory
{
    @Override
    public ITextFragmentFinder createFragmentFinder(Query query, Analyzer analyzer, FragmentConfig cfg,
        TextMarkupConfig markupCfg)
    {
        TextMatches matches = new TextMatches(query);
        TextMarkupTools markup = new TextMarkupTools(markupCfg, cfg.presentableTextUsage, cfg.maxDocCharsToAnalyze);
        boolean html = "html".equalsIgnoreCase(cfg.encoder);
        return text ->
        {
            String t = markup.prepareText(text, cfg.needReferences);
            if (cfg.maxDocCharsToAnalyze > 0 && t.length() > cfg.maxDocCharsToAnalyze)
                t = t.substring(0, cfg.maxDocCharsToAnalyze);
            List<int[]> found = matches.find(analyzer, t);
            List<String> fragments = new ArrayList<>();
            int size = Math.max(1, cfg.fragmentSize);
            for (int i = 0; i < found.size() && fragments.size() < cfg.maxNumFragments;)
            {
                int first = found.get(i)[0];
                int start = Math.max(0, first - size / 3);
                while (start > 0 && start < first && !Character.isWhitespace(t.charAt(start - 1)))
                    start++;
                int end = Math.min(t.length(), Math.max(start + size, found.get(i)[1]));
                StringBuilder sb = new StringBuilder();
                int pos = start;
                for (; i < found.size() && found.get(i)[0] < end; i++)
                {
                    int[] m = found.get(i);
                    end = Math.max(end, m[1]);
                    append(sb, t, pos, m[0], html).append(cfg.openTag);
                    append(sb, t, m[0], m[1], html).append(cfg.closeTag);
                    pos = m[1];
                }
                int cut = end;
                while (cut > pos && cut < t.length() && !Character.isWhitespace(t.charAt(cut)))
                    cut--;
                append(sb, t, pos, cut > pos ? cut : end, html);
                fragments.add(sb.toString().replaceAll("\\s+", " ").strip());
            }
            return fragments.toArray(new String[0]);
        };
    }

    protected static StringBuilder append(StringBuilder sb, String text, int from, int to, boolean html)
    {
        for (int i = from; i < to; i++)
        {
            char c = text.charAt(i);
            if (html && (c == '<' || c == '>' || c == '&' || c == '"'))
                sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : "&quot;");
            else
                sb.append(c);
        }
        return sb;
    }
}
