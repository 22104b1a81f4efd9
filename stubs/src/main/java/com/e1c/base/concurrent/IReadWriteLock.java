// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a pair of shared and exclusive locks, written from its uses in this project.
package com.e1c.base.concurrent;

public interface IReadWriteLock
{
    ILock readLock();

    ILock writeLock();
}
