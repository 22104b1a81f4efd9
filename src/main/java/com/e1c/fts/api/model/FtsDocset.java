/*
 * A set of documents to index under one schema (which names the index). Closing it closes the
 * document stream and releases what the docset was read from.
 */
package com.e1c.fts.api.model;

import com.e1c.base.exception.UncheckedError;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Bundles a docset id, the schema that names the target index, and a closeable stream of
 * documents. Every constructor ends in the three-field one. The list constructor goes through the
 * enumeration constructor with a closer that does nothing. The enumeration constructor wraps a
 * plain enumeration and a closer into an IFtsDocEnumeration. Closing the docset closes that
 * stream, which runs the closer it was given.
 */
public class FtsDocset implements AutoCloseable
{
    public final String id;
    public final IFtsDocSchema schema;
    public final IFtsDocEnumeration docs;

    public FtsDocset(String id, IFtsDocSchema schema, IFtsDocEnumeration docs)
    {
        this.id = id;
        this.schema = schema;
        this.docs = docs;
    }

    public FtsDocset(String id, IFtsDocSchema schema, List<FtsDocument> docs)
    {
        // The closer is a no-op, so closing a docset built from a list only closes the wrapping
        // enumeration.
        this(id, schema, Collections.enumeration(docs), () -> {});
    }

    public FtsDocset(String id, IFtsDocSchema schema, Enumeration<FtsDocument> docs, Closeable onClose)
    {
        this(id, schema, new IFtsDocEnumeration()
        {
            @Override
            public boolean hasMoreElements()
            {
                return docs.hasMoreElements();
            }

            @Override
            public FtsDocument nextElement()
            {
                return docs.nextElement();
            }

            @Override
            public void close()
            {
                try
                {
                    onClose.close();
                }
                catch (IOException e)
                {
                    // The closer's IOException is rethrown unchecked, because close here declares
                    // no checked exception.
                    throw UncheckedError.wrapError(e);
                }
            }
        });
    }

    @Override
    public void close()
    {
        docs.close();
    }
}
