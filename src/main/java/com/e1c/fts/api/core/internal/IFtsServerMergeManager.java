/*
 * Picks the database whose turn it is for a forced merge; one merge runs at a time on the server.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.UnixMillis;

public interface IFtsServerMergeManager
{
    @ReturnNull
    IFtsDatabase findPreferredDb(@UnixMillis long time);
}
