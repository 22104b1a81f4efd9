package com.e1c.fts.api.dictionaries;

/**
 * Where a loaded synonym dictionary comes from: the shared (common) one or the database's own.
 */
public enum FtsWhoseDictionary
{
	Common,
	Custom
}
