package com.e1c.fts.api.text;

public class AnalyzerFlags
{
}
