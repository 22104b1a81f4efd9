package com.e1c.fts.api.storage;

public class FinishReindexFlags
{
}
