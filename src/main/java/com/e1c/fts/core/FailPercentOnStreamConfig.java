/*
 * Thresholds of FailPercentOnStream: an absolute cap of failed items, a percent cap, and the item
 * index from which the percent is trusted.
 */
package com.e1c.fts.core;

public class FailPercentOnStreamConfig
{
    public int maxFailedItems = 10;
    public int maxFailPercent = 20;
    public int minItemIndexToCalcPercent = 50;
}
