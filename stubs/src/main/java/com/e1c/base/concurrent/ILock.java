// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// a lock that can be taken and released, written from its uses in this project.
package com.e1c.base.concurrent;

public interface ILock
{
    void lock();

    void unlock();
}
