// Replacement for the maker's general library (com.e1c.core.tests), which no registry serves:
// timing of an action, written from its uses in this project.
package com.e1c.core.tests;

import com.e1c.base.time.Duration;

public final class TestTools
{
    private TestTools()
    {
    }

    public static Duration calcExecution(Runnable action)
    {
        long start = System.nanoTime();
        action.run();
        return Duration.ofMillis((System.nanoTime() - start) / 1_000_000L);
    }
}
