/*
 * Stores a dictionary of short/long name pairs as an XML file and keeps the last known header in
 * memory. All reads and writes lock on the path string field, so saves, reads and merges on one
 * instance do not interleave. addShortLongNames builds on the other methods. It reads the current
 * dictionary, which refreshes the header, and checks the caller's version against it. It then
 * saves the merged dictionary with the version raised by one.
 */
package com.e1c.fts.changes;

import com.e1c.base.exception.UncheckedError;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.changes.FtsShortLongNamePair;
import com.e1c.fts.api.changes.FtsShortLongNamesDict;
import com.e1c.fts.api.changes.FtsShortLongNamesHeader;
import com.e1c.fts.api.changes.IFtsShortLongNamesRepository;
import com.e1c.fts.api.serialization.IFtsShortLongNamesDictReader;
import com.e1c.fts.client.serialization.xml.impl.FtsXmlShortLongNamesSerializer;
import com.e1c.meta.Threadsafe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@Threadsafe
public class FtsShortLongNamesRepository implements IFtsShortLongNamesRepository {
    public FtsShortLongNamesRepository(String folderPath, String fileName) {
        Fs.createPath(folderPath);
        dictFilePath = Fn.buildPath(new String[]{folderPath, fileName});
    }

    @Override
    public void saveShortLongNames(FtsShortLongNamesDict dictionary) {
        var writer = new FtsXmlShortLongNamesSerializer();
        synchronized (dictFilePath) {
            try (FileOutputStream file = new FileOutputStream(dictFilePath); OutputStream os = new BufferedOutputStream(file);) {
                writer.writeShortLongNamesDict(os, dictionary);
                os.flush();
                // The buffer is flushed and the channel forced to disk before the header is
                // replaced, so the cached header only changes after a completed write.
                file.getChannel().force(true);
            } catch (FileNotFoundException e) {
                throw UncheckedError.wrapError(e);
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }

            header = new FtsShortLongNamesHeader(dictionary);
        }
    }

    @Override
    public int addShortLongNames(FtsShortLongNamesDict addition) {
        synchronized (dictFilePath) {
            var prevDict = readShortLongNames();
            // A null header means no dictionary file has been read or saved by this instance yet,
            // so only an addition based on version 0 is accepted.
            if (header == null) {
                if (addition.version != 0)
                    return -1;

                header = new FtsShortLongNamesHeader(0, "");
            }

            // Returns -1 when the addition was built against another version; for example, stored
            // version 3 and addition version 3 give a saved dictionary of version 4, and 4 is
            // returned.
            if (header.version != addition.version)
                return -1;

            var pairs = new ArrayList<FtsShortLongNamePair>(prevDict.pairs.size() + addition.pairs.size());
            pairs.addAll(prevDict.pairs);
            pairs.addAll(addition.pairs);
            // Existing pairs come first, then the added ones; duplicates are not filtered here.
            var newDict = new FtsShortLongNamesDict(pairs, header.version + 1, addition.descr);

            this.saveShortLongNames(newDict); // updates header

            return header.version;
        }
    }

    @Override
    public FtsShortLongNamesDict readShortLongNames() {
        IFtsShortLongNamesDictReader reader = new FtsXmlShortLongNamesSerializer();
        synchronized (dictFilePath) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(dictFilePath));) {
                var dict = reader.readShortLongNamesDict(is);
                header = new FtsShortLongNamesHeader(dict);
                return dict;
            } catch (FileNotFoundException e) {
                // A missing file reads as an empty dictionary of version 0 and leaves the cached
                // header unchanged.
                return new FtsShortLongNamesDict(new ArrayList<>(), 0, "");
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    @Override
    public FtsShortLongNamesHeader getShortLongNamesHeader() {
        synchronized (dictFilePath) {
            if (header != null)
                return header;

            IFtsShortLongNamesDictReader reader = new FtsXmlShortLongNamesSerializer();
            // Reads only the header through a small 256-byte buffer; a missing file yields version
            // 0 without caching it.
            try (InputStream is = new BufferedInputStream(new FileInputStream(dictFilePath), 256)) {
                header = reader.readShortLongNamesHeader(is);
                return header;
            } catch (FileNotFoundException e) {
                return new FtsShortLongNamesHeader(0, "");
            } catch (IOException e) {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    protected final String dictFilePath;

    protected FtsShortLongNamesHeader header = null;
}
