// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a pair of shared and exclusive locks that can be tried, written from its uses in this project.
package com.e1c.base.concurrent;

public interface IReadWriteTryLock extends IReadWriteLock
{
    @Override
    ITryLock readLock();

    @Override
    ITryLock writeLock();
}
