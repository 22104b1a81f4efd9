/*
 * LRU cache of adjusted document attributes keyed by IId, with age-based cleanup. Each
 * computeIfAbsent also checks the least recently used entry, and evictOldEntries removes expired
 * entries in bulk. Age is measured from each entry's time field, which FtsDocsetAdjuster sets on
 * insert and refreshes on reuse.
 */
package com.e1c.fts.convert;

import com.e1c.base.funcs.Function;
import com.e1c.base.id.IId;
import com.e1c.base.store.ICacheEntry;
import com.e1c.base.time.Duration;
import com.e1c.core.store.LruScantCache;
import com.e1c.fts.api.convert.FtsDocCacheEntry;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.meta.Threadsafe;

import java.util.concurrent.atomic.AtomicLong;

@Threadsafe
public class FtsDocumentCache extends LruScantCache<IId,FtsDocCacheEntry> 
														implements IFtsDocumentCache {
	
	public FtsDocumentCache(int maxCacheSize) {
		super(maxCacheSize);
	}

	public FtsDocumentCache(int maxCacheSize, float recycleRate, int minReuseCount) {
		super(maxCacheSize, recycleRate, minReuseCount);
	}
	
	/**
	 * Updated on every computeIfAbsent; otherwise it keeps the construction time.
	 */
	public AtomicLong lastAccessTime = new AtomicLong(System.currentTimeMillis());

	@Override
	public FtsDocCacheEntry computeIfAbsent(IId key, Function<IId, FtsDocCacheEntry> loadValue) {
		FtsDocCacheEntry e = super.computeIfAbsent(key, loadValue);
		long now = System.currentTimeMillis();
		lastAccessTime.set(now);
		// заодно проверяем самую старую запись и удаляем ее, если она пуста или старше 60 минут
		ICacheEntry<IId, FtsDocCacheEntry> entry = super.lruEntry();
		if(entry != null){
			FtsDocCacheEntry value = entry.getValue();
			// Only one entry is checked per call. The value != e test keeps the entry just
			// returned from being evicted in the same call. Example: an entry last touched 90
			// minutes ago gives 90 > 60, so it is evicted.
			if(value == null){
				super.evict(entry.getKey());
			} else if(value != e){
				Duration time = Duration.ofMillis(now - value.time);
				if(time.toMinutes() > 60){
					super.evict(entry.getKey());
				}
			}
		}
		return e;
	}
	
	public void evictOldEntries(Duration lifeTime) {
		long lifeTimeMillis = lifeTime.toMillis();
		long now = System.currentTimeMillis();
		// удаляем LRU-записи, время жизни которых превысило lifeTime, и пустые, как computeIfAbsent
		evictLruEntriesIf(Math.max(size(), 1000)
				, (ICacheEntry<IId, FtsDocCacheEntry> entry)->
		{
			if(entry.getValue() == null){
				return true;
			}
		    long time = now - (entry.getValue()).time; 
			return time > lifeTimeMillis;
		});		
	}

}
