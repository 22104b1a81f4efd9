/*
 * Repairs a query text that failed to parse: closes quotes, balances brackets and drops dangling
 * operators; failing that, keeps only the words. Returns the first candidate that parses.
 */
package com.e1c.fts.parsers;

import com.e1c.base.exception.ParseException;
import com.e1c.lucene.query.api.IQuerySyntaxRepairman;
import com.e1c.lucene.query.api.RepairedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Both candidates derive from the original text, not from each other, so the words-only fallback
 * is unaffected by what balance did.
 */
public class Lucene1cQuerySyntaxRepairman implements IQuerySyntaxRepairman
{
    /**
     * Operator tokens in word and symbol forms, compared exactly and case-sensitively against
     * whole whitespace-separated tokens. Binary ones join two operands and Unary ones prefix one.
     */
    protected static final Set<String> Binary = Set.of("AND", "OR", "И", "ИЛИ", "&", "&&", "|", "||");
    protected static final Set<String> Unary = Set.of("NOT", "НЕ", "!", "-", "+", "#");

    @Override
    public <T> RepairedQuery<T> repairQuery(String userQuery, ParseException error, Function<String, T> parse)
    {
        // The balanced text is tried before the words-only text. A blank candidate (including an
        // empty split result) or one equal to the input is skipped, since it would fail again or
        // mean nothing. A ParseException moves on to the next candidate, any other exception
        // propagates, and when neither parses the original error is rethrown.
        for (String candidate : List.of(dropDangling(balance(userQuery)), dropDangling(wordsOnly(userQuery))))
        {
            if (candidate.isBlank() || candidate.equals(userQuery))
                continue;
            try
            {
                return new RepairedQuery<>(parse.apply(candidate), candidate);
            }
            catch (ParseException ex)
            {
                // try the next candidate
            }
        }
        throw error;
    }

    /**
     * Example: a (b "c gives a  ( b "c" ), since the open quote is closed at the end of the text
     * and one ) is added for the unclosed bracket.
     */
    protected String balance(String q)
    {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < q.length(); i++)
        {
            char c = q.charAt(i);
            // A single quote counts as a quote only at a token start (text start, after whitespace
            // or one of ( : ! - + #), so apostrophes inside words stay plain. A double quote
            // always opens a quote.
            boolean tokenStart = i == 0 || Character.isWhitespace(q.charAt(i - 1)) || "(:!-+#".indexOf(q.charAt(i - 1)) >= 0;
            if ((c == '"' || c == '\'') && (c == '"' || tokenStart))
            {
                int j = q.indexOf(c, i + 1);
                // A quoted span is copied verbatim, brackets included, up to its closing quote;
                // without one, the rest of the text is taken and a quote is appended, and i jumps
                // past the end.
                sb.append(j < 0 ? q.substring(i) + c : q.substring(i, j + 1));
                i = j < 0 ? q.length() : j;
            }
            else if (c == '[' || c == '{')
            {
                // A range bracket is kept verbatim up to the first matching closer; an unmatched
                // opener becomes a space and the text after it is still processed.
                int j = q.indexOf(c == '[' ? ']' : '}', i + 1);
                if (j < 0)
                    sb.append(' ');
                else
                    sb.append(q, i, j + 1);
                i = j < 0 ? i : j;
            }
            else if (c == ']' || c == '}' || c == ')' && depth == 0)
                sb.append(' ');
            else
            {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                // Parentheses are padded with spaces so that dropDangling sees ( and ) as separate
                // tokens.
                sb.append(c == '(' || c == ')' ? " " + c + " " : String.valueOf(c));
            }
        }
        // One ) per still-open bracket; depth 2 appends " ) )".
        sb.append(" )".repeat(depth));
        return sb.toString();
    }

    protected String wordsOnly(String q)
    {
        // Quotes, brackets, colon, ^ ~ & | ! # and backslash become spaces, then whole tokens made
        // only of - + * ? are removed. title:"a b"~2 - becomes title  a b  2 with the lone - gone.
        return q.replaceAll("[\"'()\\[\\]{}:^~&|!#\\\\]", " ").replaceAll("(^|\\s)[-+*?]+(?=\\s|$)", " ");
    }

    protected String dropDangling(String q)
    {
        // Passes repeat until one changes nothing, because dropping a token can leave its
        // neighbour dangling.
        List<String> toks = new ArrayList<>(Arrays.asList(q.trim().split("\\s+")));
        boolean changed = true;
        while (changed)
        {
            changed = false;
            for (int i = 0; i < toks.size(); i++)
            {
                String t = toks.get(i);
                String prev = i > 0 ? toks.get(i - 1) : null;
                String next = i + 1 < toks.size() ? toks.get(i + 1) : null;
                boolean drop;
                // A binary operator goes when it is at either end, follows another operator or (,
                // or precedes a binary operator or ). In a AND OR b the AND is dropped.
                if (isBinary(t))
                    drop = prev == null || isBinary(prev) || Unary.contains(prev) || prev.equals("(")
                        || next == null || isBinary(next) || next.equals(")");
                else if (Unary.contains(t) || t.equals("~") || t.equals("^"))
                    drop = next == null || isBinary(next) || next.equals(")") || t.length() == 1 && "~^".contains(t);
                else if (t.equals("(") && ")".equals(next))
                {
                    // An empty () pair is removed whole: the ) here, the ( by drop below.
                    toks.remove(i + 1);
                    drop = true;
                }
                else if (t.endsWith(":") && (next == null || isBinary(next) || next.equals(")")))
                {
                    // A field prefix with nothing usable after it loses its colon; a bare :
                    // becomes empty and is dropped.
                    toks.set(i, t.substring(0, t.length() - 1));
                    changed = true;
                    drop = toks.get(i).isEmpty();
                }
                else
                    drop = false;
                if (drop)
                {
                    // i-- makes the token that shifts into position i the next one examined.
                    toks.remove(i--);
                    changed = true;
                }
            }
        }
        return String.join(" ", toks);
    }

    protected static boolean isBinary(String t)
    {
        // NEAR with an optional signed distance, e.g. NEAR/3 or NEAR/-2, also counts as binary.
        return Binary.contains(t) || t.matches("(NEAR|РЯДОМ)(/[+-]?\\d+)?");
    }
}
