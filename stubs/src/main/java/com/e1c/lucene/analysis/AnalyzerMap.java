// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// Lucene analyzers by purpose and language, built from factory descriptions, written from its uses in this project.
package com.e1c.lucene.analysis;

import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.base.exception.UncheckedError;
import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.api.IAnalyzerFactory;
import com.e1c.lucene.analysis.api.IAnalyzerMap;
import com.e1c.meta.Threadsafe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;

@Threadsafe
public class AnalyzerMap implements IAnalyzerMap
{
    protected final AnalyzerFactoryInfo[] factories;
    protected final IAnalyzerFactory[] instances;
    protected final Map<String, Analyzer> analyzers;
    protected final LangCode langForIndexing;
    protected final LangCode langForQueries;

    public AnalyzerMap(AnalyzerFactoryInfo[] factories, LangCode defaultLangForIndexing, LangCode defaultLangForQueries)
    {
        this(factories, newInstances(factories), new ConcurrentHashMap<>(), defaultLangForIndexing,
            defaultLangForQueries);
    }

    public AnalyzerMap(AnalyzerMap original, LangCode defaultLangForIndexing, LangCode defaultLangForQueries)
    {
        this(original.factories, original.instances, original.analyzers, defaultLangForIndexing,
            defaultLangForQueries);
    }

    protected AnalyzerMap(AnalyzerFactoryInfo[] factories, IAnalyzerFactory[] instances,
        Map<String, Analyzer> analyzers, LangCode langForIndexing, LangCode langForQueries)
    {
        this.factories = factories;
        this.instances = instances;
        this.analyzers = analyzers;
        this.langForIndexing = langForIndexing;
        this.langForQueries = langForQueries;
        checkLanguage(AnalyzerFlags.Indexing);
        checkLanguage(AnalyzerFlags.Query);
    }

    protected static IAnalyzerFactory[] newInstances(AnalyzerFactoryInfo[] factories)
    {
        IAnalyzerFactory[] result = new IAnalyzerFactory[factories.length];
        try
        {
            for (int i = 0; i < factories.length; i++)
                result[i] = factories[i].factory.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
        return result;
    }

    protected void checkLanguage(AnalyzerFlags flags)
    {
        LangCode lang = getLanguage(flags);
        if (!lang.isEmpty() && getDefaultLanguage(flags).isEmpty())
            throw new ObjectNotFoundException("No analyzer for language '" + lang + "' and flags " + flags.display());
    }

    protected LangCode getLanguage(AnalyzerFlags flags)
    {
        return flags.hasAll(AnalyzerFlags.Indexing) ? langForIndexing : langForQueries;
    }

    @Override
    public Analyzer getDefaultAnalyzer(AnalyzerFlags flags)
    {
        int i = findFactory(flags);
        if (i < 0)
            throw new ObjectNotFoundException("No analyzer for flags " + flags.display());
        AnalyzerFactoryInfo info = factories[i];
        LangCode lang = getLanguage(flags);
        LangCode used = info.langCodes.contains(lang) ? lang : LangCode.Empty;
        return analyzers.computeIfAbsent(i + ":" + used, k -> instances[i].createAnalyzer(info.flags, used));
    }

    @Override
    public LangCode getDefaultLanguage(AnalyzerFlags flags)
    {
        LangCode lang = getLanguage(flags);
        for (AnalyzerFactoryInfo info : factories)
        {
            if (info.flags.hasAll(flags) && info.langCodes.contains(lang))
                return lang;
        }
        return LangCode.Empty;
    }

    protected int findFactory(AnalyzerFlags flags)
    {
        int found = -1;
        for (int i = factories.length - 1; i >= 0; i--)
        {
            if (factories[i].flags.equals(flags))
                return i;
            if (factories[i].flags.hasAll(flags))
                found = i;
        }
        return found;
    }
}
