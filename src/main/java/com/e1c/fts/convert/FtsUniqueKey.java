/*
 * Identity of a document: the values of the attributes its schema marks as the unique key,
 * ordered by attribute id. Usable as a map and cache key.
 */
package com.e1c.fts.convert;

import com.e1c.base.collection.IReadMap;
import com.e1c.base.id.IId;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.meta.Immutable;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@Immutable
public final class FtsUniqueKey implements IId
{
    /**
     * ids and values are parallel arrays: values[i] belongs to ids[i], and both follow ascending
     * attribute id order.
     */
    protected final String[] ids;
    protected final Object[] values;

    protected FtsUniqueKey(TreeMap<String, Object> key)
    {
        // The keySet and values views of one TreeMap iterate in the same sorted order, so index i
        // lines up across the two arrays.
        ids = key.keySet().toArray(new String[0]);
        values = key.values().toArray();
    }

    public static FtsUniqueKey of(FtsDocument doc)
    {
        return of(doc.getAttrs(), doc.schema.getAttrs());
    }

    public static FtsUniqueKey of(Map<String, FtsAttr> attrs, IReadMap<String, FtsAttrDef> attrDefs)
    {
        // Sorting by id means documents whose unique-key attributes are defined in different
        // orders still give equal keys.
        TreeMap<String, Object> key = new TreeMap<>();
        attrDefs.forEach((attrId, attrDef) -> {
            if (attrDef.uniqueKey)
            {
                FtsAttr attr = attrs.get(attrDef.id);
                // An absent attribute is stored as a null value rather than skipped. With unique
                // attributes a and b and only b present, the key is {a=null, b=...}.
                key.put(attrDef.id, attr != null ? attr.value : null);
            }
        });
        return new FtsUniqueKey(key);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof FtsUniqueKey))
            return false;
        FtsUniqueKey k = (FtsUniqueKey) o;
        // deepEquals compares array-valued attribute values by content, not by reference.
        return Arrays.equals(ids, k.ids) && Arrays.deepEquals(values, k.values);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same deep, content-based view as equals.
        return 31 * Arrays.hashCode(ids) + Arrays.deepHashCode(values);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < ids.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            Object v = values[i];
            // Array values are printed by content.
            sb.append(ids[i]).append('=').append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v);
        }
        return sb.append('}').toString();
    }
}
