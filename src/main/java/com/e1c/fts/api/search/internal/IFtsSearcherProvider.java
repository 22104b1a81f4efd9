package com.e1c.fts.api.search.internal;

public interface IFtsSearcherProvider
{
}
