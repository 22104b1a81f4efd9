// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// an action retried up to a number of attempts with waits between them, written from its uses in this project.
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.exception.UncheckedError;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class ActionRepeater implements IActionRepeater
{
    protected final int maxAttempts;
    protected final int[] waitGaps;
    protected final BiConsumer<String, Throwable> log;

    protected ActionRepeater(Builder b)
    {
        this.maxAttempts = Math.max(1, b.maxAttempts);
        this.waitGaps = b.waitGaps.length == 0 ? new int[] { 100 } : b.waitGaps;
        this.log = b.log;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public <R> R repeat(Supplier<String> description, IAttempt<R> action) throws Exception
    {
        for (int attempt = 1;; attempt++)
        {
            try
            {
                return action.run(attempt);
            }
            catch (Exception ex)
            {
                if (attempt >= maxAttempts)
                    throw ex;
                if (log != null)
                    log.accept(description.get() + " failed. Attempt " + attempt + " of " + maxAttempts
                        + ", next in " + waitGap(attempt) + " ms.", ex);
                if (!ThreadSleep.sleepSilent(waitGap(attempt)))
                    throw ex;
            }
        }
    }

    @Override
    public <R> R runtimeRepeat(Supplier<String> description, IAttempt<R> action)
    {
        try
        {
            return repeat(description, action);
        }
        catch (Exception ex)
        {
            throw UncheckedError.wrapError(ex);
        }
    }

    protected int waitGap(int attempt)
    {
        return waitGaps[Math.min(attempt, waitGaps.length) - 1];
    }

    public static class Builder
    {
        protected int maxAttempts = 3;
        protected int[] waitGaps = {};
        protected BiConsumer<String, Throwable> log;

        public Builder setMaxAttempts(int maxAttempts)
        {
            this.maxAttempts = maxAttempts;
            return this;
        }

        public Builder setWaitGaps(int... millis)
        {
            this.waitGaps = millis.clone();
            return this;
        }

        public Builder setWaitGaps(float... millis)
        {
            this.waitGaps = new int[millis.length];
            for (int i = 0; i < millis.length; i++)
                this.waitGaps[i] = Math.round(millis[i]);
            return this;
        }

        public Builder logOnNextAttempt(BiConsumer<String, Throwable> log)
        {
            this.log = log;
            return this;
        }

        public ActionRepeater build()
        {
            return new ActionRepeater(this);
        }
    }
}
