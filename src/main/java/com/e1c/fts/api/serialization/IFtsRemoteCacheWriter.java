/*
 * Writes the answers of the remote cache: keys and key-value pairs.
 */
package com.e1c.fts.api.serialization;

import com.e1c.base.IKeyValue;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IFtsRemoteCacheWriter
{
    void writeKeySet(OutputStream os, Set<String> keys);

    void writeKeyValueEntry(OutputStream os, IKeyValue<String, String> entry);

    void writeKeyValueList(OutputStream os, Collection<Map.Entry<String, String>> entries);
}
