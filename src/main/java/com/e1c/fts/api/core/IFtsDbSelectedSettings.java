/*
 * Language and tokenizer a database actually uses, after defaults are applied.
 */
package com.e1c.fts.api.core;

import com.e1c.base.locale.LangCode;

public interface IFtsDbSelectedSettings
{
    LangCode getLanguageForQuery();

    FtsTokenizer getTokenizer();
}
