// Replacement for the maker's general library (com.e1c.core.store), which no registry serves:
// a thread-safe LRU cache that recycles rarely reused entries first, written from its uses in this project.
package com.e1c.core.store;

import com.e1c.base.exception.UncheckedError;
import com.e1c.base.funcs.Function;
import com.e1c.base.store.ICacheEntry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Predicate;

public class LruScantCache<K, V>
{
    protected static class Entry<K, V> implements ICacheEntry<K, V>
    {
        protected final K key;
        protected final V value;
        protected int reuseCount;

        protected Entry(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey()
        {
            return key;
        }

        @Override
        public V getValue()
        {
            return value;
        }
    }

    protected final int maxCacheSize;
    protected final float recycleRate;
    protected final int minReuseCount;
    protected final LinkedHashMap<K, Entry<K, V>> map = new LinkedHashMap<>(16, 0.75f, true);

    public LruScantCache(int maxCacheSize)
    {
        this(maxCacheSize, 0.1f, 1);
    }

    public LruScantCache(int maxCacheSize, float recycleRate, int minReuseCount)
    {
        if (maxCacheSize <= 0 || recycleRate < 0 || recycleRate > 1)
            throw new IllegalArgumentException();
        this.maxCacheSize = maxCacheSize;
        this.recycleRate = recycleRate;
        this.minReuseCount = minReuseCount;
    }

    public synchronized V get(K key)
    {
        Entry<K, V> e = map.get(key);
        if (e == null)
            return null;
        e.reuseCount++;
        return e.value;
    }

    public V computeIfAbsent(K key, Function<K, V> loadValue)
    {
        V v = get(key);
        if (v != null)
            return v;
        try
        {
            v = loadValue.apply(key);
        }
        catch (Exception e)
        {
            throw UncheckedError.wrapError(e);
        }
        if (v == null)
            return null;
        synchronized (this)
        {
            Entry<K, V> e = map.get(key);
            if (e != null)
                return e.value;
            map.put(key, new Entry<>(key, v));
            if (map.size() > maxCacheSize)
                recycle();
            return v;
        }
    }

    protected void recycle()
    {
        int need = Math.max(map.size() - maxCacheSize, (int) (maxCacheSize * recycleRate));
        Iterator<Entry<K, V>> it = map.values().iterator();
        for (int scan = need * 2; need > 0 && scan > 0 && it.hasNext(); scan--)
        {
            if (it.next().reuseCount < minReuseCount)
            {
                it.remove();
                need--;
            }
        }
        for (it = map.values().iterator(); map.size() > maxCacheSize && it.hasNext(); )
        {
            it.next();
            it.remove();
        }
    }

    public synchronized void evict(K key)
    {
        map.remove(key);
    }

    public synchronized ICacheEntry<K, V> lruEntry()
    {
        Iterator<Entry<K, V>> it = map.values().iterator();
        return it.hasNext() ? it.next() : null;
    }

    public synchronized int evictLruEntriesIf(int maxCount, Predicate<? super ICacheEntry<K, V>> condition)
    {
        int removed = 0;
        Iterator<Entry<K, V>> it = map.values().iterator();
        for (int i = 0; i < maxCount && it.hasNext(); i++)
        {
            if (condition.test(it.next()))
            {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    public synchronized int size()
    {
        return map.size();
    }

    public synchronized void clear()
    {
        map.clear();
    }
}
