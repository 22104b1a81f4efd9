// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// finder of the words of texts that match a query, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.lucene.text.api.ITextHighlighter;
import com.e1c.lucene.text.api.ITextHighlighterFactory;
import com.e1c.meta.Stateless;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;

@Stateless
public class TextHighlighterFactory implements ITextHighlighterFactory
{
    @Override
    public ITextHighlighter createHighlighter(Analyzer analyzer)
    {
        return (query, pieces) ->
        {
            TextMatches matches = new TextMatches(query);
            String[][] result = new String[pieces.length][];
            for (int i = 0; i < pieces.length; i++)
            {
                String piece = pieces[i] == null ? "" : pieces[i];
                Set<String> words = new LinkedHashSet<>();
                for (int[] r : matches.find(analyzer, piece))
                    words.add(piece.substring(r[0], r[1]));
                result[i] = words.toArray(new String[0]);
            }
            return result;
        };
    }
}
