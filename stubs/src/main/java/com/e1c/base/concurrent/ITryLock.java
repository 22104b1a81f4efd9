// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a lock that can also be tried, with or without a wait, written from its uses in this project.
package com.e1c.base.concurrent;

public interface ITryLock extends ILock
{
    boolean tryLock();

    boolean tryLock(long timeoutMillis);
}
