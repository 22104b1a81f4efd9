// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// packs the files of an index folder into a zip stream and back, written from its uses in this project.
package com.e1c.lucene.index;

import com.e1c.base.exception.UncheckedError;
import com.e1c.meta.Stateless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.IndexWriter;

@Stateless
public class IndexSerializer
{
    // The stream is left open; the lock file is not packed.
    public void serializeIndex(String indexFolderPath, OutputStream out)
    {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of(indexFolderPath)))
        {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (Path file : files)
            {
                String name = file.getFileName().toString();
                if (!Files.isRegularFile(file) || name.equals(IndexWriter.WRITE_LOCK_NAME))
                    continue;
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
            zip.finish();
            zip.flush();
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
    }

    public void deserializeIndex(InputStream in, String indexFolderPath)
    {
        try
        {
            Path folder = Files.createDirectories(Path.of(indexFolderPath));
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
            {
                // Only plain file names are accepted, so an entry can not point outside the folder.
                Path name = Path.of(entry.getName()).getFileName();
                if (entry.isDirectory() || name == null || name.toString().equals(".."))
                    continue;
                Files.copy(zip, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException ex)
        {
            throw UncheckedError.wrapError(ex);
        }
    }
}
