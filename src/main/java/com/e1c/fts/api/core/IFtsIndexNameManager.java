package com.e1c.fts.api.core;

public interface IFtsIndexNameManager
{
}
