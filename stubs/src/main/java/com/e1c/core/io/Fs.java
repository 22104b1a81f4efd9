// Replacement for the maker's general library (com.e1c.core.io), which no registry serves:
// file system operations on java.nio with unchecked errors, written from its uses in this project.
package com.e1c.core.io;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.ILineList;
import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.exception.FsException;
import com.e1c.base.io.ICompoundPath;
import com.e1c.core.SharedRef;
import com.e1c.core.collection.LineList;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Fs
{
    public static final boolean MAKE_BACKUP = true;

    private Fs()
    {
    }

    public static class BackupName
    {
        public final String fullPath;

        public BackupName(String fullPath)
        {
            this.fullPath = fullPath;
        }
    }

    public static boolean fileExists(String path)
    {
        return path != null && Files.isRegularFile(Path.of(path));
    }

    public static boolean folderExists(String path)
    {
        return path != null && Files.isDirectory(Path.of(path));
    }

    public static boolean exists(String path)
    {
        return path != null && Files.exists(Path.of(path));
    }

    public static boolean exists(String folder, String name)
    {
        return exists(Fn.buildPath(folder, name));
    }

    public static String getFullPath(String path)
    {
        return Path.of(path).toAbsolutePath().normalize().toString();
    }

    public static String getFullPath(Supplier<String> baseFolder, String relativePath)
    {
        return getFullPath(Path.of(baseFolder.get()).resolve(relativePath).toString());
    }

    public static long getFileSize(String path)
    {
        try
        {
            return Files.size(Path.of(path));
        }
        catch (NoSuchFileException ex)
        {
            throw FileNotFoundException.notFound(path);
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static long getLastModified(String path)
    {
        try
        {
            return Files.getLastModifiedTime(Path.of(path)).toMillis();
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static long getFreeSpace(String path)
    {
        return Path.of(path).toFile().getUsableSpace();
    }

    public static long getTotalSpace(String path)
    {
        return Path.of(path).toFile().getTotalSpace();
    }

    public static void createPath(String folder)
    {
        try
        {
            Files.createDirectories(Path.of(folder));
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static boolean createFolderIfNotExists(String folder)
    {
        if (folderExists(folder))
            return false;
        createPath(folder);
        return true;
    }

    public static void createNewFolder(String folder)
    {
        try
        {
            Path p = Path.of(folder).toAbsolutePath();
            Files.createDirectories(p.getParent());
            Files.createDirectory(p);
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static void createNewFile(String path)
    {
        try
        {
            Files.createFile(Path.of(path));
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static String createTempFile(String prefix, String suffix, String folder)
    {
        try
        {
            return Files.createTempFile(Path.of(folder), prefix, suffix).toString();
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static ISharedRef<String> createTempFolder(String prefix, String suffix, String folder)
    {
        try
        {
            String path = Files.createTempDirectory(Path.of(folder), prefix).toString();
            if (!suffix.isEmpty())
                path = Files.move(Path.of(path), Path.of(path + suffix)).toString();
            return SharedRef.of(path, Fs::deleteFolderIfExists);
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static void deleteFile(String path)
    {
        try
        {
            Files.delete(Path.of(path));
        }
        catch (NoSuchFileException ex)
        {
            throw FileNotFoundException.notFound(path);
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static boolean deleteFileIfExists(String path)
    {
        try
        {
            return Files.deleteIfExists(Path.of(path));
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    public static boolean deleteFolder(String folder)
    {
        if (!exists(folder))
            return false;
        clearFolder(folder);
        return deleteFileIfExists(folder);
    }

    public static boolean deleteFolderIfExists(String folder)
    {
        return deleteFolder(folder);
    }

    public static int clearFolder(String folder)
    {
        int[] count = {0};
        try (Stream<Path> all = Files.walk(Path.of(folder)))
        {
            Path root = Path.of(folder);
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> {
                try
                {
                    Files.delete(p);
                    count[0]++;
                }
                catch (IOException ex)
                {
                    throw new FsException(ex);
                }
            });
        }
        catch (NoSuchFileException ex)
        {
            throw FolderNotFoundException.notFound(folder);
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
        return count[0];
    }

    public static void moveFolder(String source, String target)
    {
        if (!folderExists(source))
            throw FolderNotFoundException.notFound(source);
        move(Path.of(source), Path.of(target));
    }

    public static BackupName backupFolder(String folder)
    {
        if (!folderExists(folder))
            throw FolderNotFoundException.notFound(folder);
        return backup(Path.of(folder));
    }

    public static BackupName backupFile(String folder, String fileName)
    {
        Path file = Path.of(folder, fileName);
        if (!Files.isRegularFile(file))
            throw FileNotFoundException.notFound(file.toString());
        return backup(file);
    }

    public static void replaceFile(String folder, String fileName, String newFileName)
    {
        replaceFile(folder, fileName, newFileName, false);
    }

    public static void replaceFile(String folder, String fileName, String newFileName, boolean makeBackup)
    {
        Path target = Path.of(folder, fileName);
        Path source = Path.of(folder, newFileName);
        if (!Files.isRegularFile(source))
            throw FileNotFoundException.notFound(source.toString());
        if (makeBackup && Files.isRegularFile(target))
            backup(target);
        move(source, target);
    }

    public static void forEachFile(String folder, BiConsumer<String, String> action)
    {
        forEach(folder, false, action);
    }

    public static void forEachFolder(String folder, BiConsumer<String, String> action)
    {
        forEach(folder, true, action);
    }

    public static ICompoundPath findSingleFile(String pathPattern)
    {
        if (pathPattern == null || pathPattern.isEmpty())
            return null;
        String folder = getFullPath(Fn.getParentFolder(pathPattern));
        String name = Fn.getFileName(pathPattern);
        if (fileExists(Fn.buildPath(folder, name)))
            return CompoundPath.of(() -> folder, name);
        if (!folderExists(folder))
            throw FileNotFoundException.notFound(pathPattern);
        LineList<String> found = new LineList<>();
        Pattern glob = globToRegex(name);
        forEachFile(folder, (p, n) -> {
            if (glob.matcher(n).matches())
                found.add(n);
        });
        if (found.isEmpty())
            throw FileNotFoundException.notFound(pathPattern);
        if (found.size() > 1)
            throw new FsException("Several files match '" + pathPattern + "': " + String.join(", ", found));
        return CompoundPath.of(() -> folder, found.get(0));
    }

    public static ILineList<PathByPattern> findFolderPaths(String rootFolder, String[] pattern)
    {
        LineList<PathByPattern> result = new LineList<>();
        if (folderExists(rootFolder))
            findFolderPaths(rootFolder, pattern, new String[0], result);
        return result;
    }

    protected static void findFolderPaths(String folder, String[] pattern, String[] found,
        LineList<PathByPattern> result)
    {
        if (found.length == pattern.length)
        {
            result.add(new PathByPattern(found));
            return;
        }
        Pattern glob = globToRegex(pattern[found.length]);
        forEachFolder(folder, (p, name) -> {
            if (glob.matcher(name).matches())
            {
                String[] next = Arrays.copyOf(found, found.length + 1);
                next[found.length] = name;
                findFolderPaths(Fn.buildPath(p, name), pattern, next, result);
            }
        });
    }

    protected static Pattern globToRegex(String glob)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : glob.toCharArray())
        {
            if (c == '*')
                sb.append(".*");
            else if (c == '?')
                sb.append('.');
            else
                sb.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    protected static void forEach(String folder, boolean folders, BiConsumer<String, String> action)
    {
        try (DirectoryStream<Path> list = Files.newDirectoryStream(Path.of(folder)))
        {
            for (Path p : list)
            {
                if (Files.isDirectory(p) == folders)
                    action.accept(folder, p.getFileName().toString());
            }
        }
        catch (NoSuchFileException ex)
        {
            throw FolderNotFoundException.notFound(folder);
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }

    protected static BackupName backup(Path path)
    {
        String base = path.getFileName() + "." + System.currentTimeMillis();
        Path target = path.resolveSibling(base + ".bak");
        for (int i = 1; Files.exists(target); i++)
            target = path.resolveSibling(base + "-" + i + ".bak");
        move(path, target);
        return new BackupName(target.toString());
    }

    protected static void move(Path source, Path target)
    {
        try
        {
            try
            {
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (AtomicMoveNotSupportedException ex)
            {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException ex)
        {
            throw new FsException(ex);
        }
    }
}
