/*
 * An in-memory map from strings to strings, guarded by one read-write lock. Lookups and snapshot
 * copies take the read lock, while every mutation, including both compare-and-exchange methods,
 * takes the write lock, so each call is atomic with respect to the others. Throughout, a null
 * value means the key is absent: writing null removes the key, and expecting null means expecting
 * the key to be missing.
 */
package com.e1c.fts.cache;

import com.e1c.base.BoxedInt;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.fts.api.cache.IFtsRemoteCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FtsRemoteCache implements IFtsRemoteCache
{
	// Protected Dynamic Fields

	protected final IReadWriteTryLock rwLock;
	/**
	 * Never holds a null value, because every write path removes the key instead of storing null,
	 * so a null from get means the key is missing.
	 */
	protected final Map<String, String> cache;

	// Public Constructors

	public FtsRemoteCache()
	{
		rwLock = new ReadWriteLocker();
		cache = new HashMap<>();
	}

	// Public Methods

	@Override
	public String getValue(String key)
	{
		rwLock.readLock().lock();
		try
		{
			return cache.get(key);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public String setValue(String key, String value)
	{
		rwLock.writeLock().lock();
		try
		{
			// A null value deletes the key; the result is the previous value, or null if there was
			// none.
			if (value == null)
			{
				return cache.remove(key);
			}

			return cache.put(key, value);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public boolean compareAndExchangeValue(String key, String expectedValue, String newValue)
	{
		rwLock.writeLock().lock();
		try
		{
			// The lambda cannot assign a local variable, so the outcome is kept in a box; it
			// starts at 1 (success) and is set to 0 only on a mismatch.
			final BoxedInt result = BoxedInt.of(1);

			// compute treats a null return as removal, so a null newValue deletes the key; on a
			// mismatch, returning old leaves the entry unchanged, and a missing key stays missing.
			cache.compute(key, (k, old) ->
			{
				if (Objects.equals(expectedValue, old))
				{
					return newValue;
				}

				result.value = 0;
				return old;
			});

			return result.value != 0;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public final Map<String, String> getValues(String... keys)
	{
		return getValues(Arrays.asList(keys));
	}

	@Override
	public Map<String, String> getValues(Iterable<String> keys)
	{
		rwLock.readLock().lock();
		try
		{
			final Map<String, String> values = new HashMap<>();

			for (final String key : keys)
			{
				// Keys that are not stored are left out of the result rather than mapped to null;
				// for example, keys a and b with only a stored yields a map with a alone.
				final String value = cache.get(key);
				if (value != null)
				{
					values.put(key, value);
				}
			}

			return values;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Map<String, String> getAllValues()
	{
		rwLock.readLock().lock();
		try
		{
			// The copy is made under the read lock, so callers can iterate it after the lock is
			// released without seeing later writes.
			return new HashMap<>(cache);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Set<String> getAllKeys()
	{
		rwLock.readLock().lock();
		try
		{
			return new HashSet<>(cache.keySet());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	@Override
	public void setValues(Iterable<Map.Entry<String, String>> values)
	{
		rwLock.writeLock().lock();
		try
		{
			for (final Map.Entry<String, String> entry : values)
			{
				final String value = entry.getValue();
				if (value == null)
				{
					cache.remove(entry.getKey());
				}
				else
				{
					cache.put(entry.getKey(), value);
				}
			}
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public boolean compareAndExchangeValues(List<Map.Entry<String, String>> expectedValues,
		List<Map.Entry<String, String>> newValues)
	{
		rwLock.writeLock().lock();
		try
		{
			// All expectations are checked before anything is written, so a failed compare leaves
			// the cache untouched; an empty expectedValues list always passes.
			for (final Map.Entry<String, String> expected : expectedValues)
			{
				final String actual = cache.get(expected.getKey());
				if (!Objects.equals(expected.getValue(), actual))
				{
					return false;
				}
			}

			for (final Map.Entry<String, String> entry : newValues)
			{
				final String entryValue = entry.getValue();
				if (entryValue == null)
				{
					cache.remove(entry.getKey());
				}
				else
				{
					cache.put(entry.getKey(), entryValue);
				}
			}

			return true;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public int removeValues(Iterable<String> keys)
	{
		rwLock.writeLock().lock();
		try
		{
			int count = 0;

			for (final String key : keys)
			{
				// Only keys that were present are counted, so a key repeated in keys is counted
				// once.
				if (cache.remove(key) != null)
				{
					++count;
				}
			}

			return count;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
}
