/*
 * Reads the request bodies of the remote cache: keys, key-value pairs and compare-and-exchange
 * requests.
 */
package com.e1c.fts.api.serialization;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IFtsRemoteCacheReader
{
    String readKey(InputStream is);

    Set<String> readKeySet(InputStream is);

    Map.Entry<String, String> readKeyValueEntry(InputStream is);

    List<Map.Entry<String, String>> readKeyValueList(InputStream is);

    CompareAndExchange readCompareAndExchangeValue(InputStream is);

    /** Fills the expected and the new values, pair by pair. */
    void readCompareAndExchangeValues(InputStream is, List<Map.Entry<String, String>> expectedValues,
        List<Map.Entry<String, String>> newValues);

    class CompareAndExchange
    {
        public final String key;
        public final String expectedValue;
        public final String newValue;

        public CompareAndExchange(String key, String expectedValue, String newValue)
        {
            this.key = key;
            this.expectedValue = expectedValue;
            this.newValue = newValue;
        }
    }
}
