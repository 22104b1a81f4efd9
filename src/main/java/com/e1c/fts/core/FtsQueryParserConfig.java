/*
 * Default settings for query parsing: the default and additional search fields, boost, fuzzy,
 * proximity and stemming options, field aliases and the two-digit year setting, all as public
 * mutable fields.
 */
package com.e1c.fts.core;

import com.e1c.base.IKeyValue;
import com.e1c.base.collection.ILineList;
import com.e1c.base.config.SimpleConfig;
import com.e1c.core.collection.LineList;
import com.e1c.fts.api.model.SearchField;
import com.e1c.meta.NotNull;

public class FtsQueryParserConfig extends SimpleConfig<FtsQueryParserConfig> {
    @NotNull
    public String defaultSearchField = "content";
    @NotNull
    public SearchField[] additionSearchFields = {new SearchField("title", 10)};
    @NotNull
    public String[] allTextFields = { "content", "title", "tags" };
    
    public float defaultBoost = 2;
    @NotNull
    public Number defaultFuzzy = 0.68f;
    public int defaultNearDistance = 8;
    public int defaultNearOrder = 0;
    public boolean stemmingInSingleQuotedPhrase = false;
    public boolean stemmingForAbbreviations = true;
    public int fuzzyFixedPrefixLen = 0;
    public int minAlphaPrefixLen = 2;
    public boolean stemmingAsWildcard = true;
    
    /**
     * Each instance starts with its own empty list of string alias pairs.
     */
    @NotNull
    public ILineList<IKeyValue<String, String>> fieldAliases = new LineList<>();
    
    public int twoDigitYearRelativeStart = -92;
    
    /**
     * Объединяет с поисковым запросом без стеммизации
     */
    public boolean combineWithNoStemmingQuery = false;
    
}
