/*
 * The disk has less free space than the server needs.
 */
package com.e1c.fts.api.exception;

public class FtsFreeSpaceNotEnoughException extends FtsException
{
    private static final long serialVersionUID = 1L;

    public FtsFreeSpaceNotEnoughException(String message)
    {
        super(message);
    }

    public static FtsFreeSpaceNotEnoughException limitReached(long freeSpaceInBytes)
    {
        return new FtsFreeSpaceNotEnoughException("Free space is not enough. Available bytes: " + freeSpaceInBytes);
    }
}
