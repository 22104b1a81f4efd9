package com.e1c.fts.api.core.internal;

public interface IFtsServerMergeManager
{
}
