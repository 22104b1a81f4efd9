/*
 * Settings of the query parser: default and additional search fields, text fields, default boost,
 * fuzzy and NEAR reach, stemming switches and the two-digit year window.
 */
package com.e1c.fts.parsers;

import com.e1c.fts.api.model.SearchField;
import com.e1c.fts.parsers.api.NearDistance;

public class Lucene1cParserConfig
{
    public String defaultSearchField = "content";
    public SearchField[] additionSearchFields = {};
    public String[] allTextFields = {};
    public float defaultBoost = 2;
    public Number defaultFuzzy = 0.68f;
    public NearDistance defaultNearDistance = new NearDistance(8, 0);
    public boolean stemmingInSingleQuotedPhrase = false;
    public boolean stemmingForAbbreviations = true;
    public int fuzzyFixedPrefixLen = 0;
    public int twoDigitYearRelativeStart = -92;
    public boolean combineWithNoStemmingQuery = false;
}
