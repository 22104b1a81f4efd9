/*
 * Chooses where index delta packages go. An instance sends over HTTP to a fixed base address and
 * database for any index name, while getPackageSender picks the kind of sender from the form of a
 * recipient string.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.io.IDataPackageSender;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.core.IFtsDataPackageSender;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIncomingDataContainer;
import com.e1c.fts.client.FtsDeltaIndexSenderHttp;

import java.util.Objects;

public class FtsDataPackageSender implements IFtsDataPackageSender {
    protected final String baseUrl;
    protected final String dbName;

    public FtsDataPackageSender(String baseUrl, String dbName) {
        this.baseUrl = Objects.requireNonNull(baseUrl);
        this.dbName = Objects.requireNonNull(dbName);
    }

    @Override
    public IDataPackageSender getSender(String indexName) {
        return new FtsDeltaIndexSenderHttp(baseUrl, dbName, indexName);
    }

    public static IDataPackageSender getPackageSender(String recipient, IFtsDatabase db, String indexName) {
        // Order matters: a recipient starting with http: or https: is treated as an address
        // without touching the file system, and a folder is recognised before a file.
        if (recipient.startsWith("http:") || recipient.startsWith("https:")) {
            return new FtsDeltaIndexSenderHttp(recipient, db.getDbName(), indexName);
        } else if (Fs.folderExists(recipient)) { // указанный адресат является папкой
            IFtsIncomingDataContainer container = db.getSystemServices().getIncomingDataContainer();
            return new FtsDeltaIndexSenderToFolder(container, recipient);
        } else if (Fs.fileExists(recipient)) { // указанный адресат является существующим файлом
            return new FtsDeltaIndexSenderToFile(recipient);
        } else if (Fs.folderExists(Fn.getParentFolder(recipient))) { // файл не существует, но родительская папка существует
            // A path such as out/delta.bin, where the folder out exists but the file does not,
            // gets an empty file created before the sender is built.
            Fs.createNewFile(recipient);
            return new FtsDeltaIndexSenderToFile(recipient);
        }
        // Returned when nothing matches, for example a path whose parent folder is missing, so
        // callers must check for null.
        return null;
    }
}
