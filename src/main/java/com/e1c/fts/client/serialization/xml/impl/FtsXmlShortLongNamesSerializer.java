/*
 * XML form of the short-long names dictionary:
 * <short-long-names version="1" descr="..."><pair short="..." long="..."/></short-long-names>.
 * The header is read from the root element alone.
 */
package com.e1c.fts.client.serialization.xml.impl;

import com.e1c.fts.api.changes.FtsShortLongNamePair;
import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictReader;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and writes the short-long names dictionary through the Xml helpers, keeping the stream
 * open; both readers report bad input as FtsDeserializeException.
 */
public class FtsXmlShortLongNamesSerializer implements IFtsShortLongNamesDictReader, IFtsShortLongNamesDictWriter
{
    @Override
    public FtsShortLongNamesDict readShortLongNamesDict(InputStream is)
    {
        // The converter gets the root element as a Node tree, and any exception it throws is
        // rethrown by Xml.read as FtsDeserializeException.
        return Xml.read(is, n -> {
            List<FtsShortLongNamePair> pairs = new ArrayList<>();
            // Pairs keep document order; a pair without a short or long attribute makes Node.attr
            // throw, which fails the whole read.
            for (Xml.Node p : n.all("pair"))
                pairs.add(new FtsShortLongNamePair(p.attr("short"), p.attr("long")));
            // A missing version gives 0 and a missing descr gives an empty string, the same
            // defaults as the header reader.
            return new FtsShortLongNamesDict(pairs, n.intAttr("version", 0), n.attr("descr", ""));
        });
    }

    @Override
    public FtsShortLongNamesHeader readShortLongNamesHeader(InputStream is)
    {
        XMLStreamReader r = Xml.open(is);
        try
        {
            // Moves to the root start tag, so only its attributes are read and the pair elements
            // are never parsed.
            r.nextTag();
            String version = r.getAttributeValue(null, "version");
            String descr = r.getAttributeValue(null, "descr");
            r.close();
            // A non-numeric version throws NumberFormatException, which the RuntimeException
            // branch below turns into FtsDeserializeException.
            return new FtsShortLongNamesHeader(version == null ? 0 : Integer.parseInt(version.trim()),
                descr == null ? "" : descr);
        }
        catch (XMLStreamException | RuntimeException e)
        {
            throw Xml.bad(e);
        }
    }

    @Override
    public void writeShortLongNamesDict(OutputStream os, FtsShortLongNamesDict dict)
    {
        Xml.write(os, out -> {
            // Out.attr skips null values, so a null descr writes no attribute and reads back as an
            // empty string.
            out.start("short-long-names").attr("version", dict.version).attr("descr", dict.descr);
            for (FtsShortLongNamePair p : dict.pairs)
                out.start("pair").attr("short", p.shortName).attr("long", p.longName).end();
            out.end();
        });
    }

    @Override
    public void writeShortLongNamesHeader(OutputStream os, FtsShortLongNamesHeader header)
    {
        // Writes the root with no pair children, so reading this output as a full dictionary
        // yields an empty pair list.
        Xml.write(os, out -> out.start("short-long-names").attr("version", header.version)
            .attr("descr", header.descr).end());
    }
}
