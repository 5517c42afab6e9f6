/*
 * Provides file system helpers for recursive directory copying, zip extraction and creation,
 * recursive deletion, renaming, and reading install timestamps from product property files. Copy
 * and zip routines propagate IOException, while delete, create, rename, and lastModified log
 * failures and return normally. extractZip and the copy helpers route data through copyStream, and
 * getTimestampOnPropFiles builds on getProductTimestamp.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil {

  private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

  /**
   * Matched as a key suffix, so any key ending in "installDate" counts.
   */
  public static final String INSTALL_DATE_PROP = "installDate";
  /**
   * Parsed as 11 milliseconds after the epoch and used whenever no install date can be read.
   */
  public static final String DEFAULT_PRODUCT_TIMESTAMP = "11";

  public static void copyDirectory(Path src, Path dst) throws IOException {
    // Both paths must already exist as directories; otherwise the method throws
    // IllegalArgumentException before copying anything.
    if (src.toFile().isDirectory() && dst.toFile().isDirectory()) {
      Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // Mirrors the relative path; for example, src /a and dir /a/b/c give dst/b/c. The root
          // itself relativizes to dst.
          Path targetPath = dst.resolve(src.relativize(dir));
          // Existing target directories are reused, so this merges into a populated tree, and
          // files are overwritten by copyFile.
          if (!targetPath.toFile().exists()) {
            Files.createDirectory(targetPath);
          }
          return FileVisitResult.CONTINUE;
        }
  
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          copyFile(file, dst.resolve(src.relativize(file)));
          return FileVisitResult.CONTINUE;
        }
      });
    } else {
      throw new IllegalArgumentException(String.format("Both '%s' and '%s' must be directories", src, dst));
    }
  }
  
  public static void extractZip(File src, File target, Predicate<String> filter) throws IOException {
    try (ZipFile zipFile = new ZipFile(src)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry zipEntry = entries.nextElement();
        File file = new File(target, zipEntry.getName());
        // The filter sees the raw entry name, before any path normalization.
        if (!filter.test(zipEntry.getName())) {
          // Unwanted file/directory
          continue;
        }
        // Entries that normalize outside the target, such as "../x", are skipped silently rather
        // than failing the extraction.
        if (!file.toPath().normalize().startsWith(target.toPath().normalize())) {
          // Entry would resolve outside the target directory
          continue;
        }
  
        if (zipEntry.isDirectory()) {
          create(file);
        } else {
          // Parents are created explicitly because an archive may list a file without its
          // directory entries.
          create(file.getParentFile());
  
          try (FileOutputStream os = new FileOutputStream(file)) {
            try (InputStream is = zipFile.getInputStream(zipEntry)) {
              copyStream(is, os);
            }
          }
          lastModified(file, zipEntry.getTime());
        }
      }
    }
  }

  /**
   * The entry name is relative to parentPath. copyStream flushes its buffer into zos, so all bytes
   * reach the entry before closeEntry.
   */
  private static void addFileToZip(ZipOutputStream zos, File parentPath, String entryName) throws Exception {
    ZipEntry entry = new ZipEntry(entryName);
    zos.putNextEntry(entry);
    FileInputStream fis = new FileInputStream(new File(parentPath, entryName));
    copyStream(fis, zos);
    zos.closeEntry();
    fis.close();
  }
  
  /**
   * Walks directories recursively, building entry names with '/'. Empty directories get a "name/"
   * entry so they survive in the archive. Paths that do not exist are skipped without error.
   */
  public static void addToZip(ZipOutputStream zos, File parentPath, String entryName) throws Exception {
    File file = new File(parentPath, entryName);
    if (file.exists()) {
      if (file.isDirectory()) {
        // Build the entry path with '/' since that is the path separator that
        // is defined in ZipEntry specs.
        String[] child = file.list();
        if (child.length > 0) {
          for (String element : child) {
            // Reccursively call the method till you get some content to be of
            // zipping
            addToZip(zos, parentPath, entryName + "/" + element);
          }
        } else {
          ZipEntry entry = new ZipEntry(entryName + "/");
          zos.putNextEntry(entry);
          zos.closeEntry();
        }
      } else {
        addFileToZip(zos, parentPath, entryName);
      }
    }
  }
  
  public static void copyFile(Path src, Path dst) throws IOException {
    try {
      // Existing targets are replaced; if Files.copy still reports the target exists, the method
      // falls back to a plain stream copy over it.
      Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
    } catch (FileAlreadyExistsException e) {
      try (InputStream is = new FileInputStream(src.toFile())) {
        try (OutputStream os = new FileOutputStream(dst.toFile())) {
          copyStream(is, os);
        }
      }
    }
  }

  /**
   * Neither stream is closed, so the caller owns both. The buffered wrappers are flushed rather
   * than closed, leaving the underlying streams open.
   */
  public static int copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
    inputStream = new BufferedInputStream(inputStream);
    outputStream = new BufferedOutputStream(outputStream);

    byte[] buffer = new byte[8192];
    int len;
    int totalBytes = 0;
    while ((len = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, len);
      totalBytes += len;
    }
    
    // Without this flush, the last partial buffer would stay in the wrapper and never reach the
    // caller's stream.
    outputStream.flush();
    return totalBytes;
  }

  private static void performDelete(File file) {
    boolean deleteStatus = file.delete();
    if (!deleteStatus) {
      logger.error("Unable to delete file: " + file.getAbsolutePath());
    }
  }

  /**
   * Deletes depth first. A directory is removed only if it lists empty after its children are
   * processed, so one undeletable child leaves its whole ancestor chain in place, with each
   * failure logged.
   */
  public static void delete(File file) {

    if (file.exists()) {
      if (file.isDirectory()) {
        String[] files = file.list();
        // check the directory is empty then delete it
        if (files != null && files.length == 0) {
          performDelete(file);
        } else {
          // list all the directory contents
          files = file.list();
          if (files != null) {
            for (String temp : files) {
              // construct the file structure
              File fileDelete = new File(file, temp);
              // recursive delete
              delete(fileDelete);
            }
          }
          // check the directory again, if empty then delete it
          files = file.list();
          if (files != null && files.length == 0) {
            performDelete(file);
          }
        }
      } else {
        // if file, then delete it
        performDelete(file);
      }
    }
  }

  /**
   * Uses mkdirs, so missing parents are created too. An existing path, even a regular file, is
   * left untouched.
   */
  public static void create(File file) {
    if (!file.exists()) {
      boolean createStatus = file.mkdirs();
      if (!createStatus) {
        logger.error("Unable to create directory: " + file.getAbsolutePath());
      }
    }
  }

  public static void rename(File from, File to) {
    // Tries the cheap rename first, then Files.move replacing any existing target. A failure there
    // is logged, not thrown.
    boolean renameStatus = from.renameTo(to);
    if (!renameStatus) {
      try {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        logger.error("Unable to rename file: " + BaseUtil.logExceptionAsString(e));
      }
    }
  }

  public static void lastModified(File file, long time) {
    boolean status = file.setLastModified(time);
    if (!status) {
      logger.error("Unable to det Last Modified date to file: " + file.getAbsolutePath());
    }
  }
  
  /**
   * Canonical paths resolve "." and ".." entries and symbolic links. An I/O error yields false. If
   * either argument is null, the result is true only when both are null.
   */
  public static boolean compareFilePaths(File first, File second) {
    if (first != null && second != null) {
      try {
        String firstPath = first.getCanonicalPath();
        String secondPath = second.getCanonicalPath();
        
        return firstPath.equals(secondPath);
      } catch (Exception ioe) {
        return false;
      }
    }
    
    return (first == second);
  }
  
  public static File resolveFilePath(File file) {
    // Normalization is purely lexical and never touches the disk; for example, a/./b/../c becomes
    // a/c. A null input is returned as null.
    File resolved = (file != null ? file.toPath().normalize().toFile() : file);
    if (resolved != null) {
      logger.trace("Resolving " + file.getAbsolutePath() + " to " + resolved + " | Absolute: " + resolved.getAbsolutePath());
    }
    return resolved;
  }
  
  public static boolean isEntryExists(Path zipLocation, String entryName) {
    boolean isExists = false;
    // Returns false both when the entry name is absent and when the archive cannot be opened.
    try (ZipFile zf = new ZipFile(zipLocation.toFile())) {
      isExists = (zf.getEntry(entryName) != null);
    } catch (IOException e) {
      logger.error("Cannot open zip file", e);
    }
    return isExists;
  }
  
  public static boolean isComponentsExistsInImage(Path zipLocation) {
    return isEntryExists(zipLocation, "components/response.json");
  }

  public static Map<String, Date> getTimestampOnPropFiles(File productsDir) {
    // Every file in the directory is included, with all ".prop" occurrences stripped from the key.
    // Two files mapping to the same key, such as "a.prop" and "a", make Collectors.toMap throw
    // IllegalStateException.
    Map<String, Date> productsTimeStamp = Arrays.asList(productsDir.listFiles()).stream().collect(Collectors.toMap(f -> f.getName().replace(".prop", ""),
        f -> new Date(getProductTimestamp(f))));
    return productsTimeStamp;
  }

  public static long getProductTimestamp(File productPropFile) {
    if (productPropFile == null) {
      return Long.valueOf(DEFAULT_PRODUCT_TIMESTAMP);
    }
    String productTimestamp;
    try {
      Properties properties = BaseUtil.loadPropFile(productPropFile);
      
      // If several keys end with the suffix, whichever the Properties entry set yields first wins.
      Optional<Map.Entry<Object, Object>> productTimestampOptionalEntry = properties.entrySet().stream().filter(p -> String.valueOf(p.getKey()).endsWith(INSTALL_DATE_PROP))
          .findFirst();
      productTimestamp = productTimestampOptionalEntry.isPresent() ? String.valueOf(productTimestampOptionalEntry.get().getValue()) : DEFAULT_PRODUCT_TIMESTAMP;
      
    } catch (IOException e) {
      logger.debug("Cannot read/load prop file " + productPropFile.getAbsolutePath() + " properly");
      productTimestamp = DEFAULT_PRODUCT_TIMESTAMP;
    }
    // Only IOException falls back to the default. A non-numeric installDate value makes
    // Long.valueOf throw NumberFormatException to the caller.
    return Long.valueOf(productTimestamp);
  }
}
