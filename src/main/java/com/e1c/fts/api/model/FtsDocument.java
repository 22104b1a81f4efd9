/*
 * A document of a docset: event, title, tags, content lines, named text fields and attributes
 * under a schema, plus its position in the docset and the problems found while adjusting it.
 */
package com.e1c.fts.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds one mutable document of a docset and its position there. The setters turn a null title,
 * tags or bad-attrs map into an empty value, so calcTextSize and equals never meet null in them.
 * The copy constructor reuses the source's content list and fields map objects rather than new
 * ones. As a result, content or fields added to the copy also appear in the source. getIndexName
 * reads the current public schema, so replacing the schema changes the index the document goes to.
 */
public class FtsDocument
{
    public IFtsDocSchema schema;
    /** Position in the docset, from 0. */
    public final long index;
    protected final String docSetId;
    protected final FtsEvent event;
    protected String title = "";
    protected String tags = "";
    protected final List<String> content;
    protected final Map<String, FtsField> fields;
    protected final Map<String, FtsAttr> attrs;
    protected Exception error;
    protected Map<String, Exception> badAttrs = Collections.emptyMap();

    public FtsDocument(String docSetId, IFtsDocSchema schema, FtsEvent event, long index)
    {
        this.docSetId = docSetId;
        this.schema = schema;
        // A null event fails here at construction rather than later in equals or toString.
        this.event = Objects.requireNonNull(event);
        this.index = index;
        this.content = new ArrayList<>();
        // Insertion-ordered maps keep fields and attributes in the order they were added.
        // Re-adding an id replaces the value but keeps its first position.
        this.fields = new LinkedHashMap<>();
        this.attrs = new LinkedHashMap<>();
    }

    /** A copy of the document under another schema with other attributes. */
    public FtsDocument(FtsDocument src, IFtsDocSchema schema, Map<String, FtsAttr> attrs)
    {
        this.docSetId = src.docSetId;
        this.schema = schema;
        this.event = src.event;
        this.index = src.index;
        this.title = src.title;
        this.tags = src.tags;
        // The same list object as the source's; the next line shares the fields map the same way.
        // Only attrs comes from the caller.
        this.content = src.content;
        this.fields = src.fields;
        this.attrs = attrs;
        this.error = src.error;
        this.badAttrs = src.badAttrs;
    }

    public String getDocSetId()
    {
        return docSetId;
    }

    public String getIndexName()
    {
        return schema.getId().getIndexName();
    }

    public FtsEvent getEvent()
    {
        return event;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title != null ? title : "";
    }

    public String getTags()
    {
        return tags;
    }

    public void setTags(String tags)
    {
        this.tags = tags != null ? tags : "";
    }

    public List<String> getContent()
    {
        return content;
    }

    public void addContent(String line)
    {
        content.add(line);
    }

    public Map<String, FtsField> getFields()
    {
        return fields;
    }

    public void addField(FtsField field)
    {
        // Fields are keyed by id, so a second field with the same id replaces the first.
        fields.put(field.id, field);
    }

    public Map<String, FtsAttr> getAttrs()
    {
        return attrs;
    }

    public void addAttr(FtsAttr attr)
    {
        attrs.put(attr.id, attr);
    }

    public Exception getError()
    {
        return error;
    }

    public void setError(Exception error)
    {
        this.error = error;
    }

    public Map<String, Exception> getBadAttrs()
    {
        return badAttrs;
    }

    public void setBadAttrs(Map<String, Exception> badAttrs)
    {
        this.badAttrs = badAttrs != null ? badAttrs : Collections.emptyMap();
    }

    /** Characters of title, tags, content lines and fields. */
    public long calcTextSize()
    {
        // Example: title "ab", tags "", content ["xyz"] and one field with a null value give 2 + 0
        // + 3 + 0 = 5.
        long size = title.length() + tags.length();
        for (String s : content)
            size += s.length();
        for (FtsField f : fields.values())
            size += f.value != null ? f.value.length() : 0;
        return size;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FtsDocument))
            return false;
        FtsDocument d = (FtsDocument) o;
        // Equality ignores schema, position, docset id, error and bad attributes. Two documents at
        // different positions with the same data are therefore equal.
        return event == d.event && title.equals(d.title) && tags.equals(d.tags) && content.equals(d.content)
            && fields.equals(d.fields) && attrs.equals(d.attrs);
    }

    @Override
    public int hashCode()
    {
        // Hashes only event, title and attrs, a subset of what equals compares, so equal documents
        // always hash alike.
        return Objects.hash(event, title, attrs);
    }

    @Override
    public String toString()
    {
        return "#" + index + " " + event + " " + attrs.values();
    }
}
