/*
 * The XML exchange format of the HTTP API and of the server's own files: reads request bodies
 * (docsets, removals, queries, synonyms, change-log events, cache requests, short-long names,
 * schemas, database parameters) and writes answers. Readers accept exactly what writers write.
 * Docset documents are read lazily, one <doc> element at a time.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.base.IKeyValue;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.locale.LangCode;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.changes.FtsLogCountsByType;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogEventType;
import com.e1c.fts.api.changes.FtsLogFileSize;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.FtsLogTotalSize;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.dictionaries.FtsSynonymCompositionMode;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.fts.api.dictionaries.FtsSynonyms;
import com.e1c.fts.api.dictionaries.IFtsAllDictionaries;
import com.e1c.fts.api.dictionaries.IFtsDictionaryEnumeration;
import com.e1c.fts.api.dictionaries.IFtsSynonymEnumeration;
import com.e1c.fts.api.dictionaries.Synonym;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsDbState;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsErrorInfo;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.fts.api.model.FtsField;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsFoundDoc;
import com.e1c.fts.api.model.FtsFragmentsOptions;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsHighFreqTerms;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.model.FtsIndexState;
import com.e1c.fts.api.model.FtsPresentableTextUsage;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.model.FtsTermStats;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocEnumeration;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.SearchField;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.api.search.TextHighlightRequest;
import com.e1c.fts.api.serialization.IFtsChangeLogReader;
import com.e1c.fts.api.serialization.IFtsChangeLogWriter;
import com.e1c.fts.api.serialization.IFtsDbParamsWriter;
import com.e1c.fts.api.serialization.IFtsDbStateWriter;
import com.e1c.fts.api.serialization.IFtsDictionariesReader;
import com.e1c.fts.api.serialization.IFtsDocSchemaReader;
import com.e1c.fts.api.serialization.IFtsDocSchemaWriter;
import com.e1c.fts.api.serialization.IFtsHighFreqTermsWriter;
import com.e1c.fts.api.serialization.IFtsReaders;
import com.e1c.fts.api.serialization.IFtsRemoteCacheReader;
import com.e1c.fts.api.serialization.IFtsRemoteCacheWriter;
import com.e1c.fts.api.serialization.IFtsResultWriter;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictReader;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictWriter;
import com.e1c.fts.api.serialization.IFtsSynonymsReader;
import com.e1c.fts.api.serialization.IFtsSynonymsWriter;
import com.e1c.fts.api.serialization.IFtsWriters;
import com.e1c.fts.api.serialization.NumBytesFormat;
import com.e1c.fts.client.convert.ConvertersForChangeLog;
import com.e1c.fts.client.convert.FtsXmlConverters;
import com.e1c.fts.client.model.FtsDocSchema;
import com.e1c.fts.client.serialization.xml.impl.FtsXmlShortLongNamesSerializer;
import com.e1c.fts.client.serialization.xml.impl.Xml;
import com.e1c.fts.client.serialization.xml.impl.Xml.Node;
import com.e1c.fts.client.serialization.xml.impl.Xml.Out;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implements every XML reader and writer interface in one object: each getXxx accessor returns
 * this, except the short-long names pair, which goes to shortLongNames. Readers other than
 * createDocset hand a callback to Xml.read and build their result from the root Node it passes.
 * createDocset parses only the docset header and leaves the rest of the stream to DocReader, which
 * reads one doc element at a time and owns the stream until it is closed. Writers emit through
 * Xml.write and the fluent Out builder; attribute values pass through converters and times through
 * time().
 */
public class FtsXmlSerializer implements IFtsReaders, IFtsWriters, IFtsReaders.IDocsetReader,
    IFtsReaders.IDocsRemoveReader, IFtsReaders.ISearchQueryReader, IFtsReaders.IFragmentsQueryReader,
    IFtsReaders.ITextHighlightReader, IFtsReaders.IDbParamsReader, IFtsDocSchemaReader, IFtsSynonymsReader,
    IFtsDictionariesReader, IFtsChangeLogReader, IFtsRemoteCacheReader, IFtsResultWriter,
    IFtsWriters.ITextHighlightWriter, IFtsDbParamsWriter, IFtsDbStateWriter, IFtsHighFreqTermsWriter,
    IFtsDocSchemaWriter, IFtsSynonymsWriter, IFtsChangeLogWriter, IFtsWriters.IIndexingStateWriter,
    IFtsRemoteCacheWriter, IFtsWriters.IErrorInfoWriter
{
    /**
     * One converter instance serves both directions, turning schema defaults and document
     * attribute values to and from text.
     */
    protected final FtsXmlConverters converters = new FtsXmlConverters();
    /**
     * The short-long names dictionary is read and written by this separate serializer, which both
     * related accessors return.
     */
    protected final FtsXmlShortLongNamesSerializer shortLongNames = new FtsXmlShortLongNamesSerializer();

    /* ---------------------------------------------------------------------------------------- */
    /* Docsets and schemas */

    /**
     * <docset id="..." index="..."> <schema> <attr id type key stored default/> <field id/>
     * </schema> <doc event="new|update|delete"> <title/> <tags/> <content/>... <field id/>...
     * <attr id type? stored?>value</attr>... </doc>... </docset>
     */
    @Override
    public FtsDocset createDocset(InputStream is)
    {
        // On success the reader and the stream stay open and pass to DocReader; only a failure
        // inside this method closes them here.
        XMLStreamReader r = Xml.open(is);
        try
        {
            // Moves to the root start tag so that the docset id and index attributes can be read.
            r.nextTag();
            String id = r.getAttributeValue(null, "id");
            String index = r.getAttributeValue(null, "index");
            // The next tag is either the start of the first child, read whole into a Node, or the
            // end of an empty docset, which marks the enumeration as already ended.
            Node first = r.nextTag() == XMLStreamConstants.START_ELEMENT ? Xml.readNode(r) : null;
            boolean ended = first == null;
            IFtsDocSchema schema;
            // A leading schema element becomes the docset schema with version 0, its own index
            // attribute overriding the docset one; readSchema fails if neither gives an index
            // name. Clearing first keeps the schema from being returned as a document. Without a
            // schema element, an empty schema under the docset index is used and the first child
            // is the first document.
            if (first != null && first.name.equals("schema"))
            {
                schema = readSchema(first, first.attr("index", index), 0);
                first = null;
            }
            else
                schema = new FtsDocSchema(new FtsSchemaId(index, 0), Collections.emptyMap(), Collections.emptyMap());
            // DocReader now owns the reader and the stream, so the consumer of the docset must
            // close its document enumeration.
            return new FtsDocset(id, schema, new DocReader(r, is, id, schema, first, ended));
        }
        catch (Exception e)
        {
            // Closes first and then wraps through Xml.bad, so a malformed header does not leave
            // the input stream open.
            closeQuietly(r, is);
            throw Xml.bad(e);
        }
    }

    /**
     * Pulls documents lazily: next holds at most one child read ahead, ended turns true once a tag
     * other than a start tag ends the docset or close is called, and count numbers the documents
     * from 0 in read order.
     */
    protected class DocReader implements IFtsDocEnumeration
    {
        protected final XMLStreamReader r;
        protected final InputStream is;
        protected final String docsetId;
        protected final IFtsDocSchema schema;
        protected Node next;
        protected boolean ended;
        protected long count;

        protected DocReader(XMLStreamReader r, InputStream is, String docsetId, IFtsDocSchema schema, Node first,
            boolean ended)
        {
            this.r = r;
            this.is = is;
            this.docsetId = docsetId;
            this.schema = schema;
            this.next = first;
            this.ended = ended;
        }

        @Override
        public boolean hasMoreElements()
        {
            // Reads ahead only when nothing is buffered, so repeated calls without nextElement do
            // not advance the stream. Reaching the end does not close the stream; close must still
            // be called.
            if (next == null && !ended)
            {
                try
                {
                    // nextTag skips whitespace and yields either the start tag of the next child
                    // or the end tag of the docset.
                    if (r.nextTag() == XMLStreamConstants.START_ELEMENT)
                        next = Xml.readNode(r);
                    else
                        ended = true;
                }
                catch (XMLStreamException e)
                {
                    throw Xml.bad(e);
                }
            }
            return next != null;
        }

        @Override
        public FtsDocument nextElement()
        {
            // Past the end the Enumeration contract calls for NoSuchElementException.
            if (!hasMoreElements())
                throw new NoSuchElementException();
            Node n = next;
            // The buffer is cleared and count is incremented before parsing, so a document that
            // fails is not retried and still uses up its number: if the third child fails, the
            // next document gets index 3.
            next = null;
            try
            {
                return readDocument(n, docsetId, schema, count++);
            }
            catch (RuntimeException e)
            {
                // Parse errors such as an unknown child element or an unknown type are rethrown
                // through Xml.bad, like stream errors in hasMoreElements.
                throw Xml.bad(e);
            }
        }

        @Override
        public void close()
        {
            // Marks the end first so that later hasMoreElements calls do not read from the closed
            // reader.
            ended = true;
            closeQuietly(r, is);
        }
    }

    protected FtsDocument readDocument(Node n, String docsetId, IFtsDocSchema schema, long index)
    {
        // A doc element without an event attribute counts as an update.
        FtsDocument doc = new FtsDocument(docsetId, schema, FtsEvent.fromText(n.attr("event", "update")), index);
        for (Node c : n.children)
        {
            switch (c.name)
            {
            case "title":
                doc.setTitle(c.text);
                break;
            case "tags":
                doc.setTags(c.text);
                break;
            case "content":
                // Each content element is added in turn, so one document may carry several content
                // parts.
                doc.addContent(c.text);
                break;
            case "field":
                doc.addField(new FtsField(c.attr("id"), c.text));
                break;
            case "attr":
                FtsAttrDef def = schema.getAttr(c.attr("id"));
                // An explicit type attribute wins, then the schema definition for that id, then
                // Text; e.g. an attr element with id price and text 12 is Long when the schema
                // declares price as Long and Text when it does not. The value itself stays the raw
                // element text here.
                FtsType type = c.attrs.containsKey("type") ? type(c.attr("type")) : def != null ? def.type : FtsType.Text;
                // stored likewise defaults to the schema definition and is false for an undeclared
                // attribute.
                doc.addAttr(new FtsAttr(c.attr("id"), c.text, type, c.boolAttr("stored", def != null && def.stored)));
                break;
            default:
                // Any other child name rejects the whole document.
                throw new IllegalArgumentException("Unknown element <" + c.name + "> in <doc>.");
            }
        }
        return doc;
    }

    /**
     * Builds attributes and fields in document order; a repeated id replaces the earlier
     * definition but keeps its position.
     */
    protected IFtsDocSchema readSchema(Node n, String indexName, int version)
    {
        Map<String, FtsAttrDef> attrs = new LinkedHashMap<>();
        for (Node a : n.all("attr"))
        {
            // A missing type attribute means Text; key and stored default to false.
            FtsType type = type(a.attr("type", "Text"));
            // A default is converted with the attribute's own type, e.g. type Long with default
            // "5" gives Long 5; a missing default stays null.
            String def = a.attr("default", null);
            attrs.put(a.attr("id"), new FtsAttrDef(a.attr("id"), type, a.boolAttr("stored", false),
                a.boolAttr("key", false), def == null ? null : converters.fromText(type, def)));
        }
        Map<String, FtsFieldDef> fields = new LinkedHashMap<>();
        // Fields carry only an id.
        for (Node f : n.all("field"))
            fields.put(f.attr("id"), new FtsFieldDef(f.attr("id")));
        // The index name is checked only after the children are parsed, so a missing name fails
        // even for an otherwise valid schema.
        if (indexName == null)
            throw new IllegalArgumentException("The index name of the schema is missing.");
        return new FtsDocSchema(new FtsSchemaId(indexName, version), attrs, fields);
    }

    protected static FtsType type(String name)
    {
        // Turns the null that fromName returns for an unknown name into an error that names the
        // bad value.
        FtsType type = FtsType.fromName(name);
        if (type == null)
            throw new IllegalArgumentException("Unknown attribute type: " + name);
        return type;
    }

    @Override
    public IFtsDocSchema readSchema(InputStream is, int version)
    {
        // The version comes from the caller, not from the XML: the version attribute that
        // writeSchema writes is not read back here.
        return Xml.read(is, n -> readSchema(n, n.attr("index"), version));
    }

    @Override
    public void writeSchema(OutputStream os, IFtsDocSchema schema)
    {
        Xml.write(os, out -> {
            // Attributes are written in the schema's order with their key and stored flags, so
            // readSchema rebuilds the same order and flags.
            out.start("schema").attr("index", schema.getId().getIndexName()).attr("version", schema.getId().getSchemaVersion());
            for (Enumeration<FtsAttrDef> en = schema.getAttrs().values(); en.hasMoreElements();)
            {
                FtsAttrDef a = en.nextElement();
                // A default value goes out through converters.toText with the attribute type, the
                // counterpart of fromText in readSchema.
                out.start("attr").attr("id", a.id).attr("type", a.type).attr("key", a.uniqueKey).attr("stored", a.stored)
                    .attr("default", a.value == null ? null : converters.toText(a.type, a.value)).end();
            }
            for (Enumeration<FtsFieldDef> en = schema.getFields().values(); en.hasMoreElements();)
                out.start("field").attr("id", en.nextElement().id).end();
            out.end();
        });
    }

    /** <remove> <index>name</index>... <query index="name">query</query>... </remove> */
    @Override
    public FtsDocsRemove readRemove(InputStream is)
    {
        // Index names are trimmed while query text is kept as written; each query carries its own
        // index attribute.
        return Xml.read(is, n -> {
            FtsDocsRemove remove = new FtsDocsRemove();
            for (Node c : n.all("index"))
                remove.indexNames.add(c.text.trim());
            for (Node c : n.all("query"))
                remove.queries.add(new FtsDocsRemove.Query(c.text, c.attr("index")));
            return remove;
        });
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Search */

    /**
     * <search skip take overflow timeout(ms) locale lang titles fragments terms repair>
     * <query format="...%s...">text</query> <scope/> <attr>name</attr>... <indices regex invert>
     * <index/>...</indices> <frag size count open close encoder usage/> <field name boost/>...
     * </search>
     */
    @Override
    public FtsSearchQuery readSearchQuery(InputStream is)
    {
        return Xml.read(is, n -> {
            FtsSearchQuery q = readBaseQuery(n, new FtsSearchQuery());
            // skip and take default to -1 and overflow to 0 when the attributes are absent.
            q.skip = n.intAttr("skip", -1);
            q.take = n.intAttr("take", -1);
            q.overflow = n.intAttr("overflow", 0);
            // The timeout is read in milliseconds and clamped at 0, so "-5" and a missing
            // attribute both give a zero duration.
            q.searchTimeout = Duration.ofMillis(Math.max(0, n.longAttr("timeout", 0)));
            return q;
        });
    }

    /** Like a search query, with the documents as <doc reader="0" num="5"/> elements. */
    @Override
    public FtsFragmentsQuery readFragmentsQuery(InputStream is)
    {
        return Xml.read(is, n -> {
            FtsFragmentsQuery q = readBaseQuery(n, new FtsFragmentsQuery());
            LineList<DocNum> docNums = new LineList<>();
            for (Node d : n.all("doc"))
                docNums.add(new DocNum(d.intAttr("reader", 0), Integer.parseInt(d.attr("num").trim())));
            q.docNums = docNums;
            return q;
        });
    }

    /**
     * Fills the fields shared by search and fragments queries and returns the same object, typed
     * as the caller's query class.
     */
    protected <T extends FtsBaseSearchQuery> T readBaseQuery(Node n, T q)
    {
        // Without a query child, userQuery and its format keep whatever the new query object
        // holds.
        Node query = n.child("query");
        if (query != null)
        {
            q.userQuery = query.text;
            q.userQueryFormat = query.attr("format", null);
        }
        // scope defaults to empty text rather than null.
        q.scopeQuery = n.childText("scope", "");
        q.locale = n.attr("locale", null);
        q.language = n.attrs.containsKey("lang") ? LangCode.of(n.attr("lang")) : null;
        // needTitles stays null when the attribute is absent, unlike the other flags, which get
        // fixed defaults: fragments true, terms false, repair true.
        q.needTitles = n.attrs.containsKey("titles") ? n.boolAttr("titles", true) : null;
        q.needFragments = n.boolAttr("fragments", true);
        q.needTerms = n.boolAttr("terms", false);
        q.syntaxErrorAutoRepair = n.boolAttr("repair", true);
        // Each repeated attr child adds one trimmed name.
        LineList<String> attrs = new LineList<>();
        for (Node a : n.all("attr"))
            attrs.add(a.text.trim());
        // No attr children give null, not an empty list.
        q.attrs = attrs.isEmpty() ? null : attrs;
        Node indices = n.child("indices");
        if (indices != null)
        {
            // An FtsIndexFilter is created only when an indices element is present; its index
            // names are trimmed.
            q.indices = new FtsIndexFilter();
            q.indices.hasPatterns = indices.boolAttr("regex", false);
            q.indices.inverted = indices.boolAttr("invert", false);
            for (Node i : indices.all("index"))
                q.indices.names.add(i.text.trim());
        }
        Node frag = n.child("frag");
        if (frag != null)
        {
            // Each frag attribute falls back to the current option value, so only the attributes
            // given override; usage must match an FtsPresentableTextUsage constant name exactly,
            // as valueOf demands.
            FtsFragmentsOptions opt = q.initFragmentOpt();
            opt.fragmentSize = frag.intAttr("size", opt.fragmentSize);
            opt.maxNumFragments = frag.intAttr("count", opt.maxNumFragments);
            opt.openTag = frag.attr("open", opt.openTag);
            opt.closeTag = frag.attr("close", opt.closeTag);
            opt.encoder = frag.attr("encoder", opt.encoder);
            opt.presentableTextUsage = FtsPresentableTextUsage.valueOf(frag.attr("usage", opt.presentableTextUsage.name()));
        }
        List<Node> fields = n.all("field");
        if (!fields.isEmpty())
        {
            // One SearchField per field element, in document order; boost defaults to 1 and must
            // parse as a float.
            q.additionSearchFields = new SearchField[fields.size()];
            for (int i = 0; i < fields.size(); i++)
                q.additionSearchFields[i] = new SearchField(fields.get(i).attr("name"),
                    Float.parseFloat(fields.get(i).attr("boost", "1")));
        }
        return q;
    }

    /**
     * <results total skip take searchTime waitTime timeExceeded overflow> <query/> <scope/>
     * <repaired/> <term/>... <pattern/>... <doc index score reader num path> <title generated/>
     * <fragment/>... <attr id type>value</attr>... </doc>... </results>
     */
    @Override
    public void writeResults(OutputStream os, FtsResults results)
    {
        Xml.write(os, out -> {
            // searchTime and waitTime are written as the millisecond values the results hold.
            out.start("results").attr("total", results.total).attr("skip", results.skip).attr("take", results.take)
                .attr("searchTime", results.searchTimeMillis).attr("waitTime", results.waitTimeMillis)
                .attr("timeExceeded", results.timeExceeded).attr("overflow", results.overflow);
            out.leaf("query", results.userQuery).leaf("scope", results.scopeQuery).leaf("repaired", results.repairedQuery);
            leaves(out, "term", results.simpleTerms);
            leaves(out, "pattern", results.patternTerms);
            // Writing drains results.docs, so a second write of the same results would list no
            // documents; null docs simply write no doc elements.
            while (results.docs != null && results.docs.hasMoreElements())
            {
                FtsFoundDoc d = results.docs.nextElement();
                out.start("doc").attr("index", d.indexName).attr("score", d.score).attr("reader", d.iReader)
                    .attr("num", d.docNum).attr("path", d.path);
                // A title element is written only when a title exists, together with its generated
                // flag.
                if (d.title != null)
                    out.start("title").attr("generated", d.generatedTitle).text(d.title).end();
                leaves(out, "fragment", d.fragments);
                if (d.attrs != null)
                {
                    // Values go through converters.toText: a Date held as a Number is written as
                    // an ISO instant, and a null value as empty text.
                    for (FtsAttr a : d.attrs)
                        out.start("attr").attr("id", a.id).attr("type", a.type).text(converters.toText(a.type, a.value)).end();
                }
                out.end();
            }
            out.end();
        });
    }

    protected static void leaves(Out out, String name, String[] texts) throws XMLStreamException
    {
        // A null array writes nothing; otherwise one element per text, in array order.
        if (texts != null)
        {
            for (String t : texts)
                out.leaf(name, t);
        }
    }

    /** <highlight> <query>text</query> <text>piece</text>... </highlight> */
    @Override
    public TextHighlightRequest readTextHighlightRequest(InputStream is)
    {
        return Xml.read(is, n -> {
            TextHighlightRequest request = new TextHighlightRequest();
            request.userQuery = n.childText("query", "");
            // The query defaults to empty text; text pieces keep their whitespace and their order.
            request.textPieces = n.all("text").stream().map(t -> t.text).toArray(String[]::new);
            return request;
        });
    }

    /** <highlight> <text><token>word</token>...</text>... </highlight>, a text per piece. */
    @Override
    public void writeFoundTokens(OutputStream os, String[][] tokens)
    {
        Xml.write(os, out -> {
            out.start("highlight");
            // One text element per piece keeps the answer aligned with the pieces of the request;
            // a null piece gives a text element with no tokens.
            for (String[] piece : tokens)
            {
                out.start("text");
                leaves(out, "token", piece);
                out.end();
            }
            out.end();
        });
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Database information */

    /** <db-params name locale tokenizer strict estimatedSize dynamicSynonyms staticSynonyms/> */
    @Override
    public FtsDbParams readDbParams(InputStream is)
    {
        return Xml.read(is, this::readDbParams);
    }

    protected FtsDbParams readDbParams(Node n)
    {
        // Absent attributes leave nulls or defaults: locale null, strict false, estimatedSize -1.
        FtsDbParams p = new FtsDbParams(n.attr("name"));
        String locale = n.attr("locale", null);
        // The locale is a BCP 47 language tag, the same form writeDbParams writes.
        p.locale = locale == null ? null : Locale.forLanguageTag(locale);
        p.tokenizer = FtsTokenizer.fromName(n.attr("tokenizer", null));
        p.strictSearch = n.boolAttr("strict", false);
        p.estimatedSize = n.longAttr("estimatedSize", -1);
        // Absent synonym modes keep the value the new FtsDbParams already holds, because its name
        // is passed as the default.
        p.dynamicSynonyms = FtsSynonymCompositionMode.fromName(n.attr("dynamicSynonyms", p.dynamicSynonyms.name()));
        p.staticSynonyms = FtsSynonymCompositionMode.fromName(n.attr("staticSynonyms", p.staticSynonyms.name()));
        return p;
    }

    @Override
    public void writeDbParams(OutputStream os, FtsDbParams params)
    {
        // The Out overload lets writeDbState nest the same element inside db-state.
        Xml.write(os, out -> writeDbParams(out, params));
    }

    protected void writeDbParams(Out out, FtsDbParams p) throws XMLStreamException
    {
        out.start("db-params").attr("name", p.dbName).attr("locale", p.locale == null ? null : p.locale.toLanguageTag())
            .attr("tokenizer", p.tokenizer).attr("strict", p.strictSearch).attr("estimatedSize", p.estimatedSize)
            .attr("dynamicSynonyms", p.dynamicSynonyms).attr("staticSynonyms", p.staticSynonyms).end();
    }

    /**
     * <db-state lastUpdated docs size reindexing> <db-params/> <index name docs newDocs segments
     * refs size newSize reindex frozen split lastUpdated/>... </db-state>
     */
    @Override
    public void writeDbState(OutputStream os, FtsDbState state, NumBytesFormat bytesFormat)
    {
        Xml.write(os, out -> {
            // Times use the change-log text form and sizes use the caller's NumBytesFormat.
            out.start("db-state").attr("lastUpdated", time(state.lastUpdatedTime)).attr("docs", state.numAvailableDocs)
                .attr("size", bytesFormat.format(state.totalSizeInBytes)).attr("reindexing", state.countReindexMode);
            // The nested db-params element appears only when the state carries parameters.
            if (state.dbParams != null)
                writeDbParams(out, state.dbParams);
            for (FtsIndexState i : state.indices)
            {
                // Each index is one empty element with its counters as attributes, its sizes
                // formatted like the database total.
                out.start("index").attr("name", i.indexName).attr("docs", i.numAvailableDocs).attr("newDocs", i.numNewDocs)
                    .attr("segments", i.segmentCount).attr("refs", i.externalRefsCount)
                    .attr("size", bytesFormat.format(i.currentIndexSize)).attr("newSize", bytesFormat.format(i.newIndexSize))
                    .attr("reindex", i.reindexMode).attr("frozen", i.isIndexFrozen).attr("split", i.splitMode)
                    .attr("lastUpdated", time(i.lastUpdatedTime)).end();
            }
            out.end();
        });
    }

    /** <high-freq-terms db field> <term docs count>text</term>... </high-freq-terms> */
    @Override
    public void writeHighFreqTerms(OutputStream os, FtsHighFreqTerms terms)
    {
        Xml.write(os, out -> {
            out.start("high-freq-terms").attr("db", terms.dbName).attr("field", terms.field);
            // docs is the document frequency and count the total term frequency of each term.
            for (FtsTermStats t : terms.terms)
                out.start("term").attr("docs", t.docFreq).attr("count", t.totalTermFreq).text(t.term).end();
            out.end();
        });
    }

    /** <error type db index> <message/> <details/> </error> */
    @Override
    public void writeErrorInfo(OutputStream os, FtsErrorInfo info)
    {
        Xml.write(os, out -> out.start("error").attr("type", info.type).attr("db", info.dbName).attr("index", info.indexName)
            .leaf("message", info.message).leaf("details", info.details).end());
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Synonyms */

    /** <synonyms type="Dynamic|Static"> <group><word>text</word>...</group>... </synonyms> */
    @Override
    public IFtsSynonymEnumeration readSynonyms(InputStream is)
    {
        return Xml.read(is, this::readSynonyms);
    }

    /**
     * Words are trimmed and kept in their groups as in the document; type defaults to Static and
     * must match an FtsSynonymDictionaryType constant name exactly.
     */
    protected IFtsSynonymEnumeration readSynonyms(Node n)
    {
        List<List<Synonym>> groups = new ArrayList<>();
        for (Node g : n.all("group"))
        {
            List<Synonym> group = new ArrayList<>();
            for (Node w : g.all("word"))
                group.add(new Synonym(w.text.trim()));
            groups.add(group);
        }
        return FtsSynonyms.wrap(FtsSynonymDictionaryType.valueOf(n.attr("type", "Static")), groups);
    }

    /** <dictionaries> <synonyms/>... </dictionaries>, or a single <synonyms> root. */
    @Override
    public IFtsAllDictionaries readDictionaries(InputStream is)
    {
        // The whole input is parsed before returning: a root named synonyms is one dictionary,
        // while any other root contributes its synonyms children.
        List<IFtsSynonymEnumeration> dicts = Xml.read(is, n -> {
            List<IFtsSynonymEnumeration> list = new ArrayList<>();
            for (Node d : n.name.equals("synonyms") ? List.of(n) : n.all("synonyms"))
                list.add(readSynonyms(d));
            return list;
        });
        Iterator<IFtsSynonymEnumeration> it = dicts.iterator();
        return new IFtsAllDictionaries()
        {
            @Override
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            @Override
            public IFtsDictionaryEnumeration<?> nextElement()
            {
                // Follows Iterator.next, so it throws NoSuchElementException past the end.
                return it.next();
            }

            @Override
            public void close()
            {
                // Drains the iterator and closes only the dictionaries not yet taken; those
                // already returned by nextElement are the caller's to close.
                it.forEachRemaining(IFtsSynonymEnumeration::close);
            }
        };
    }

    @Override
    public void writeSynonyms(OutputStream os, IFtsSynonymEnumeration synonyms)
    {
        Xml.write(os, out -> {
            // The dictionary type becomes the type attribute that readSynonyms reads back.
            out.start("synonyms").attr("type", synonyms.getDictionaryType());
            // Drains the given enumeration, writing one group per element.
            while (synonyms.hasMoreElements())
            {
                out.start("group");
                for (Synonym s : synonyms.nextElement())
                    out.leaf("word", s.text);
                out.end();
            }
            out.end();
        });
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Change log; times are written as ConvertersForChangeLog does in URIs */

    /** <log> <event type="Common|Update|Remove">record</event>... </log> */
    @Override
    public CloseableEnumeration<FtsLogEvent> readLogEvents(InputStream is)
    {
        // All events are read into memory before returning; type defaults to Common and the record
        // text keeps its whitespace.
        List<FtsLogEvent> events = Xml.read(is, n -> {
            List<FtsLogEvent> list = new ArrayList<>();
            for (Node e : n.all("event"))
                list.add(new FtsLogEvent(FtsLogEventType.valueOf(e.attr("type", "Common")), e.text));
            return list;
        });
        // The identity map only adapts the list's Enumeration to the CloseableEnumeration the
        // interface returns.
        return En.map(Collections.enumeration(events), e -> e);
    }

    /** <log> <record time type>text</record>... </log> */
    @Override
    public void writeLogRecords(OutputStream os, Enumeration<FtsLogRecord> records)
    {
        Xml.write(os, out -> {
            out.start("log");
            // Drains records while writing, one record element each.
            while (records.hasMoreElements())
            {
                FtsLogRecord r = records.nextElement();
                out.start("record").attr("time", time(r.time)).attr("type", r.type).text(r.text).end();
            }
            out.end();
        });
    }

    /** <log-size total from to> <file time size/>... </log-size> */
    @Override
    public void writeLogTotalSize(OutputStream os, FtsLogTotalSize totalSize, NumBytesFormat bytesFormat)
    {
        Xml.write(os, out -> {
            // The total and each file size use the caller's NumBytesFormat; from and to use the
            // change-log time form.
            out.start("log-size").attr("total", bytesFormat.format(totalSize.totalSize)).attr("from", time(totalSize.from))
                .attr("to", time(totalSize.to));
            for (FtsLogFileSize f : totalSize.files)
                out.start("file").attr("time", time(f.timePoint)).attr("size", bytesFormat.format(f.size)).end();
            out.end();
        });
    }

    /** <log-counts total from to> <type name count/>... </log-counts> */
    @Override
    public void writeLogCountsByType(OutputStream os, FtsLogCountsByType counts)
    {
        Xml.write(os, out -> {
            out.start("log-counts").attr("total", counts.totalCount).attr("from", time(counts.fromInclusive))
                .attr("to", time(counts.toExclusive));
            // Types follow the iteration order of counts.counts.
            for (Map.Entry<String, Long> c : counts.counts.entrySet())
                out.start("type").attr("name", c.getKey()).attr("count", c.getValue()).end();
            out.end();
        });
    }

    /** <committed-points> <point indexed committed/>... </committed-points> */
    @Override
    public void writeCommittedPoints(OutputStream os, FtsCommittedPoint[] points)
    {
        Xml.write(os, out -> {
            out.start("committed-points");
            // Each point pairs the indexed time with its commit time, both in the change-log text
            // form.
            for (FtsCommittedPoint p : points)
                out.start("point").attr("indexed", time(p.indexedPoint)).attr("committed", time(p.commitTime)).end();
            out.end();
        });
    }

    /**
     * A null time is passed on as null; any other time uses the UTC pattern of
     * ConvertersForChangeLog.
     */
    protected static String time(IDateTime time)
    {
        return time == null ? null : ConvertersForChangeLog.DateTimeToText.convert(time);
    }

    protected static String time(long epochMillis)
    {
        // A long is wrapped as epoch milliseconds, so this overload always gives text.
        return time(DateTime.of(epochMillis));
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Remote cache */

    /** <key>name</key> */
    @Override
    public String readKey(InputStream is)
    {
        // The key is the root text as it stands, without trimming.
        return Xml.read(is, n -> n.text);
    }

    /** <keys> <key>name</key>... </keys> */
    @Override
    public Set<String> readKeySet(InputStream is)
    {
        return Xml.read(is, n -> {
            // A LinkedHashSet keeps document order and drops repeated keys.
            Set<String> keys = new LinkedHashSet<>();
            for (Node k : n.all("key"))
                keys.add(k.text);
            return keys;
        });
    }

    /** <entry key="name">value</entry>; a null value is written as nil="true". */
    @Override
    public Map.Entry<String, String> readKeyValueEntry(InputStream is)
    {
        // Delegates to entry(), the same parser readKeyValueList uses for each entry element.
        return Xml.read(is, FtsXmlSerializer::entry);
    }

    protected static Map.Entry<String, String> entry(Node n)
    {
        // nil is checked before the text, so an entry marked nil yields null whatever text it
        // holds.
        return new AbstractMap.SimpleEntry<>(n.attr("key"), n.boolAttr("nil", false) ? null : n.text);
    }

    /** <entries> <entry key>value</entry>... </entries> */
    @Override
    public List<Map.Entry<String, String>> readKeyValueList(InputStream is)
    {
        return Xml.read(is, n -> {
            List<Map.Entry<String, String>> list = new ArrayList<>();
            for (Node e : n.all("entry"))
                list.add(entry(e));
            return list;
        });
    }

    /** <cas key> <expected>old</expected> <new>value</new> </cas>; no expected: the key is absent. */
    @Override
    public CompareAndExchange readCompareAndExchangeValue(InputStream is)
    {
        return Xml.read(is, FtsXmlSerializer::cas);
    }

    protected static CompareAndExchange cas(Node n)
    {
        // A missing new child also gives null.
        return new CompareAndExchange(n.attr("key"), n.childText("expected", null), n.childText("new", null));
    }

    /** <cas-list> <cas/>... </cas-list> */
    @Override
    public void readCompareAndExchangeValues(InputStream is, List<Map.Entry<String, String>> expectedValues,
        List<Map.Entry<String, String>> newValues)
    {
        // Entries are appended to both lists in parallel, so the same position in each list refers
        // to the same key; the lists are not cleared first.
        for (CompareAndExchange c : Xml.read(is, n -> LineList.copy(n.all("cas"), FtsXmlSerializer::cas)))
        {
            expectedValues.add(new AbstractMap.SimpleEntry<>(c.key, c.expectedValue));
            newValues.add(new AbstractMap.SimpleEntry<>(c.key, c.newValue));
        }
    }

    @Override
    public void writeKeySet(OutputStream os, Set<String> keys)
    {
        Xml.write(os, out -> {
            out.start("keys");
            // Keys are written as given, one key element each, in the set's iteration order.
            for (String k : keys)
                out.start("key").text(k).end();
            out.end();
        });
    }

    @Override
    public void writeKeyValueEntry(OutputStream os, IKeyValue<String, String> entry)
    {
        Xml.write(os, out -> writeEntry(out, entry.getKey(), entry.getValue()));
    }

    @Override
    public void writeKeyValueList(OutputStream os, Collection<Map.Entry<String, String>> entries)
    {
        Xml.write(os, out -> {
            out.start("entries");
            for (Map.Entry<String, String> e : entries)
                writeEntry(out, e.getKey(), e.getValue());
            out.end();
        });
    }

    protected static void writeEntry(Out out, String key, String value) throws XMLStreamException
    {
        // Without the nil marker a null value could not be told apart from an empty string when
        // read back.
        out.start("entry").attr("key", key).attr("nil", value == null ? "true" : null).text(value).end();
    }

    /* ---------------------------------------------------------------------------------------- */

    protected static void closeQuietly(XMLStreamReader r, InputStream is)
    {
        try
        {
            r.close();
            is.close();
        }
        catch (XMLStreamException | IOException e)
        {
            // the stream is given up anyway
        }
    }

    @Override
    public IDocsetReader getDocsetReader()
    {
        return this;
    }

    @Override
    public IDocsRemoveReader getDocsRemoveReader()
    {
        return this;
    }

    @Override
    public ISearchQueryReader getSearchQueryReader()
    {
        return this;
    }

    @Override
    public IFragmentsQueryReader getFragmentsQueryReader()
    {
        return this;
    }

    @Override
    public ITextHighlightReader getTextHighlightReader()
    {
        return this;
    }

    @Override
    public IDbParamsReader getDbParamsReader()
    {
        return this;
    }

    @Override
    public IFtsDocSchemaReader getDocSchemaReader()
    {
        return this;
    }

    @Override
    public IFtsSynonymsReader getSynonymsReader()
    {
        return this;
    }

    @Override
    public IFtsDictionariesReader getDictionariesReader()
    {
        return this;
    }

    @Override
    public IFtsChangeLogReader getChangeLogReader()
    {
        return this;
    }

    @Override
    public IFtsShortLongNamesDictReader getShortLongNamesDictReader()
    {
        return shortLongNames;
    }

    @Override
    public IFtsRemoteCacheReader getRemoteCacheReader()
    {
        return this;
    }

    @Override
    public IFtsResultWriter getResultWriter()
    {
        return this;
    }

    @Override
    public ITextHighlightWriter getTextHighlightWriter()
    {
        return this;
    }

    @Override
    public IFtsDbParamsWriter getDbParamsWriter()
    {
        return this;
    }

    @Override
    public IFtsDbStateWriter getDbStateWriter()
    {
        return this;
    }

    @Override
    public IFtsHighFreqTermsWriter getHighFreqTermsWriter()
    {
        return this;
    }

    @Override
    public IFtsDocSchemaWriter getDocSchemaWriter()
    {
        return this;
    }

    @Override
    public IFtsSynonymsWriter getSynonymsWriter()
    {
        return this;
    }

    @Override
    public IFtsChangeLogWriter getChangeLogWriter()
    {
        return this;
    }

    @Override
    public IFtsShortLongNamesDictWriter getShortLongNamesDictWriter()
    {
        return shortLongNames;
    }

    @Override
    public IIndexingStateWriter getIndexingStateWriter()
    {
        return this;
    }

    @Override
    public IFtsRemoteCacheWriter getRemoteCacheWriter()
    {
        return this;
    }

    @Override
    public IErrorInfoWriter getErrorInfoWriter()
    {
        return this;
    }
}
