// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// field aliases held in a case-insensitive map, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.lucene.query.api.IFieldAliases;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class FieldAliasesMap implements IFieldAliases
{
    protected final Map<String, String> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public FieldAliasesMap(Consumer<Map<String, String>> init)
    {
        init.accept(aliases);
    }

    @Override
    public String findField(String alias)
    {
        return aliases.get(alias);
    }
}
