// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a handle through which an operation is cancelled, written from its uses in this project.
package com.e1c.base.concurrent;

public interface ICancellationHandle
{
    void cancel();

    boolean isCancelRequested();
}
