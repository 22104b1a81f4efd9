/*
 * Answer to a search or fragments query: the echoed query and paging, the total hit count, flags
 * and timings, the matched terms and the stream of found documents, which closing releases.
 */
package com.e1c.fts.api.model;

import com.e1c.base.collection.CloseableEnumeration;

public class FtsResults implements AutoCloseable
{
    public String userQuery;
    public String scopeQuery;
    public String repairedQuery;
    public int skip;
    public int take;
    public long total;
    public boolean streamed;
    public boolean timeExceeded;
    public boolean overflow;
    public long searchTimeMillis;
    public long waitTimeMillis;
    public String[] simpleTerms;
    public String[] patternTerms;
    public CloseableEnumeration<FtsFoundDoc> docs;

    @Override
    public void close()
    {
        if (docs != null)
            docs.close();
    }
}
