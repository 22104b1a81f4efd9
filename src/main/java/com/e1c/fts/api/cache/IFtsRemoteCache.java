/*
 * String key/value store of a database that clients share through the server.
 */
package com.e1c.fts.api.cache;

import com.e1c.meta.ReturnNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IFtsRemoteCache
{
    @ReturnNull
    String getValue(String key);

    /** Gives the previous value. */
    @ReturnNull
    String setValue(String key, String value);

    /** Sets newValue only if the current value equals expectedValue (null: absent). */
    boolean compareAndExchangeValue(String key, String expectedValue, String newValue);

    Map<String, String> getValues(String... keys);

    Map<String, String> getValues(Iterable<String> keys);

    Map<String, String> getAllValues();

    Set<String> getAllKeys();

    void setValues(Iterable<Map.Entry<String, String>> values);

    /** Sets all newValues only if every expected value matches. */
    boolean compareAndExchangeValues(List<Map.Entry<String, String>> expectedValues,
            List<Map.Entry<String, String>> newValues);

    /** Count of the keys removed. */
    int removeValues(Iterable<String> keys);
}
