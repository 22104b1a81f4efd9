// Replacement for the maker's general library (com.e1c.core.collection), which no registry serves:
// picking a bucket by a hash, written from its uses in this project.
package com.e1c.core.collection;

public enum BucketIndex
{
    Mod;

    public int getIndex(int bucketCount, int hash)
    {
        if (bucketCount <= 0)
            throw new IllegalArgumentException("bucketCount: " + bucketCount);
        return Math.floorMod(hash, bucketCount);
    }
}
