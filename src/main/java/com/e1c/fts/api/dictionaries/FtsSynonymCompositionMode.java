/*
 * How the custom synonyms of a database combine with the common (bundled) ones.
 */
package com.e1c.fts.api.dictionaries;

import com.e1c.meta.ReturnNull;

public enum FtsSynonymCompositionMode
{
    UseOnlyCommon,
    UseOnlyCustom,
    UseCommonWithCustom,
    UseCustomOrCommon;

    @ReturnNull
    public static FtsSynonymCompositionMode fromName(String name)
    {
        for (FtsSynonymCompositionMode mode : values())
        {
            if (mode.name().equalsIgnoreCase(name.trim()))
            {
                return mode;
            }
        }
        return null;
    }
}
