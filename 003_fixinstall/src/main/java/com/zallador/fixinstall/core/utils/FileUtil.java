/*
 * Static helpers for installer file chores: normalizing paths, loading properties, clearing,
 * creating and copying directories, extracting and building zip archives, and making temporary
 * files and directories. extractZip and the copy methods all move bytes through copyStream, and
 * extractZip uses create and lastModified to prepare directories and stamp entry times. The class
 * keeps no state beyond its logger, and most failures are only logged, so callers get booleans,
 * nulls or empty results instead of exceptions.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    private static final IFixLogger logger = LoggerFactory.getLogger(FileUtil.class);
    /**
     * Normalization is purely textual: "." and ".." segments are dropped, so a/./b/../c becomes
     * a/c, but the path is not made absolute and links are not resolved; null passes through
     * unchanged.
     */
    public static File resolveFilePath(File file) {
        return file == null ? file : file.toPath().normalize().toFile();
    }

    public static Properties readPropertiesFromFile(File f) {
        Properties props = new Properties();

        // Any failure, including a missing file or a null argument, is only logged, so the caller
        // gets an empty Properties object, or one holding whatever loaded before the error.
        try {

            try (FileInputStream fis = new FileInputStream(f)) {
                props.load(fis);
            }
        }
        catch (Exception e) {
            logger.warn("Cannot read {}. Reason {}.", f, e);
        }
        return props;
    }

    /**
     * An existing tree is deleted first so the directory starts empty; createDirectories also
     * builds missing parents, and false is returned if either step throws.
     */
    public static boolean createDirectoryAndDeleteIfExist(String directoryPath) {
        Path dirPath = Paths.get(directoryPath);
        if(Files.exists(dirPath)) {
            try {
                deleteFilesRecursively(dirPath);
            } catch (IOException e) {
                logger.error("Problem occurs while deleting directory: " + directoryPath, e);
                return false;
            }
        }
        try {
            Files.createDirectories(dirPath);
            logger.info("Directory "+directoryPath+" was created successfully!");
            return true;
        } catch (IOException ioE) {
            logger.error("Problem occured while creating the directory "+directoryPath, ioE);
            return false;
        }
    }

    public static boolean deleteFilesRecursively(Path dirPath) throws IOException {
        if(dirPath.toFile().exists()) {
            try(Stream<Path> paths = Files.walk(dirPath)) {
                // Reverse ordering puts every child before its parent (d/a/f, then d/a, then d),
                // so each directory is already empty when its delete runs; delete results are
                // ignored, which is why true is returned whatever remains.
                paths.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
            }
        }
        return true;
    }

    public static File constructTempLauncherOutFile() {
        // Only a path is built; the file itself is not created. deleteOnExit removes whatever the
        // caller writes there once the JVM exits.
        File tempFile = new File(new File(System.getProperty("java.io.tmpdir")), "launcher_" + System.currentTimeMillis() + ".txt");
        tempFile.deleteOnExit();
        return tempFile;
    }

    public static void extractZip(File src, File target, Predicate<String> filter) throws IOException {
        try (ZipFile zipFile = new ZipFile(src);) {
            Path targetPath = target.getCanonicalFile().toPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                File file = new File(target, zipEntry.getName());
                // Filtered-out entries are skipped before the containment check, so an excluded
                // entry never aborts extraction.
                if (!filter.test(zipEntry.getName()))
                    continue;
                // Canonical paths resolve ".." and links, so an entry such as ../x lands outside
                // target and stops extraction with an IOException; entries already written stay on
                // disk.
                if (!file.getCanonicalFile().toPath().startsWith(targetPath))
                    throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                // A directory entry only ensures the directory exists; it never reaches the else
                // branch, where a FileOutputStream is opened.
                if (zipEntry.isDirectory())
                    create(file);
                else {
                    // Archives need not list directory entries before their files, so parents are
                    // created here; create only logs a failure, and the FileOutputStream below
                    // then throws.
                    create(file.getParentFile());
                    try (FileOutputStream os = new FileOutputStream(file); InputStream entryStream = zipFile.getInputStream(zipEntry);) {
                        copyStream(entryStream, os);
                    }
                    // Set after the output stream is closed, so the copy's own writes cannot
                    // replace the archive's timestamp.
                    lastModified(file, zipEntry.getTime());
                }
            }
        }

    }

    /**
     * Copies in 8 KiB chunks until end of stream, flushes, and closes neither stream, since the
     * caller owns both; returns the byte count.
     */
    public static int copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int totalBytes = 0;
        int len;

        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
            totalBytes += len;
        }

        outputStream.flush();

        return totalBytes;
    }

    public static void copyStreamToFile(InputStream inputStream, File file) throws IOException {
        // Only the file is closed here; the input stream stays open for the caller.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            copyStream(inputStream, fileOutputStream);
        }
    }
    /**
     * Change the last modification date on a file.
     *
     * @param file the file to change.
     * @param time the long representation if the last modification date.
     */
    public static void lastModified(File file, long time) {
        boolean status = file.setLastModified(time);
        if(!status) {
            logger.error("Unable to det Last Modified date to file: "+file.getAbsolutePath());
        }
    }

    /**
     * Creates a directory and all its parents directories.
     *
     * @param file the file that represents the directory.
     */
    public static void create(File file) {
        if (!file.exists()) {
            // A false result from mkdirs is only logged, so callers find out only when they use
            // the directory.
            boolean createStatus = file.mkdirs();
            if(!createStatus) {
                logger.error("Unable to create directory: "+file.getAbsolutePath());
            }
        }
    }

    public static File createRepoContentImageTempDir() throws IOException {
        File dirTempContent = null;

        int i = 0;
        // Each attempt reserves a unique name by creating a temp file, deletes it and reuses the
        // name for a directory; an undeletable file is left for removal at exit and another name
        // is tried. After ten failures the last path is returned, directory or not.
        while(i < 10) {
            dirTempContent  = File.createTempFile("TempRepoContentImage", "");
            boolean boo = dirTempContent.delete();
            if(!boo) {
                dirTempContent.deleteOnExit();
            }else {
                boo = dirTempContent.mkdir();
                if(boo) {
                    break;
                }
            }
            i++;
        }

        return dirTempContent;
    }
    public static void copyDirectory(File src, File dest) throws IOException {
        if(!src.exists()) {
            return;
        }
        if (src.isDirectory()) {
            if(!dest.exists()){
                // mkdir makes one level only, so the destination's parent must already exist; the
                // recursion creates each nested level before descending into it.
                dest.mkdir();
            }
            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyDirectory(srcFile,destFile);
            }

        } else {
            try (InputStream in = new FileInputStream(src);
                    OutputStream out = new FileOutputStream(dest)){
                FileUtil.copyStream(in, out);
            }
        }

    }

    public static void addToZipStream(ZipOutputStream zipStream, String entryName, File parentPath) throws IOException {
        logger.debug("->addToZipStream");
        // entryName is both the name inside the archive and the file's path relative to
        // parentPath, so the archive mirrors that layout.
        final ZipEntry entry = new ZipEntry(entryName);
        zipStream.putNextEntry(entry);
        BufferedInputStream inStream = null;
        byte[] buffer = new byte[0xFFFF];
        int readLen=0;
        FileInputStream fis = new FileInputStream(new File(parentPath, entryName));
        try {

            inStream = new BufferedInputStream(fis);

            while ((readLen = inStream.read(buffer, 0, buffer.length)) != -1) {
                zipStream.write(buffer, 0, readLen);
            }
        }
        finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            }
            catch (final IOException e) {
                logger.error(e.getMessage());
            }
            // The entry is closed in the finally block even when reading fails, leaving the zip
            // stream ready for the next putNextEntry.
            fis.close();
            zipStream.closeEntry();
        }
        logger.debug("<-addToZipStream");
    }

    public static void updateZipFile(String strNewFileToPut, File repoDir, FileSystem zipfs) throws IOException {
        File fileNewToPut = new File(repoDir, strNewFileToPut);
        // The same relative name locates the source under repoDir and the target inside zipfs.
        Path pathInZipFile = zipfs.getPath(strNewFileToPut);
        OutputStream os = null;
        FileInputStream fis = null;
        FileChannel channel = null;
        WritableByteChannel wrch = null;
        try {
            os = Files.newOutputStream(pathInZipFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            fis = new FileInputStream(fileNewToPut);
            channel = fis.getChannel();
            wrch = Channels.newChannel(os);
            channel.transferTo(0, fileNewToPut.length(), wrch);
        } finally {
            if (os != null)
                os.close();
            if (fis != null)
                fis.close();
            if (channel != null && channel.isOpen())
                channel.close();
        }
    }

    public static Path createZipDirEntry(Path pathNewDir) {
        Path pathInZipfile = null;
        try {
            // Returns null when creation fails, so callers must check the result.
            pathInZipfile = Files.createDirectories(pathNewDir);
        } catch (IOException e) {
            logger.error("Problem occured while create directory " + pathNewDir.toFile().getAbsolutePath());
        }
        return pathInZipfile;
    }
    
    public static File createEmptyTempDir() {
        // Named after the current millisecond; the result of mkdirs is ignored, so an existing
        // directory of that name is returned with its contents.
        File tempDir = new File(System.getProperty("java.io.tmpdir"), System.currentTimeMillis() + "");
        tempDir.mkdirs();
        return tempDir;
    }

}
