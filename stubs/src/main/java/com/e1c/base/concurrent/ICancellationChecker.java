// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a check that throws once an operation is cancelled, written from its uses in this project.
package com.e1c.base.concurrent;

import java.util.concurrent.CancellationException;

@FunctionalInterface
public interface ICancellationChecker
{
    void check() throws CancellationException;
}
