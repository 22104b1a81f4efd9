/*
 * Computes the state of a database and its indices.
 */
package com.e1c.fts.api.core;

import com.e1c.fts.api.model.FtsDbState;

public interface IFtsDbStateProvider
{
    FtsDbState getDbState(IFtsDatabase db, CalcStateFlags flags);
}
