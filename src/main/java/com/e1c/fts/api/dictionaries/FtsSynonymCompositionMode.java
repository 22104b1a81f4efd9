package com.e1c.fts.api.dictionaries;

import com.e1c.meta.ReturnNull;

/**
 * How the common (shipped) synonyms and the custom synonyms of a database are combined.
 */
public enum FtsSynonymCompositionMode
{
	UseOnlyCommon,
	UseOnlyCustom,
	UseCommonWithCustom,
	UseCustomOrCommon;

	/** Null for an unknown name; names compare ignoring case. */
	@ReturnNull
	public static FtsSynonymCompositionMode fromName(String name)
	{
		if (name == null)
			return null;
		for (FtsSynonymCompositionMode m : values())
			if (m.name().equalsIgnoreCase(name.trim()))
				return m;
		return null;
	}
}
