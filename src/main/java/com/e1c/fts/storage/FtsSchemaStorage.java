/*
 * Stores document schemas as one XML file per schema version, in a folder whose path is read from
 * a supplier on every call rather than fixed at construction. Saving writes the schema to a
 * temporary file in the same folder, then swaps it into the versioned name with a retried replace
 * that asks for a backup. Removal hands an existing file to a retried backup call. Bulk loading
 * scans the folder for names matching the prefix, digits and extension pattern, parses each
 * version from the name and returns the schemas sorted by version. Save, remove and bulk load are
 * synchronized on the instance; single load and the existence check are not.
 */
package com.e1c.fts.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.exception.UncheckedError;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.serialization.IFtsDocSchemaReader;
import com.e1c.fts.api.serialization.IFtsDocSchemaWriter;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.Threadsafe;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

@Threadsafe
public class FtsSchemaStorage implements IFtsSchemaStorage {
    public static final String schemaFilePrefix = "Schema_v";
    public static final String schemaFileExt = ".xml";
    /**
     * Used with String.matches, so the whole name must fit: "Schema_v12.xml" matches, while
     * "Schema_v12_a.xml" or "Schema_v.xml" does not.
     */
    public static final String schemaFileRegex = schemaFilePrefix + "\\d+" + "\\.xml";

    /**
     * Resolved anew in each operation, so a later change in what the supplier returns takes effect
     * on the next call.
     */
    protected final Supplier<String> schemaStorageFolder;
    protected final IFtsDocSchemaReader reader;
    protected final IFtsDocSchemaWriter writer;

    protected FtsSchemaStorage(Supplier<String> schemaStorageFolder,
            IFtsDocSchemaReader reader, IFtsDocSchemaWriter writer) {
        this.schemaStorageFolder = Objects.requireNonNull(schemaStorageFolder);
        this.reader = Objects.requireNonNull(reader);
        this.writer = Objects.requireNonNull(writer);
    }

    /**
     * saveSchema calls this first because the temporary file below is created inside this folder.
     */
    public void createIfNotExists() {
        Fs.createPath(schemaStorageFolder.get());
    }

    @Override
    public synchronized void saveSchema(IFtsDocSchema schema) {
        createIfNotExists();

        // For version 3 the target name is "Schema_v3.xml".
        String fileName = Units.getSchemaFileName(schema.getId().getSchemaVersion());
        String schemaStorageFolder = this.schemaStorageFolder.get();
        // The temporary file is placed in the target folder so that the replace step below works
        // on two names within one folder.
        final String tempFile = Fs.createTempFile(schemaFilePrefix, "", schemaStorageFolder);
        Units.saveSchema(writer, tempFile, schema);
        // Fs.replaceFile takes names relative to the folder, so only the bare name of the
        // temporary path is kept.
        final String tempFileName = Fn.getFileName(tempFile);

        // Up to 5 attempts with growing waits of 100, 200, 400 and 800 between them; the returned
        // 1 is not used by this method.
        getReplaceFileRepeater().runtimeRepeat(
        () -> "Replace file '" + fileName + "'", attempt -> {
            Fs.replaceFile(schemaStorageFolder, fileName, tempFileName, Fs.MAKE_BACKUP);
            return 1;
        });
    }

    public synchronized void removeSchema(int schemaVersion) {
        String fileName = Units.getSchemaFileName(schemaVersion);

        String schemaStorageFolder = this.schemaStorageFolder.get();
        // An absent version is a no-op, so removing the same version twice does not fail.
        if (!Fs.exists(schemaStorageFolder, fileName)) {
            return;
        }

        // The backup is retried with the same policy as the replace in saveSchema.
        getBackupFileRepeater()
        .runtimeRepeat(() -> "Backup file '"
        + Fn.buildPath(schemaStorageFolder, fileName) + "'", attempt -> {
            return Fs.backupFile(schemaStorageFolder, fileName);
        });
    }

    @Override
    public synchronized ILineList<IFtsDocSchema> loadSchemas(Set<Integer> skipVersions) {
        try {
            String schemaStorageFolder = this.schemaStorageFolder.get();
            // A folder that does not exist yet yields an empty list instead of an error.
            if (!Fs.exists(schemaStorageFolder)) {
                return new LineList<>();
            }

            return Units.loadSchemas(reader, schemaStorageFolder, schemaFileRegex, skipVersions);
        } catch (Exception ex) {
            throw UncheckedError.wrapError(ex);
        }
    }

    @Override
    public ILineList<IFtsDocSchema> loadSchemas() {
        // A null skip set loads every matching file, because Units.loadSchemas checks for null
        // before using it.
        return loadSchemas(null);
    }

    /**
     * Returns null when the file for the version is absent; not synchronized, so it can run while
     * a save is replacing the file.
     */
    public IFtsDocSchema loadSchema(int schemaVersion) {
        return Units.loadSchema(reader, schemaStorageFolder.get(), schemaVersion);
    }

    @Override
    public boolean isSchemaExists(int schemaVersion) {
        return Units.isSchemaFileExists(schemaStorageFolder.get(), schemaVersion);
    }

    /**
     * A new repeater is built on each call; being protected, a subclass can change the retry
     * policy.
     */
    protected IActionRepeater getReplaceFileRepeater() {
        return ActionRepeater.builder()
               .setMaxAttempts(5)
               .setWaitGaps(100, 200, 400f, 800)
               .build();
    }

    protected IActionRepeater getBackupFileRepeater() {
        return ActionRepeater.builder()
               .setMaxAttempts(5)
               .setWaitGaps(100, 200, 400f, 800)
               .build();
    }

    @OnlyUnits
    public static class Units {

        public static String getSchemaFileName(int schemaVersion) {
            return Str.concat(schemaFilePrefix, Integer.toString(schemaVersion), schemaFileExt);
        }

        public static LineList<IFtsDocSchema> loadSchemas(IFtsDocSchemaReader reader,
                String storageFolder, String fileRegex, Set<Integer> skipVersions) {
            LineList<IFtsDocSchema> schemas = new LineList<>();

            // Each entry arrives as its folder path and bare name, which are joined below before
            // parsing and reading.
            Fs.forEachFile(storageFolder, (path, name) -> {
                if (!name.matches(fileRegex)) {
                    return;
                }

                String schemaFile = Fn.buildPath(path, name);

                // check if file should be skipped
                int version = getSchemaVersion(schemaFile);
                if (skipVersions != null && skipVersions.contains(version)) {
                    return;
                }

                // A file that fails to read throws and aborts the whole scan rather than being
                // skipped.
                IFtsDocSchema schema = loadSchema(reader, schemaFile);
                schemas.add(schema);
            });

            // Sorting makes the result independent of the order in which the folder listing yields
            // files.
            sortByVersion(schemas);

            return schemas;
        }

        public static void sortByVersion(List<IFtsDocSchema> schemas) {
            Collections.sort(schemas,
                (IFtsDocSchema s1, IFtsDocSchema s2) -> Integer.compare(
                    s1.getId().getSchemaVersion(),
                    s2.getId().getSchemaVersion()));
        }

        /**
         * For "dir/Schema_v12.xml": the name is "Schema_v12.xml", the prefix length is 8, and the
         * search for '.' or '_' starts at 9 and finds 10, so the text "12" is parsed. The search
         * starts one past the prefix because a version has at least one digit. A result of zero or
         * less counts as no separator, and the version then runs to the end of the name.
         * Non-numeric text throws NumberFormatException.
         */
        public static int getSchemaVersion(String schemaFileName) {
            String fileName = Fn.getFileName(schemaFileName);
            int verStart = schemaFilePrefix.length();
            int verEnd = Str.indexOf(fileName, c -> c == '.' || c == '_', verStart + 1);
            if (verEnd <= 0) {
                verEnd = fileName.length();
            }
            String versionText = fileName.substring(verStart, verEnd);
            return Integer.parseInt(versionText);
        }

        public static IFtsDocSchema loadSchema(IFtsDocSchemaReader reader, String schemaPath) {
            int version = getSchemaVersion(schemaPath);
            try (InputStream stream = new FileInputStream(schemaPath)) {
                // The reader gets the version parsed from the file name together with the stream.
                return reader.readSchema(stream, version);
            } catch (Exception ex) {
                throw UncheckedError.wrapError(ex);
            }
        }

        public static boolean isSchemaFileExists(String parentFolder, int schemaVersion) {
            String fileName = getSchemaFileName(schemaVersion);
            String schemaPath = Fn.buildPath(parentFolder, fileName);
            return Fs.fileExists(schemaPath);
        }

        public static IFtsDocSchema loadSchema(IFtsDocSchemaReader reader,
                String parentFolder, int schemaVersion) {
            String fileName = getSchemaFileName(schemaVersion);
            String schemaPath = Fn.buildPath(parentFolder, fileName);

            // A missing file gives null rather than an exception; only read failures throw.
            if (!Fs.fileExists(schemaPath)) {
                return null;
            }

            try (InputStream stream = new FileInputStream(schemaPath)) {
                return reader.readSchema(stream, schemaVersion);
            } catch (Exception ex) {
                throw UncheckedError.wrapError(ex);
            }
        }

        public static void saveSchema(IFtsDocSchemaWriter writer,
                String schemaPath, IFtsDocSchema schema) {
            // FileOutputStream truncates any existing file at this path before the writer starts.
            try (OutputStream stream = new FileOutputStream(schemaPath)) {
                writer.writeSchema(stream, schema);
            } catch (Exception ex) {
                throw UncheckedError.wrapError(ex);
            }
        }
    }
}
