/*
 * Serves the key/value cache of a database over HTTP, with the first verb picking get, set, remove
 * or compare-and-exchange and unknown verbs passed on with FindNextHandler. Each operation finds
 * the cache of the database named in the request, reads keys or entries from the body with the
 * remote cache reader and writes results with the remote cache writer from deps. A missing value
 * and a failed exchange both answer 204, a successful exchange 201, and a result written as a body
 * 200. Key/value lists above about a million characters are streamed rather than buffered.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.KeyValue;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IHttpHandler;
import com.e1c.fts.api.cache.IFtsRemoteCache;
import com.e1c.fts.api.serialization.IFtsRemoteCacheReader;
import com.e1c.fts.api.serialization.IFtsRemoteCacheWriter;
import com.e1c.fts.server.FtsHttpDependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FtsCacheHttpHandler extends FtsRootHttpHandler {

	public FtsCacheHttpHandler(FtsHttpDependencies deps) {
		super(deps);
	}

	@Override
	public IHttpHandler.Result handle(IBaseHttpRequest request, IBaseHttpResponse response) {
		switch (request.verb(0)) {
			case "get-all-keys": {
				this.getAllKeys(request, response);
				break;
			}

			case "get-all-values": {
				this.getAllValues(request, response);
				break;
			}

			case "get-value": {
				this.getValue(request, response);
				break;
			}

			case "get-values": {
				this.getValues(request, response);
				break;
			}

			case "set-value": {
				this.setValue(request, response);
				break;
			}

			case "set-values": {
				this.setValues(request, response);
				break;
			}

			case "remove-values": {
				this.removeValues(request, response);
				break;
			}

			case "cas-values": {
				this.casValues(request, response);
				break;
			}

			case "cas-value": {
				this.casValue(request, response);
				break;
			}

			default:
				return IHttpHandler.Result.FindNextHandler;

		}

		return IHttpHandler.Result.Handled;
	}

	protected void casValue(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();
		IFtsRemoteCacheReader.CompareAndExchange cas = reader.readCompareAndExchangeValue(request.getInputStream());
		boolean result = cache.compareAndExchangeValue(cas.key, cas.expectedValue, cas.newValue);
		// No body is written; the status alone tells whether the expected value matched and the
		// new one was stored.
		response.setStatus(result ? 201 : 204);
	}

	protected void casValues(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();

		List<Map.Entry<String, String>> expectedValues = new ArrayList<>();
		List<Map.Entry<String, String>> newValues = new ArrayList<>();
		// The reader fills both lists in place; they are handed together to
		// compareAndExchangeValues.
		reader.readCompareAndExchangeValues(request.getInputStream(), expectedValues, newValues);

		boolean result = cache.compareAndExchangeValues(expectedValues, newValues);
		response.setStatus(result ? 201 : 204);
	}

	protected void removeValues(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();

		Set<String> keys = reader.readKeySet(request.getInputStream());

		int count = cache.removeValues(keys);
		// The count the cache returns is sent as plain text.
		response.writeAllText(Integer.toString(count));
	}

	protected void setValues(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();

		List<Map.Entry<String, String>> values = reader.readKeyValueList(request.getInputStream());
		cache.setValues(values);
		response.setStatus(200);
	}

	protected void setValue(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();

		Map.Entry<String, String> kv = reader.readKeyValueEntry(request.getInputStream());

		String prevValue = cache.setValue(kv.getKey(), kv.getValue());
		// A null previous value answers 204 with no body; otherwise the old value is sent back
		// under the same key.
		if (prevValue == null) {
			response.setStatus(204);
			return;
		}

		IFtsRemoteCacheWriter writer = this.deps.ftsWriters.get().getRemoteCacheWriter();
		// The 200 status is set only after writeKeyValueEntry returns without throwing.
		response.writeAllBytes((out) -> {
			writer.writeKeyValueEntry(out, KeyValue.of(kv.getKey(), prevValue));
			response.setStatus(200);
		});
	}

	protected void getValues(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();

		Set<String> keys = reader.readKeySet(request.getInputStream());

		Map<String, String> values = cache.getValues(keys);
		this.writeKeyValueList(response, values);
	}

	protected void getValue(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheReader reader = this.deps.ftsReaders.get().getRemoteCacheReader();
		IFtsRemoteCacheWriter writer = this.deps.ftsWriters.get().getRemoteCacheWriter();

		String key = reader.readKey(request.getInputStream());
		String value = cache.getValue(key);

		// A key with no value answers 204 with no body and no content type.
		if (value == null) {
			response.setStatus(204);
			return;
		}

		response.setContentType(MimeType.Text_Xml);
		response.writeAllBytes((out) -> {
			writer.writeKeyValueEntry(out, KeyValue.of(key, value));
			response.setStatus(200);
		});
	}

	protected void getAllKeys(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		IFtsRemoteCacheWriter writer = this.deps.ftsWriters.get().getRemoteCacheWriter();
		// The key set is fetched before writing starts and then serialized inside the writer
		// callback.
		Set<String> keys = cache.getAllKeys();

		response.setContentType(MimeType.Text_Xml);
		response.writeAllBytes((out) -> {
			writer.writeKeySet(out, keys);
			response.setStatus(200);
		});
	}

	protected void getAllValues(IBaseHttpRequest request, IBaseHttpResponse response) {
		IFtsRemoteCache cache = this.getCache(request);
		Map<String, String> values = cache.getAllValues();
		this.writeKeyValueList(response, values);
	}

	protected void writeKeyValueList(IBaseHttpResponse response, Map<String, String> values) {
		IFtsRemoteCacheWriter writer = this.deps.ftsWriters.get().getRemoteCacheWriter();
		response.setContentType(MimeType.Text_Xml);
		// Small maps are serialized through writeAllBytes with the status set after writing;
		// larger ones get 200 first and are written straight to the output stream, since the
		// status has to be in place before the body starts.
		if (this.canBeInMemory(values)) {
			response.writeAllBytes((out) -> {
				writer.writeKeyValueList(out, values.entrySet());
				response.setStatus(200);
			});
		} else {
			response.setStatus(200);
			writer.writeKeyValueList(response.getOutputStream(), values.entrySet());
		}
	}

	/**
	 * Adds up key and value lengths in chars, a null value counting as zero, and returns false as
	 * soon as the total passes 1,048,576; an empty map gives true. Example: keys totalling 600,000
	 * chars plus values totalling 500,000 reach 1,100,000, so the list is streamed.
	 */
	protected boolean canBeInMemory(Map<String, String> values) {
		long recommendedSize = 1024*1024;
		long count = 0;

		for (Map.Entry<String, String> kv : values.entrySet()) {
			count += kv.getKey().length();

			String v = kv.getValue();
			if (v != null)
				count += v.length();

			if (count > recommendedSize)
				return false;
		}

		return true;
	}

	protected IFtsRemoteCache getCache(IBaseHttpRequest request) {
		// The cache is looked up again for every request; the handler keeps no cache reference
		// between calls.
		String dbName = FtsParams.dbName(request);
		return this.deps.server.get().getOrOpenDatabase(dbName).getUserServices().getCache();
	}

}
