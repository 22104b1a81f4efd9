/*
 * Collaborators of the query parser, held as suppliers so that replacements reach parsers built
 * before them: the strict and stemming analyzers, word synonyms and field aliases.
 */
package com.e1c.fts.parsers;

import com.e1c.fts.api.dictionaries.IWordSynonymsReader;
import com.e1c.lucene.query.api.IFieldAliases;

import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;

public class Lucene1cParserDeps
{
    public Supplier<Analyzer> strictAnalyzer;
    public Supplier<Analyzer> stemAnalyzer;
    public Supplier<IWordSynonymsReader> wordSynonyms;
    public Supplier<IFieldAliases> fieldAliases;
}
