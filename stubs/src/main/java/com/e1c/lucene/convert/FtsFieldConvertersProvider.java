// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// value converters of every attribute type, written from its uses in this project.
package com.e1c.lucene.convert;

import com.e1c.fts.api.model.FtsType;
import com.e1c.lucene.convert.api.FieldConverters;
import com.e1c.lucene.convert.api.IFtsFieldConvertersProvider;
import com.e1c.meta.Immutable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;

// Texts and booleans are indexed as text, Long and Double as points, dates as Long epoch millis (UTC).
@Immutable
public class FtsFieldConvertersProvider implements IFtsFieldConvertersProvider
{
    protected final Map<FtsType, FieldConverters> converters = new EnumMap<>(FtsType.class);

    public FtsFieldConvertersProvider()
    {
        FieldConverters text = new FieldConverters(v -> v == null ? "" : v.toString(), s -> s);
        converters.put(FtsType.Unknown, text);
        converters.put(FtsType.Text, text);
        converters.put(FtsType.Long, new FieldConverters(
            v -> v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()),
            s -> Long.parseLong(s.trim())));
        converters.put(FtsType.Double, new FieldConverters(
            v -> v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim()),
            s -> Double.parseDouble(s.trim().replace(',', '.'))));
        converters.put(FtsType.Boolean, new FieldConverters(v -> String.valueOf(v).trim().toLowerCase(),
            FtsFieldConvertersProvider::parseBoolean));
        converters.put(FtsType.Date, new FieldConverters(
            v -> v instanceof Instant ? ((Instant) v).toEpochMilli() : parseDate(v.toString()),
            FtsFieldConvertersProvider::parseDate));
    }

    @Override
    public FieldConverters getConverters(FtsType type)
    {
        return converters.get(type != null ? type : FtsType.Unknown);
    }

    protected static Object parseBoolean(String text)
    {
        String s = text.trim().toLowerCase();
        if (s.equals("true") || s.equals("false"))
            return s;
        throw new IllegalArgumentException("Not a boolean: " + text);
    }

    // ISO instant, date-time or date, or digits yyyyMMdd[HHmm[ss]]; times without zone are UTC.
    protected static long parseDate(String text)
    {
        String s = text.trim();
        if (s.matches("\\d{8}(\\d{4}(\\d{2})?)?"))
            s = (s + "000000").substring(0, 14);
        if (s.length() == 14 && s.chars().allMatch(Character::isDigit))
            return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).toInstant(ZoneOffset.UTC).toEpochMilli();
        if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$"))
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(s, Instant::from).toEpochMilli();
        if (s.contains("T"))
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
