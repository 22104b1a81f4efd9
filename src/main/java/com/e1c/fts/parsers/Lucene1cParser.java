/*
 * Parses the search language into a Lucene query over the default and additional search fields:
 * words (stemmed, with synonyms), "phrases", 'exact phrases', wildcards * and ?, fuzzy #word and
 * word~n, NEAR/n (РЯДОМ), AND OR NOT (И ИЛИ НЕ & | ! -), field:value, field:[a TO b], groups in
 * brackets and ^boost. Trailing tokens such as "..." or "!!" are returned as the easter egg.
 */
package com.e1c.fts.parsers;

import com.e1c.base.exception.ParseException;
import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.fts.api.dictionaries.Synonym;
import com.e1c.fts.api.dictionaries.SynonymGroup;
import com.e1c.fts.api.model.SearchField;
import com.e1c.lucene.query.EmptyQuery;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.lucene.query.api.IQueryAdjuster;
import com.e1c.lucene.query.api.IQueryParser;
import com.e1c.lucene.query.api.ParsedQuery;
import com.e1c.lucene.query.api.QueryParserParams;

import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

public class Lucene1cParser implements IQueryParser
{
    /**
     * These tokens are recognised as whitespace-separated trailing words. ",!," is also recognised
     * glued to the end of the last word.
     */
    protected static final Set<String> EasterEggs = Set.of("...", ".!.", ".,.", "!!", ",!,");
    /**
     * Group 2 is an optional sign and group 3 a distance, e.g. NEAR/+3 gives "+" and "3", and a
     * bare NEAR leaves both null.
     */
    protected static final Pattern NearOp = Pattern.compile("(NEAR|РЯДОМ)(?:/([+-]?)(\\d+))?");
    /**
     * Two-digit-year dates with . / or - separators. For "5.3.24", group 1 is "5.3." and group 2
     * is "24".
     */
    protected static final Pattern ShortDate = Pattern.compile("(\\d{1,2}[./-]\\d{1,2}[./-])(\\d{2})");
    /**
     * These characters end a word even without whitespace, so "tax(law" lexes as word, open, word.
     */
    protected static final String WordEnd = "()\"^~[]{}&|:";

    protected enum Kind
    {
        /**
         * Field is a name followed by a colon and Range holds bracket bounds. Plus only marks a
         * term and is dropped when parsing. End is the sentinel lex always appends.
         */
        Word, Phrase, Field, Range, Open, Close, And, Or, Not, Plus, Near, Hash, Tilde, Caret, End
    }

    protected final Lucene1cParserConfig cfg;
    protected final Lucene1cParserDeps deps;
    protected final QueryParserParams params;
    protected final QueryFactory factory;

    public Lucene1cParser(Lucene1cParserConfig cfg, Lucene1cParserDeps deps, QueryParserParams params,
        QueryFactory factory)
    {
        this.cfg = Objects.requireNonNull(cfg);
        this.deps = Objects.requireNonNull(deps);
        this.params = Objects.requireNonNull(params);
        this.factory = Objects.requireNonNull(factory);
    }

    @Override
    public ParsedQuery parseQuery(String query)
    {
        String text = query;
        String egg = "";
        // Peels trailing eggs repeatedly. For "tax ... !!", "!!" goes first and then "...", giving
        // egg "... !!" in query order. "tax,!," leaves text "tax" and egg ",!,".
        while (true)
        {
            String t = text.stripTrailing();
            int sp = t.length() - 1;
            while (sp >= 0 && !Character.isWhitespace(t.charAt(sp)))
                sp--;
            String last = t.substring(sp + 1);
            if (EasterEggs.contains(last))
                text = t.substring(0, sp + 1);
            else if (t.endsWith(",!,"))
                text = t.substring(0, t.length() - 3);
            else
                break;
            egg = (EasterEggs.contains(last) ? last : ",!,") + " " + egg;
        }
        Node root;
        try
        {
            Cursor c = new Cursor(lex(text));
            // A query that is empty or only eggs gives no root and ends as
            // EmptyQuery.booleanQuery().
            root = c.is(Kind.End) ? null : parseOr(c);
            // Tokens left after a full OR expression, such as a stray ')', are an error.
            if (!c.is(Kind.End))
                throw error("Unexpected '" + c.peek().text + "'", c.peek().pos);
        }
        catch (ParseException ex)
        {
            // Only trailing parts were cut from query, so token positions in text are also
            // positions in query.
            ex.setScope(query, ex.getPosition());
            throw ex;
        }
        List<Target> targets = defaultTargets();
        Query result = root == null ? null : build(root, targets, true, false);
        // The stemmed query is OR-ed with the unstemmed one only when the two differ.
        if (root != null && cfg.combineWithNoStemmingQuery)
        {
            Query strict = build(root, targets, false, false);
            if (result != null && strict != null && !strict.equals(result))
            {
                result = new BooleanQuery.Builder()
                    .add(result, BooleanClause.Occur.SHOULD)
                    .add(strict, BooleanClause.Occur.SHOULD)
                    .build();
            }
        }
        return new ParsedQuery(result != null ? result : EmptyQuery.booleanQuery(), egg.trim());
    }

    protected ParseException error(String message, int pos)
    {
        return new ParseException(message, pos);
    }

    protected List<Tok> lex(String s)
    {
        List<Tok> toks = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n)
        {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            if (c == '"' || c == '\'')
            {
                // No escapes inside quotes: the phrase runs to the next identical quote character,
                // and single quotes mark it exact.
                int j = s.indexOf(c, i + 1);
                if (j < 0)
                    throw error("Unclosed quote", i);
                Tok t = new Tok(Kind.Phrase, s.substring(i + 1, j), i);
                t.exact = c == '\'';
                toks.add(t);
                i = j + 1;
                continue;
            }
            if (c == '[' || c == '{')
            {
                int j = s.indexOf(c == '[' ? ']' : '}', i + 1);
                if (j < 0)
                    throw error("Unclosed range", i);
                // "[2020 TO 2023]" gives bounds 2020 and 2023, and "*" or an empty side means
                // open. The -1 limit keeps the empty trailing part, so "[5..]" yields two bounds.
                String[] bounds = s.substring(i + 1, j).trim().split("\\s+TO\\s+|\\s*\\.\\.\\s*", -1);
                if (bounds.length != 2)
                    throw error("Invalid range", i);
                Tok t = new Tok(Kind.Range, s.substring(i, j + 1), i);
                t.lower = bounds[0].isEmpty() || bounds[0].equals("*") ? null : bounds[0];
                t.upper = bounds[1].isEmpty() || bounds[1].equals("*") ? null : bounds[1];
                toks.add(t);
                i = j + 1;
                continue;
            }
            Kind single = switch (c)
            {
                case '(' -> Kind.Open;
                case ')' -> Kind.Close;
                case '&' -> Kind.And;
                case '|' -> Kind.Or;
                case '!' -> Kind.Not;
                case '+' -> Kind.Plus;
                case '#' -> Kind.Hash;
                // A '-' before a digit starts a word such as -5. Otherwise it is NOT.
                case '-' -> i + 1 < n && Character.isDigit(s.charAt(i + 1)) ? null : Kind.Not;
                case '~' -> Kind.Tilde;
                case '^' -> Kind.Caret;
                // ':' with no word before it, or a closing range bracket outside a range, is an
                // error.
                case ':', ']', '}' -> throw error("Unexpected '" + c + "'", i);
                default -> null;
            };
            if (single != null)
            {
                i++;
                if (single == Kind.And || single == Kind.Or)
                {
                    // Runs like "&&" or "||" collapse into one operator token.
                    while (i < n && s.charAt(i) == c)
                        i++;
                }
                Tok t = new Tok(single, s.substring(start, i), start);
                if (single == Kind.Tilde || single == Kind.Caret)
                {
                    // An attached number is read, e.g. "~2" gives "2" and "^1.5" gives "1.5". A
                    // bare "~" or "^" keeps null so defaults apply.
                    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
                        i++;
                    t.number = i > start + 1 ? s.substring(start + 1, i) : null;
                }
                toks.add(t);
                continue;
            }
            StringBuilder word = new StringBuilder();
            boolean escaped = false;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && WordEnd.indexOf(s.charAt(i)) < 0)
            {
                // The backslash itself is dropped from the word text but kept in raw.
                if (s.charAt(i) == '\\' && i + 1 < n)
                {
                    escaped = true;
                    i++;
                }
                word.append(s.charAt(i++));
            }
            String raw = s.substring(start, i);
            // A word directly followed by ':' becomes a field name, e.g. "title:tax" gives Field
            // "title", then Word "tax".
            if (i < n && s.charAt(i) == ':')
            {
                i++;
                toks.add(new Tok(Kind.Field, word.toString(), start));
                continue;
            }
            Matcher near = NearOp.matcher(raw);
            // Keywords match only exactly and unescaped, so lowercase "and" or "\AND" is searched
            // as a word.
            Kind kind = escaped ? Kind.Word : switch (raw)
            {
                case "AND", "И" -> Kind.And;
                case "OR", "ИЛИ" -> Kind.Or;
                case "NOT", "НЕ" -> Kind.Not;
                default -> near.matches() ? Kind.Near : Kind.Word;
            };
            Tok t = new Tok(kind, word.toString(), start);
            t.raw = raw;
            if (kind == Kind.Near)
                readNear(t, near);
            toks.add(t);
        }
        toks.add(new Tok(Kind.End, "", n));
        return toks;
    }

    protected void readNear(Tok t, Matcher near)
    {
        // Config defaults apply first. An explicit /n sets the distance, and a sign sets the
        // order: "+" in order, "-" any order. NEAR/-5 gives distance 5 in any order.
        t.distance = cfg.defaultNearDistance.distance();
        t.inOrder = cfg.defaultNearDistance.inOrder();
        if (near.group(3) != null)
        {
            t.distance = parseNumber(near.group(3), t.pos).intValue();
            if (!near.group(2).isEmpty())
                t.inOrder = near.group(2).equals("+");
        }
    }

    protected Node parseOr(Cursor c)
    {
        List<Node> items = new ArrayList<>();
        items.add(parseAnd(c));
        while (c.is(Kind.Or))
        {
            c.next();
            items.add(parseAnd(c));
        }
        // OR binds loosest: "a b | c" gives Or(And(a, b), c).
        return items.size() == 1 ? items.get(0) : new Bool(true, items);
    }

    protected Node parseAnd(Cursor c)
    {
        List<Node> items = new ArrayList<>();
        items.add(parseNot(c));
        while (true)
        {
            if (c.is(Kind.And))
                c.next();
            else if (c.is(Kind.Or) || c.is(Kind.Close) || c.is(Kind.End))
                break;
            // Adjacent terms without an operator are AND-ed.
            items.add(parseNot(c));
        }
        return items.size() == 1 ? items.get(0) : new Bool(false, items);
    }

    protected Node parseNot(Cursor c)
    {
        if (c.is(Kind.Not))
        {
            c.next();
            // NOT binds to the following unary item and may repeat, so "NOT NOT a" nests.
            return new Not(parseNot(c));
        }
        if (c.is(Kind.Plus))
        {
            c.next();
            return parseNot(c);
        }
        Node left = parsePrimary(c);
        if (!c.is(Kind.Near))
            return left;
        Tok op = c.peek();
        // NEAR binds tighter than AND, and the whole chain uses the distance and order of its
        // first NEAR token. "a NEAR b c" gives And(Near(a, b), c).
        Near near = new Near(op.distance, op.inOrder);
        near.items.add(left);
        while (c.is(Kind.Near))
        {
            c.next();
            near.items.add(parsePrimary(c));
        }
        return near;
    }

    protected Node parsePrimary(Cursor c)
    {
        Tok t = c.next();
        Node n;
        switch (t.kind)
        {
            case Open:
                n = parseOr(c);
                if (!c.is(Kind.Close))
                    throw error("')' expected", c.peek().pos);
                c.next();
                break;
            case Field:
                if (t.text.isEmpty())
                    throw error("Field name expected", t.pos);
                // A field takes a directly following range. Otherwise it applies to the next
                // primary, which may be a group.
                n = new FieldNode(t.text, c.is(Kind.Range) ? rangeOf(c.next()) : parsePrimary(c));
                break;
            case Hash:
                if (!c.is(Kind.Word))
                    throw error("Word expected after '#'", c.peek().pos);
                Word w = new Word(c.next());
                // '#' makes the word fuzzy with the configured default edit distance.
                w.fuzzy = cfg.defaultFuzzy;
                n = w;
                break;
            case Word:
                n = new Word(t);
                break;
            case Phrase:
                n = new Phrase(t.text, t.exact);
                break;
            default:
                throw error(t.kind == Kind.End ? "Unexpected end of query" : "Unexpected '" + t.text + "'", t.pos);
        }
        // Any number of modifiers may follow. "tax~2^3" sets fuzzy 2 and boost 3, while a phrase
        // with a bare '~' gets the default near distance as slop.
        while (c.is(Kind.Tilde) || c.is(Kind.Caret))
        {
            Tok m = c.next();
            if (m.kind == Kind.Caret)
                n.boost = m.number == null ? cfg.defaultBoost : parseNumber(m.number, m.pos).floatValue();
            else if (n instanceof Word)
                ((Word) n).fuzzy = m.number == null ? cfg.defaultFuzzy : parseNumber(m.number, m.pos);
            else if (n instanceof Phrase)
                ((Phrase) n).slop = m.number == null ? cfg.defaultNearDistance.distance()
                    : parseNumber(m.number, m.pos).intValue();
            else
                throw error("Unexpected '~'", m.pos);
        }
        return n;
    }

    protected Range rangeOf(Tok t)
    {
        Range r = new Range();
        r.lower = t.lower;
        r.upper = t.upper;
        return r;
    }

    protected Number parseNumber(String text, int pos)
    {
        try
        {
            // "1.5" gives a Float and "2" an Integer. An int overflow such as "99999999999"
            // becomes a ParseException.
            return text.contains(".") ? (Number) Float.parseFloat(text) : (Number) Integer.parseInt(text);
        }
        catch (NumberFormatException ex)
        {
            throw error("Invalid number '" + text + "'", pos);
        }
    }

    protected List<Target> defaultTargets()
    {
        List<Target> targets = new ArrayList<>();
        targets.add(new Target(cfg.defaultSearchField, 1));
        // Per-query fields win over configured ones. The default field is skipped in them so it
        // appears once, with boost 1.
        SearchField[] more = params.additionSearchFields != null ? params.additionSearchFields : cfg.additionSearchFields;
        for (SearchField f : more)
        {
            if (!f.name.equals(cfg.defaultSearchField))
                targets.add(new Target(f.name, f.boost));
        }
        return targets;
    }

    protected List<Target> resolveFields(String name)
    {
        // An alias maps to its field, and an unknown name is used as given. A field checker may
        // expand one field to several, and otherwise the converters' fields are used when any
        // exist.
        String field = deps.fieldAliases.get().findField(name);
        if (field == null)
            field = name;
        String[] fields = { field };
        if (params.fieldChecker != null)
            fields = params.fieldChecker.checkField(field);
        else if (params.convertersFinder != null && !params.convertersFinder.attrToFields(field).isEmpty())
            fields = params.convertersFinder.attrToFields(field).toArray(new String[0]);
        List<Target> targets = new ArrayList<>();
        for (String f : fields)
            targets.add(new Target(f, 1));
        return targets;
    }

    protected Query build(Node n, List<Target> targets, boolean stem, boolean typed)
    {
        Query q;
        if (n instanceof Bool)
        {
            BooleanQuery.Builder b = new BooleanQuery.Builder();
            int count = 0;
            boolean positive = false;
            Query last = null;
            for (Node item : ((Bool) n).items)
            {
                // In an AND a NOT item becomes MUST_NOT of its inner query. In an OR it is built
                // whole, as all documents minus the inner query.
                boolean not = !((Bool) n).or && item instanceof Not;
                Query sub = build(not ? ((Not) item).node : item, targets, stem, typed);
                // Items that yield no query are skipped. If none remains, the whole group yields
                // null.
                if (sub == null)
                    continue;
                BooleanClause.Occur occur = ((Bool) n).or ? BooleanClause.Occur.SHOULD
                    : not ? BooleanClause.Occur.MUST_NOT : BooleanClause.Occur.MUST;
                positive |= !not;
                b.add(sub, occur);
                last = sub;
                count++;
            }
            if (count == 0)
                return null;
            // A purely negative group gets a match-all clause, since Lucene matches nothing with
            // only MUST_NOT clauses. "-a -b" gives +*:* -a -b.
            if (!positive)
                b.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            // A single positive clause is returned without a wrapper.
            q = count == 1 && positive ? last : b.build();
        }
        else if (n instanceof Not)
        {
            Query sub = build(((Not) n).node, targets, stem, typed);
            q = sub == null ? null : new BooleanQuery.Builder()
                .add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST)
                .add(sub, BooleanClause.Occur.MUST_NOT)
                .build();
        }
        else if (n instanceof FieldNode)
        {
            // Inside a field, the resolved fields replace the targets and typed is set, so leaf()
            // may use the query adjuster.
            q = build(((FieldNode) n).node, resolveFields(((FieldNode) n).name), stem, true);
        }
        else
        {
            BooleanQuery.Builder b = new BooleanQuery.Builder();
            List<Query> found = new ArrayList<>();
            for (Target t : targets)
            {
                Query sub = leaf(n, t.field, stem, typed);
                if (sub == null)
                    continue;
                // Per-field boosts apply here. With the default field plus one extra with boost 2,
                // the result is leaf(default) OR leaf(extra)^2.
                sub = t.boost == 1 ? sub : new BoostQuery(sub, t.boost);
                found.add(sub);
                b.add(sub, BooleanClause.Occur.SHOULD);
            }
            q = found.isEmpty() ? null : found.size() == 1 ? found.get(0) : b.build();
        }
        return q == null || n.boost == 1 ? q : new BoostQuery(q, n.boost);
    }

    protected Query leaf(Node n, String field, boolean stem, boolean typed)
    {
        // The adjuster is used only inside field: and only for fields not in the text-field lists.
        IQueryAdjuster adjuster = typed && !isTextField(field) ? params.queryAdjuster : null;
        if (n instanceof Word)
        {
            Word w = (Word) n;
            if (adjuster != null && !w.wild)
            {
                // The value is passed as both bounds for an exact typed match, with a short date's
                // year expanded first.
                String value = expandYear(w.text);
                Query q = adjuster.makeFieldQuery(field, value, value);
                if (q != null)
                    return q;
            }
            String text = w.text;
            if (w.wild)
            {
                // The raw form keeps escapes for the pattern. If the factory gives no pattern
                // query, the wildcards are stripped and a plain word is searched.
                Query q = factory.newPatternQuery(field, w.raw);
                if (q != null)
                    return q;
                text = text.replace("*", "").replace("?", "");
            }
            if (w.fuzzy != null)
                return factory.newFuzzyQuery(field, text, w.fuzzy, cfg.fuzzyFixedPrefixLen);
            // Words whose letters are all capitals, such as "VAT", are not stemmed unless
            // configured.
            boolean s = stem && (cfg.stemmingForAbbreviations || !isAbbreviation(text));
            return withSynonyms(factory.newWordQuery(field, text, s), field, text, s);
        }
        if (n instanceof Phrase)
        {
            Phrase p = (Phrase) n;
            // Double-quoted phrases follow stem, while single-quoted ones stem only if
            // stemmingInSingleQuotedPhrase is set.
            boolean s = stem && (!p.exact || cfg.stemmingInSingleQuotedPhrase);
            return withSynonyms(factory.newPhraseQuery(field, p.text, p.slop, s), field, p.text, s);
        }
        if (n instanceof Near)
        {
            List<Query> queries = new ArrayList<>();
            for (Node item : ((Near) n).items)
            {
                // Each NEAR operand is built for this one field. With fewer than two non-null
                // operands, the single one or null is returned.
                Query q = build(item, List.of(new Target(field, 1)), stem, typed);
                if (q != null)
                    queries.add(q);
            }
            if (queries.size() < 2)
                return queries.isEmpty() ? null : queries.get(0);
            return factory.newNearQuery(queries, ((Near) n).distance, ((Near) n).inOrder);
        }
        // The only node kind left here is Range.
        Range r = (Range) n;
        String lower = expandYear(r.lower);
        String upper = expandYear(r.upper);
        Query q = adjuster != null ? adjuster.makeFieldQuery(field, lower, upper) : null;
        return q != null ? q : factory.newRangeQuery(field, lower, upper);
    }

    protected Query withSynonyms(Query query, String field, String text, boolean stem)
    {
        IWordSynonymsReader synonyms = deps.wordSynonyms.get();
        SynonymGroup group = synonyms == null ? null : synonyms.findSynonyms(synonyms.getNormalizedKey(text));
        if (group == null)
            return query;
        BooleanQuery.Builder b = new BooleanQuery.Builder();
        int count = 0;
        if (query != null)
        {
            b.add(query, BooleanClause.Occur.SHOULD);
            count++;
        }
        for (Synonym s : group.copy())
        {
            // Each synonym other than the word itself (ignoring case) is searched as a slop-0
            // phrase. Queries equal to the base query are skipped.
            Query q = s.toString().equalsIgnoreCase(text) ? null : factory.newPhraseQuery(field, s.toString(), 0, stem);
            if (q != null && !q.equals(query))
            {
                b.add(q, BooleanClause.Occur.SHOULD);
                count++;
            }
        }
        // Only the base query returns it unchanged, and a lone synonym with no base query still
        // comes back wrapped.
        return count > 1 ? b.build() : count == 1 && query == null ? b.build() : query;
    }

    protected boolean isTextField(String field)
    {
        return field.equals(cfg.defaultSearchField) || Arrays.asList(cfg.allTextFields).contains(field);
    }

    protected static boolean isAbbreviation(String word)
    {
        // Needs at least two letters, all upper case, while digits and punctuation are ignored:
        // "VAT" and "COVID19" qualify, but "A" and "Tax" do not.
        long letters = word.codePoints().filter(Character::isLetter).count();
        return letters >= 2 && word.codePoints().filter(Character::isLetter).allMatch(Character::isUpperCase);
    }

    protected String expandYear(String value)
    {
        Matcher m = value == null ? null : ShortDate.matcher(value);
        if (m == null || !m.matches())
            return value;
        int start = Year.now().getValue() + cfg.twoDigitYearRelativeStart;
        // The year is placed in the century of start and moved up 100 if it falls below start.
        // With start 1945, "30" gives 1930 and then 2030, while "50" gives 1950.
        int year = start - Math.floorMod(start, 100) + Integer.parseInt(m.group(2));
        return m.group(1) + (year < start ? year + 100 : year);
    }

    protected static class Tok
    {
        final Kind kind;
        final String text;
        final int pos;
        /**
         * Filled by kind: raw for words, number for ~ and ^, lower and upper for ranges, exact for
         * phrases, distance and inOrder for NEAR.
         */
        String raw;
        String number;
        String lower;
        String upper;
        boolean exact;
        int distance;
        boolean inOrder;

        Tok(Kind kind, String text, int pos)
        {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    protected static class Cursor
    {
        final List<Tok> toks;
        int index = 0;

        Cursor(List<Tok> toks)
        {
            this.toks = toks;
        }

        Tok peek()
        {
            return toks.get(index);
        }

        Tok next()
        {
            // Never moves past End, so reading on at the end keeps returning End.
            Tok t = toks.get(index);
            if (t.kind != Kind.End)
                index++;
            return t;
        }

        boolean is(Kind kind)
        {
            return peek().kind == kind;
        }
    }

    protected record Target(String field, float boost)
    {
    }

    protected abstract static class Node
    {
        /**
         * A boost of 1 means none; build() wraps a query only when it differs.
         */
        float boost = 1;
    }

    protected static class Bool extends Node
    {
        /**
         * True for OR, false for AND.
         */
        final boolean or;
        final List<Node> items;

        Bool(boolean or, List<Node> items)
        {
            this.or = or;
            this.items = items;
        }
    }

    protected static class Not extends Node
    {
        final Node node;

        Not(Node node)
        {
            this.node = node;
        }
    }

    protected static class Word extends Node
    {
        final String text;
        final String raw;
        final boolean wild;
        Number fuzzy;

        Word(Tok t)
        {
            this.text = t.text;
            this.raw = t.raw;
            // Wild only when raw has an unescaped * or ?.
            this.wild = indexOfWildcard(t.raw) >= 0;
        }
    }

    protected static class Phrase extends Node
    {
        final String text;
        final boolean exact;
        /**
         * Slop 0 means the words must be adjacent and in order.
         */
        int slop = 0;

        Phrase(String text, boolean exact)
        {
            this.text = text;
            this.exact = exact;
        }
    }

    protected static class Near extends Node
    {
        final List<Node> items = new ArrayList<>();
        final int distance;
        final boolean inOrder;

        Near(int distance, boolean inOrder)
        {
            this.distance = distance;
            this.inOrder = inOrder;
        }
    }

    protected static class FieldNode extends Node
    {
        final String name;
        final Node node;

        FieldNode(String name, Node node)
        {
            this.name = name;
            this.node = node;
        }
    }

    protected static class Range extends Node
    {
        String lower;
        String upper;
    }

    protected static int indexOfWildcard(String raw)
    {
        for (int i = 0; i < raw.length(); i++)
        {
            char c = raw.charAt(i);
            // The character after a backslash is skipped. "a\*b" gives -1 and "ab*" gives 2.
            if (c == '\\')
                i++;
            else if (c == '*' || c == '?')
                return i;
        }
        return -1;
    }
}
