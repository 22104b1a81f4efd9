/*
 * An index that can merge its segments.
 */
package com.e1c.fts.api.core.internal;

public interface IFtsIndexMerger
{
    void forceMerge();
}
