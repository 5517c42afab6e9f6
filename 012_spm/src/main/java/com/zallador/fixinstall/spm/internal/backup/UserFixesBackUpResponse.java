/*
 * Saves fixes backup settings to a properties file and loads them back into a FixesBackUpData. The
 * file path is fixed at construction under the given home directory. storeBackUpConfFile writes
 * four keys, and readBackUpConfFile accepts only those four, so a file written by one can be read
 * by the other. I/O errors are logged rather than thrown, and reading returns null when no usable
 * data is found.
 */
package com.zallador.fixinstall.spm.internal.backup;

import com.zallador.fixinstall.spm.backup.api.IFixesBackUpData;
import com.zallador.fixinstall.spm.backup.api.IFixesBackUpResponse;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class provides the possibility to store the configuration data needed for the fixes backup and read the stored
 * configuration data. Fixes backup is disabled by default.
 *
 * @see UserFixesBackUpResponse#storeBackUpConfFile(IFixesBackUpData)
 * @see UserFixesBackUpResponse#readBackUpConfFile()
 */
public class UserFixesBackUpResponse implements IFixesBackUpResponse {
    /**
     * Property keys shared by store and read; a key outside this set makes readBackUpConfFile
     * throw.
     */
    private static final String FBC_PERIOD_PROP = "fbc.period.value";
    private static final String FBC_PERIOD_TYPE_PROP = "fbc.period.type";
    private static final String FIX_BACKUP_CLEANUP_PROP = "fix.backup.cleanup";
    private static final String FBC_PRODUCT_DIR_PROP = "fbc.product.dir";
    private static final String FILE_NOT_FOUND_ERROR_MSG = "File couldn't be found in the specified location: ";

    private static final Logger logger = LoggerFactory.getLogger(UserFixesBackUpResponse.class);

    private File confFile;

    /**
     * Constructor initializes the private variable <code>confFile</code> with the Path to the backup configuration
     * file.
     */
    public UserFixesBackUpResponse(File updateManagerHomeDir) {
        // The file lives at UpdateManager/conf/fix_backup_cleanup.cnf below the given directory;
        // storeBackUpConfFile creates its parent folders when they are absent.
        File backUpConfFile = new File(updateManagerHomeDir, "UpdateManager/conf/fix_backup_cleanup.cnf");
        this.confFile = FileUtil.resolveFilePath(backUpConfFile);

    }

    /**
     * Stores the backup configuration details in <code>conf/fix_backup_cleanup.cnf</code> file under SUM location.
     *
     * @param fixesBackUpData It holds the data needed for fixes backup operation.
     *                        <p>
     *                        For example:
     *                        </p>
     *                        fix.backup.cleanup - true
     *                        <p>
     *                        fbc.period.type - days
     *                        <p>
     *                        fbc.period.value - 1
     *                        <p>
     *                        fbc.product.dir - /ZallaDor
     */
    public void storeBackUpConfFile(IFixesBackUpData fixesBackUpData) {
        Properties propFile = new Properties();

        File sumBackUpConf = confFile.getParentFile();

        // A failed mkdirs is only logged; the write below still runs, and its failure is caught as
        // FileNotFoundException.
        if (!sumBackUpConf.exists() && !sumBackUpConf.mkdirs()) {
            logger.error("Cannot create directory: " + sumBackUpConf);
        }

        File installDir = FileUtil.resolveFilePath(fixesBackUpData.getInstallDir());
        int periodValue = fixesBackUpData.getPeriod();

        IFixesBackUpData.FixesBackUpPeriodType periodType = fixesBackUpData.getPeriodType();
        boolean cleanup = fixesBackUpData.isCleanup();

        propFile.put(FIX_BACKUP_CLEANUP_PROP, Boolean.toString(cleanup));
        // The enum name is lowercased, e.g. DAYS is stored as days, and this stored text is what
        // getFromString receives on read.
        propFile.put(FBC_PERIOD_TYPE_PROP, periodType.name().toLowerCase());
        propFile.put(FBC_PERIOD_PROP, Integer.toString(periodValue));
        propFile.put(FBC_PRODUCT_DIR_PROP, installDir.getAbsolutePath());

        // Write failures are logged, not thrown, so the caller gets no sign that the file was not
        // saved.
        try (FileOutputStream fos = new FileOutputStream(confFile)) {
            propFile.store(fos, "Backup Settings for SUM");
        } catch (FileNotFoundException e) {
            logger.error(FILE_NOT_FOUND_ERROR_MSG + confFile.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * Reads the fixes backup configuration file <code>conf/fix_backup_cleanup.cnf</code> from SUM location.
     *
     * @return {@link IFixesBackUpData}
     * @see IFixesBackUpData#getInstallDir()
     * @see IFixesBackUpData#getPeriod()
     * @see IFixesBackUpData#getPeriodType()
     */
    public IFixesBackUpData readBackUpConfFile() {
        // A missing file skips straight to the log and null return at the end.
        if (confFile.exists()) {
            try (FileInputStream fileInput = new FileInputStream(confFile)) {
                Properties properties = new Properties();
                properties.load(fileInput);

                // A file that exists but has no entries also yields null.
                if (properties.isEmpty()) {
                    logger.error("Configuration file is empty: " + confFile.getAbsolutePath());
                    return null;
                }

                // Starts from defaults (cleanup off, 1 day, no install dir); each key found in the
                // file then overrides one field, so key order does not matter.
                FixesBackUpData fixesBackUpData = new FixesBackUpData(false,
                        IFixesBackUpData.FixesBackUpPeriodType.DAYS, 1, null);

                Enumeration enuKeys = properties.keys();
                while (enuKeys.hasMoreElements()) {
                    String key = (String) enuKeys.nextElement();
                    String value = properties.getProperty(key);

                    switch (key) {
                    case FIX_BACKUP_CLEANUP_PROP:
                        fixesBackUpData.setCleanup(Boolean.valueOf(value));
                        break;
                    case FBC_PERIOD_TYPE_PROP:
                        fixesBackUpData.setPeriodType(IFixesBackUpData.FixesBackUpPeriodType.getFromString(value));
                        break;
                    case FBC_PERIOD_PROP:
                        fixesBackUpData.setPeriod(Integer.parseInt(value));
                        break;
                    case FBC_PRODUCT_DIR_PROP:
                        fixesBackUpData.setInstallDir(FileUtil.resolveFilePath(new File(value)));
                        break;
                    // An unknown key throws InvalidParameterException, which is not caught here
                    // and leaves the method; a bad period value likewise fails with an
                    // IllegalArgumentException from parseInt or setPeriod.
                    default:
                        throw new InvalidParameterException("Invalid property: " + key);
                    }

                }

                // The install dir is the only field without a default, so a file lacking
                // fbc.product.dir, e.g. one holding only fix.backup.cleanup=true and
                // fbc.period.value=3, is treated as unusable and falls through to return null.
                if (fixesBackUpData.getInstallDir() != null) {
                    return fixesBackUpData;
                }

            } catch (FileNotFoundException e) {
                logger.error(FILE_NOT_FOUND_ERROR_MSG + confFile.getAbsolutePath(), e);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }

        }

        // Reached for a missing file, a caught I/O error or a missing install dir; all three end
        // with null.
        logger.error(FILE_NOT_FOUND_ERROR_MSG + confFile.getAbsolutePath());
        return null;
    }

    /**
     * This method return the path to the backup configuration file.
     *
     * @return File: Path to the backup configuration File
     */
    public File getConfFile() {
        return confFile;
    }
}
