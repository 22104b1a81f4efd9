/*
 * A search query: the base query plus paging (negative: not given), the hit count above which no
 * documents are returned (0: no limit) and the search timeout.
 */
package com.e1c.fts.api.model;

import com.e1c.base.time.Duration;

public class FtsSearchQuery extends FtsBaseSearchQuery
{
    public int skip = -1;
    public int take = -1;
    public int overflow;
    public Duration searchTimeout = Duration.ZERO;
}
