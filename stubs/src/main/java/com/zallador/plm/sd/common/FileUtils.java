/*
 * Stand-in for the platform manager's file helpers (outside code no registry serves): usable disk
 * space, unzip, delete and saving a URL's content to a file.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the bytes usable on the volume of the path (of its nearest existing parent when it
     *         does not exist yet); Long.MAX_VALUE when the settings turn the measuring off
     */
    public static long getUsableSpace(Path path, ISettings settings, Logger logger) {
        if ("false".equalsIgnoreCase(settings.getCalculateUsableSpace())) {
            logger.debug("Usable space is not calculated for {}", path);
            return Long.MAX_VALUE;
        }
        File existing = path.toAbsolutePath().toFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        long usable = existing == null ? 0 : existing.getUsableSpace();
        logger.debug("Usable space at {} is {} bytes", path, usable);
        return usable;
    }

    /** Extracts every entry of the zip file into the directory, creating it. */
    public static void unzip(File zip, File destination) throws IOException {
        Path root = destination.toPath();
        Files.createDirectories(root);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = root.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (entry.getTime() != -1) {
                        target.toFile().setLastModified(entry.getTime());
                    }
                }
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteFile(File file) {
        if (!file.exists()) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            return false;
        }
        return !file.exists();
    }

    /** Writes the content the URL answers into the file at path, replacing it. */
    public static void saveUrl(String path, String url) throws IOException {
        URLConnection connection = new DownloadConnection(new URL(url)).setSSLSettings().getUrlConnection();
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
            in.transferTo(out);
        }
    }
}
