// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// converts attributes to the Lucene fields that index and store them, written from its uses in this project.
package com.e1c.lucene.convert.map;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.text.AnalyzerFlags;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Standard;
import com.e1c.lucene.convert.FtsFieldConvertersProvider;
import com.e1c.lucene.convert.api.IFtsAttrToFieldConverters;
import com.e1c.lucene.convert.api.IFtsFieldConvertersProvider;
import com.e1c.meta.Immutable;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;

// Text values are split into lower-case words whatever the index analyzer is, so key queries built with
// the strict analyzer find them; numbers and dates become points.
@Immutable
public class FtsAttrToFieldConverters implements IFtsAttrToFieldConverters
{
    public static final Analyzer StrictAnalyzer =
        new AnalyzerFactory1c_Standard().createAnalyzer(AnalyzerFlags.StrictIndexing, LangCode.Empty);

    protected final IFtsFieldConvertersProvider values = new FtsFieldConvertersProvider();

    @Override
    public IDirectConvert<FtsAttr, Field[]> getConverter(FtsType type)
    {
        IDirectConvert<Object, Object> toLucene = values.getConverters(type).originalToLucene;
        return attr ->
        {
            if (attr.value == null)
                return new Field[0];
            String name = FtsAttrId.makeFullName(attr);
            Object value = toLucene.convert(attr.value);
            if (value instanceof Long)
            {
                Field point = new LongPoint(name, (Long) value);
                return attr.stored ? new Field[] { point, new StoredField(name, (Long) value) } : new Field[] { point };
            }
            if (value instanceof Double)
            {
                Field point = new DoublePoint(name, (Double) value);
                return attr.stored ? new Field[] { point, new StoredField(name, (Double) value) } : new Field[] { point };
            }
            return new Field[] { new StrictTextField(name, value.toString(), attr.stored) };
        };
    }

    protected static class StrictTextField extends Field
    {
        public StrictTextField(String name, String value, boolean stored)
        {
            super(name, value, stored ? TextField.TYPE_STORED : TextField.TYPE_NOT_STORED);
        }

        @Override
        public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse)
        {
            return StrictAnalyzer.tokenStream(name(), stringValue());
        }
    }
}
