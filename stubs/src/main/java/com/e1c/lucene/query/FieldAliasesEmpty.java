// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// field aliases that know no alias, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.lucene.query.api.IFieldAliases;

public final class FieldAliasesEmpty implements IFieldAliases
{
    public static final FieldAliasesEmpty Instance = new FieldAliasesEmpty();

    private FieldAliasesEmpty()
    {
    }

    @Override
    public String findField(String alias)
    {
        return null;
    }
}
