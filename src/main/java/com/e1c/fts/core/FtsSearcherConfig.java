/*
 * Search settings: the default content field, the title field and the search language, with clone
 * returning a typed copy.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.locale.LangCode;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsSearcherConfig extends SimpleConfig<FtsSearcherConfig> {

    /**
     * Поле полнотекстового поиска используемое по умолчанию
     */
    public String    defaultContentField = "content";

    /**
     * Поле заголовка документа.
     */
    public String    titleField = "title";

    /**
     * Код языка для поиска
     */
    @NotNull
    public LangCode defaultLanguage = LangCode.Empty;

    @Override
    public FtsSearcherConfig clone() {
        // SimpleConfig is parameterised with this class, so super.clone() already returns
        // FtsSearcherConfig and needs no cast.
        return super.clone();
    }
}
