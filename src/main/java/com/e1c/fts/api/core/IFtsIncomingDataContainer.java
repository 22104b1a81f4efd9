/*
 * Place where data coming to a database (e.g. packed delta indices) is buffered in memory or in files.
 */
package com.e1c.fts.api.core;

import com.e1c.base.ISharedRef;

import java.io.InputStream;

public interface IFtsIncomingDataContainer
{
    /** A new temporary folder, removed when the reference is closed. */
    ISharedRef<String> createTempFolder();

    /** Saves the data to a new file of the container and gives its path. */
    String saveIncomingDataToFile(InputStream data);

    /** Reads the data fully, into memory or a temporary file, and gives a stream over the copy. */
    InputStream downloadIncomingData(InputStream data);
}
