// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// an action retried a number of times with waits between attempts, written from its uses in this project.
package com.e1c.base.concurrent;

import java.util.function.Supplier;

public interface IActionRepeater
{
    @FunctionalInterface
    interface IAttempt<R>
    {
        R run(int attempt) throws Exception;
    }

    <R> R repeat(Supplier<String> description, IAttempt<R> action) throws Exception;

    <R> R runtimeRepeat(Supplier<String> description, IAttempt<R> action);
}
