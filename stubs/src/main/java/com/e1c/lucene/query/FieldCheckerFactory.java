// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// maps query field names to index fields, written from its uses in this project.
package com.e1c.lucene.query;

import com.e1c.lucene.convert.api.IConvertersFinder;
import com.e1c.lucene.query.api.IFieldAliases;
import com.e1c.lucene.query.api.IFieldChecker;
import com.e1c.lucene.query.api.IFieldCheckerFactory;

import java.util.Objects;
import java.util.function.Supplier;

public class FieldCheckerFactory implements IFieldCheckerFactory
{
    protected final Supplier<IFieldAliases> aliases;

    public FieldCheckerFactory(Supplier<IFieldAliases> aliases)
    {
        this.aliases = Objects.requireNonNull(aliases);
    }

    @Override
    public IFieldChecker createFieldChecker(IConvertersFinder convertersFinder)
    {
        IFieldAliases fieldAliases = aliases.get();
        return name ->
        {
            String field = fieldAliases.findField(name);
            if (field == null)
                field = name;
            var fields = convertersFinder.attrToFields(field);
            return fields.isEmpty() ? new String[] { field } : fields.toArray(new String[0]);
        };
    }
}
