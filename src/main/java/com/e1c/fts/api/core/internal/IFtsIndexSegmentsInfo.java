/*
 * An index that can tell how many segments it has.
 */
package com.e1c.fts.api.core.internal;

public interface IFtsIndexSegmentsInfo
{
    int getSegmentCount();
}
