/*
 * Keeps the set of known index names and answers name filters against it, either as plain name
 * lists or as regular expressions. Each name maps to an integer assigned on insertion. Regex
 * results are cached per expression string, and adding a new name or removing one clears that
 * cache so later lookups rescan the current names.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.collection.ILineList;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Regexes;
import com.e1c.fts.api.core.IFtsIndexNameManager;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.meta.Threadsafe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

@Threadsafe
public class FtsIndexNameManager implements IFtsIndexNameManager
{
    protected final ConcurrentMap<String, Integer> indexNames;
    
    protected final ConcurrentMap<Regexes.Key, WeakReference<Pattern>> regexes;
    
    // regex -> index names matching it; cleared whenever the name set changes
    protected final ConcurrentMap<String, List<String>> regexCache;
    
    public FtsIndexNameManager(Enumeration<String> indexNames)
    {
        this.indexNames = new ConcurrentHashMap<>();
        this.regexes = new ConcurrentHashMap<>();
        this.regexCache = new ConcurrentHashMap<>();
        // Names are numbered 0, 1, 2 and so on in enumeration order. A repeated name keeps the
        // number of its last occurrence.
        var i = 0;
        while (indexNames.hasMoreElements())
        {
            String name = indexNames.nextElement();
            this.indexNames.put(name, i++);
        }
    }
    
    public int size() {
        return indexNames.size();
    }
    
    public boolean isEmpty() {
        return indexNames.isEmpty();
    }
    
    public void addName(String indexName)
    {
        // compute makes the check and the insert one atomic step for the key. An existing name
        // keeps its number and leaves the cache intact. A new name gets the current map size and
        // clears the cache once it is in the map, so no lookup caches a list made without it.
        var added = BoxedInt.of(0);
        indexNames.compute(indexName, (k, v) -> {
            if (v != null) {
                return v;
            }
            v = indexNames.size();
            added.value = 1;
            return v;
        });
        if (added.value != 0) {
            regexCache.clear();
        }
    }
    
    public boolean contains(String indexName)
    {
        return indexNames.containsKey(indexName);
    }
    
    public void removeName(String indexName)
    {
        // The cache is cleared for every call, even when the name was not present, after the
        // removal, so no lookup caches a list that still holds the name.
        indexNames.remove(indexName);
        regexCache.clear();
    }
    
    public ILineList<String> findNames(FtsIndexFilter filter)
    {
        if (filter == null)
        {
            return LineList.copy(indexNames.keySet());
        }
        
        if (!filter.hasPatterns)
        {
            var list = new LineList<String>(indexNames.size());
            if (filter.inverted)
            {
                for (String n : indexNames.keySet())
                {
                    if (!filter.names.contains(n)) 
                    {
                        list.add(n);
                    }
                }
            }
            else
            {
                // The result follows filter order and keeps only names that exist, so a name
                // listed twice in the filter appears twice.
                for (String n : filter.names)
                {
                    if (indexNames.containsKey(n)) {
                        list.add(n);
                    }
                }
            }
            return list;
        }
        
        Set<String> foundNames = new HashSet<>(indexNames.size());
        for (String regex : filter.names)
        {
            // Expressions are matched against the current names only once until the next clear;
            // later calls with the same expression string reuse the stored list.
            List<String> subList = regexCache.compute(regex, (k, v) -> {
                if (v != null) return v;
                Pattern p = Regexes.getPattern(this.regexes, regex);
                v = new ArrayList<>(indexNames.size());
                for (String name : indexNames.keySet())
                {
                    // matches() requires the whole name to match. For names a1, a2 and b1, the
                    // expression a.* yields a1 and a2, while a alone yields nothing.
                    if (p.matcher(name).matches()) {
                        v.add(name);
                    }
                } 
                return v;
            });
            // A HashSet merges the hits of all expressions and drops duplicates, so the order of
            // the returned names is not fixed.
            foundNames.addAll(subList);
        }
        if (!filter.inverted){
            return LineList.copy(foundNames);
        }
        // Inverted, with names a1, a2 and b1 and the expression a.*, only b1 is returned.
        LineList<String> invertList = new LineList<>(indexNames.size());
        for (String n : indexNames.keySet())
        {
            if (!foundNames.contains(n)) {
                invertList.add(n);
            }
        }
        return invertList;
    }
    
}
