/*
 * Wraps synonym groups (a stream of them or an in-memory list) as a synonym dictionary of a type.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.base.collection.CloseableEnumeration;

import java.util.Iterator;
import java.util.List;

public final class FtsSynonyms
{
    /**
     * Only static factories are offered, so the class is never instantiated.
     */
    private FtsSynonyms()
    {
    }

    /**
     * Closing the returned enumeration closes the source enumeration.
     */
    public static IFtsSynonymEnumeration wrap(FtsSynonymDictionaryType type,
        CloseableEnumeration<List<Synonym>> groups)
    {
        return new Wrapper(type, groups.asIterator(), groups::close);
    }

    /**
     * Each call takes a fresh iterator from groups, so the same list can be wrapped again; close
     * does nothing here.
     */
    public static IFtsSynonymEnumeration wrap(FtsSynonymDictionaryType type,
        Iterable<? extends List<Synonym>> groups)
    {
        return new Wrapper(type, groups.iterator(), () -> {});
    }

    /**
     * A single pass over the groups: hasMoreElements and nextElement delegate straight to the
     * iterator, so reading past the end fails the way that iterator does.
     */
    private static class Wrapper implements IFtsSynonymEnumeration
    {
        private final FtsSynonymDictionaryType type;
        private final Iterator<? extends List<Synonym>> groups;
        /**
         * The cleanup chosen by the factory that created this wrapper, either closing the source
         * stream or doing nothing.
         */
        private final Runnable onClose;

        Wrapper(FtsSynonymDictionaryType type, Iterator<? extends List<Synonym>> groups, Runnable onClose)
        {
            this.type = type;
            this.groups = groups;
            this.onClose = onClose;
        }

        @Override
        public FtsSynonymDictionaryType getDictionaryType()
        {
            return type;
        }

        @Override
        public boolean hasMoreElements()
        {
            return groups.hasNext();
        }

        @Override
        public List<Synonym> nextElement()
        {
            return groups.next();
        }

        @Override
        public void close()
        {
            // Every call runs onClose again, because no closed flag is kept.
            onClose.run();
        }
    }
}
