/*
 * The processing an index is busy with.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.fts.api.core.IFtsIndex;

public interface IFtsIndexProcessingInfo
{
    IFtsIndex getIndex();

    String getIndexName();
}
