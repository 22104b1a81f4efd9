/*
 * Refreshes the list of terms so frequent that queries score them as a constant.
 */
package com.e1c.fts.api.core.internal;

import com.e1c.fts.api.model.FtsHighFreqTerms;

public interface IFtsTermsWithConstScoreUpdater
{
    boolean isTimeToUpdate();

    FtsHighFreqTerms updateTermStatistics();
}
