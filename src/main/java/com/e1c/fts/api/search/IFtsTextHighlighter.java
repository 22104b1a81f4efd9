package com.e1c.fts.api.search;

public interface IFtsTextHighlighter
{
}
