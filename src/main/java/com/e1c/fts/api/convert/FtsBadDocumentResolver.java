package com.e1c.fts.api.convert;

public interface FtsBadDocumentResolver
{
}
