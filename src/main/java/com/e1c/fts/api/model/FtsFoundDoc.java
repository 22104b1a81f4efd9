/*
 * A found document: its index, score, path, title (generated from the content or not), text
 * fragments, stored attributes and its number for a later fragments query.
 */
package com.e1c.fts.api.model;

import java.util.List;

public class FtsFoundDoc
{
    public String indexName;
    public float score;
    public String path;
    public String title;
    public boolean generatedTitle;
    public String[] fragments;
    public List<FtsAttr> attrs;
    public int iReader;
    public int docNum;
}
