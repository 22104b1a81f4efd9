// Replacement for the maker's general library (com.e1c.core.concurrent), which no registry serves:
// shared and exclusive locks over a ReentrantReadWriteLock, written from its uses in this project.
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.concurrent.ITryLock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLocker implements IReadWriteTryLock
{
    protected final ReentrantReadWriteLock lock;
    protected final ITryLock readLock;
    protected final ITryLock writeLock;

    public ReadWriteLocker()
    {
        this(new ReentrantReadWriteLock());
    }

    public ReadWriteLocker(ReentrantReadWriteLock lock)
    {
        this.lock = lock;
        this.readLock = new Locker(lock.readLock());
        this.writeLock = new Locker(lock.writeLock());
    }

    @Override
    public ITryLock readLock()
    {
        return readLock;
    }

    @Override
    public ITryLock writeLock()
    {
        return writeLock;
    }

    @Override
    public String toString()
    {
        return lock.toString();
    }

    protected static class Locker implements ITryLock
    {
        protected final Lock lock;

        protected Locker(Lock lock)
        {
            this.lock = lock;
        }

        @Override
        public void lock()
        {
            lock.lock();
        }

        @Override
        public void unlock()
        {
            lock.unlock();
        }

        @Override
        public boolean tryLock()
        {
            return lock.tryLock();
        }

        @Override
        public boolean tryLock(long timeoutMillis)
        {
            try
            {
                return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
