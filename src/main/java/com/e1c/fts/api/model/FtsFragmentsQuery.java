/*
 * A query for the text fragments of already found documents, given by their numbers.
 */
package com.e1c.fts.api.model;

import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.LineList;
import com.e1c.fts.api.search.DocNum;

public class FtsFragmentsQuery extends FtsBaseSearchQuery
{
    public IReadList<DocNum> docNums = new LineList<>();
}
