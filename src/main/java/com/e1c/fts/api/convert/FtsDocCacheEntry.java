/*
 * Cached attributes of the last full version of a document, with the time it was last touched.
 */
package com.e1c.fts.api.convert;

import com.e1c.fts.api.model.FtsAttr;

import java.util.Map;

public class FtsDocCacheEntry
{
    public Map<String, FtsAttr> attrs;
    public long time;
}
