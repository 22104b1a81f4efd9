/*
 * StAX helpers of the XML exchange format: reading an element with its subtree into a small node
 * tree, and writing elements, attributes and texts. Read errors become FtsDeserializeException.
 */
package com.e1c.fts.client.serialization.xml.impl;

import com.e1c.base.exception.UncheckedError;
import com.e1c.fts.api.exception.FtsDeserializeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class Xml
{
    /**
     * Both factories are shared by all callers and configured once in the static block below.
     */
    private static final XMLInputFactory IN = XMLInputFactory.newFactory();
    private static final XMLOutputFactory OUT = XMLOutputFactory.newFactory();

    static
    {
        // With these two settings a DOCTYPE is not processed as a DTD and external entities are
        // not resolved.
        IN.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        IN.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private Xml()
    {
    }

    public static XMLStreamReader open(InputStream is)
    {
        try
        {
            // The encoding is given explicitly, so the input is decoded as UTF-8.
            return IN.createXMLStreamReader(is, "UTF-8");
        }
        catch (XMLStreamException e)
        {
            throw bad(e);
        }
    }

    public static FtsDeserializeException bad(Exception e)
    {
        // An FtsDeserializeException passes through unchanged, so an error already wrapped, for
        // example one from a nested read, is not wrapped twice.
        return e instanceof FtsDeserializeException ? (FtsDeserializeException) e
            : new FtsDeserializeException("Invalid XML data: " + e.getMessage(), e);
    }

    /** Reads the root element of the stream and converts it; the stream is left open. */
    public static <T> T read(InputStream is, Function<Node, T> convert)
    {
        XMLStreamReader r = open(is);
        try
        {
            // nextTag skips whitespace, comments and processing instructions before the root and
            // fails on other content there.
            r.nextTag();
            return convert.apply(readNode(r));
        }
        catch (Exception e)
        {
            // Every failure, including IllegalArgumentException from Node.attr or
            // NumberFormatException from intAttr inside the converter, leaves as
            // FtsDeserializeException.
            throw bad(e);
        }
        finally
        {
            try
            {
                // Closing a StAX reader frees only the reader; the underlying InputStream stays
                // open for the caller.
                r.close();
            }
            catch (XMLStreamException e)
            {
                // nothing to release
            }
        }
    }

    /** Reads the element the reader stands on, up to its end tag. */
    public static Node readNode(XMLStreamReader r) throws XMLStreamException
    {
        // Recursive: on return the reader stands on this element's end tag, so the caller's loop
        // resumes after it; for <a><b/></a> the inner call consumes b's end tag and the outer loop
        // stops at a's.
        Node n = new Node(r.getLocalName());
        for (int i = 0; i < r.getAttributeCount(); i++)
            n.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
        StringBuilder text = new StringBuilder();
        // Comments and processing instructions are skipped; only direct text is collected, so
        // <a>x<b>z</b>y</a> gives a the text "xy" and b the text "z".
        for (int e = r.next(); e != XMLStreamConstants.END_ELEMENT; e = r.next())
        {
            if (e == XMLStreamConstants.START_ELEMENT)
                n.children.add(readNode(r));
            else if (e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA || e == XMLStreamConstants.SPACE)
                text.append(r.getText());
        }
        n.text = text.toString();
        return n;
    }

    /** Writes one XML document into the stream and flushes it; the stream is left open. */
    public static void write(OutputStream os, Body body)
    {
        try
        {
            Out out = new Out(OUT.createXMLStreamWriter(os, "UTF-8"));
            // Declares UTF-8 to match the encoding the writer was created with.
            out.w.writeStartDocument("UTF-8", "1.0");
            body.write(out);
            out.w.writeEndDocument();
            out.w.flush();
            // The XMLStreamWriter is flushed but not closed, and the OutputStream is flushed so
            // the bytes reach it while it stays open.
            os.flush();
        }
        catch (Exception e)
        {
            // Write failures become unchecked errors through UncheckedError, not
            // FtsDeserializeException as on the read side.
            throw UncheckedError.wrapError(e);
        }
    }

    @FunctionalInterface
    public interface Body
    {
        void write(Out out) throws Exception;
    }

    public static final class Node
    {
        public final String name;
        public final Map<String, String> attrs = new HashMap<>();
        public final List<Node> children = new ArrayList<>();
        /**
         * Stays empty until readNode stores the element's collected text.
         */
        public String text = "";

        Node(String name)
        {
            this.name = name;
        }

        public String attr(String attrName, String defValue)
        {
            // The default applies only when the attribute is absent; an attribute present with an
            // empty value returns "".
            return attrs.getOrDefault(attrName, defValue);
        }

        public String attr(String attrName)
        {
            String v = attrs.get(attrName);
            if (v == null)
                throw new IllegalArgumentException("Attribute '" + attrName + "' of <" + name + "> is missing.");
            return v;
        }

        public int intAttr(String attrName, int defValue)
        {
            String v = attrs.get(attrName);
            // Surrounding whitespace is trimmed, so " 3 " gives 3; other non-numeric text throws
            // NumberFormatException.
            return v == null ? defValue : Integer.parseInt(v.trim());
        }

        public long longAttr(String attrName, long defValue)
        {
            String v = attrs.get(attrName);
            return v == null ? defValue : Long.parseLong(v.trim());
        }

        public boolean boolAttr(String attrName, boolean defValue)
        {
            String v = attrs.get(attrName);
            // Only "true" in any letter case or "1" give true; any other present value, such as
            // "yes" or "0", gives false.
            return v == null ? defValue : "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
        }

        /**
         * Looks only at direct children and keeps their document order; no match gives an empty
         * list.
         */
        public List<Node> all(String childName)
        {
            List<Node> list = new ArrayList<>();
            for (Node c : children)
            {
                if (c.name.equals(childName))
                    list.add(c);
            }
            return list;
        }

        public Node child(String childName)
        {
            List<Node> list = all(childName);
            // With several children of that name only the first is used.
            return list.isEmpty() ? null : list.get(0);
        }

        public String childText(String childName, String defValue)
        {
            Node c = child(childName);
            // Returns the text of the first matching child, and the default only when no such
            // child exists.
            return c == null ? defValue : c.text;
        }
    }

    public static final class Out
    {
        final XMLStreamWriter w;

        Out(XMLStreamWriter w)
        {
            this.w = w;
        }

        public Out start(String name) throws XMLStreamException
        {
            w.writeStartElement(name);
            return this;
        }

        /** Skips a null value. */
        public Out attr(String name, Object value) throws XMLStreamException
        {
            // A non-null value is written through toString, so an int version appears as its
            // decimal digits.
            if (value != null)
                w.writeAttribute(name, value.toString());
            return this;
        }

        public Out text(String text) throws XMLStreamException
        {
            if (text != null)
                w.writeCharacters(text);
            return this;
        }

        public Out end() throws XMLStreamException
        {
            w.writeEndElement();
            return this;
        }

        /** An element holding only text; skipped for a null text. */
        public Out leaf(String name, String text) throws XMLStreamException
        {
            // A null text writes no element at all, while an empty string writes an element with
            // no content.
            return text == null ? this : start(name).text(text).end();
        }
    }
}
