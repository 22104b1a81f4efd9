/*
 * Refuses work when the disk of the indices has too little free space.
 */
package com.e1c.fts.api.storage;

public interface IFtsFreeSpaceChecker
{
    /** Throws FtsFreeSpaceNotEnoughException when the space is short. */
    void checkFreeSpace();

    /** As checkFreeSpace, but measures only after a shortage was seen. */
    void checkFreeSpaceFast();
}
