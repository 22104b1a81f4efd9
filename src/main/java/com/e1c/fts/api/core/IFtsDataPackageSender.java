/*
 * Gives the sender of the delta package of an index, or null when it is not to be sent.
 */
package com.e1c.fts.api.core;

import com.e1c.base.io.IDataPackageSender;
import com.e1c.meta.ReturnNull;

@FunctionalInterface
public interface IFtsDataPackageSender
{
    @ReturnNull
    IDataPackageSender getSender(String indexName);
}
