package com.e1c.fts.api.dictionaries;

public class Synonym
{
}
