/*
 * Overwrites the npubtxchan-licence.conf file in the bin folder of each instance directory under
 * UniversalMessaging/java with the copy found in templates. execute first picks the reserved
 * directory names from the fix version. It then walks the java directory and, for each
 * non-reserved directory whose target exists, is a regular file and is writable, deletes the
 * target and copies the source in its place. Any exception ends the walk and sets an ERROR status
 * carrying the message; otherwise the status is OK.
 */
package com.zallador.fixinstall.shared.actions.num;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Replace all npubtxchan-licence.conf for all instances in UM that do not have
 * a reserved name
 *
 */
public class NUMFixTALicense implements IFixAction {

    //UM java dir
    private static String JAVA_DIR = "UniversalMessaging/java";
    //file to be copied. In this action it should be given by the npd, otherwise the action will fail!
    private static String SOURCE_FILE = "templates/npubtxchan-licence.conf";
    //the target file that needs to be overwritten
    private static String TARGET_FILE = "bin/npubtxchan-licence.conf";

    //Reserved directories for UM 97 and 98
    private static String V97 =  "9.7";
    private static String V98 =  "9.8";
    /**
     * Matching against these names is case-sensitive, since contains is called with the directory
     * name as it is on disk.
     */
    private static String[] RESERVED_NAMES_ARRAY_97_98 = new String[]{"EMtemplates", "examples", "templates", "jms"};
    //Reserved directories for UM 99 and later
    private static String[] RESERVED_NAMES_ARRAY_99_910 = new String[]{"EMtemplates", "examples", "templates"};

    /**
     * Fixed-size list views over the arrays, used only for contains lookups.
     */
    private static List<String> RESERVED_NAMES_97_98 = Arrays.asList(RESERVED_NAMES_ARRAY_97_98);
    private static List<String> RESERVED_NAMES_99_910 = Arrays.asList(RESERVED_NAMES_ARRAY_99_910);

    @Override
    public String getName() {
        return "NUMFixTALicense";
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
        final IFixLogger logger = context.getLogger();
        final IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        try {
            logger.debug("Starting " + getName() + " action.");
            
            List<String> reservedNames = RESERVED_NAMES_99_910;
            // Prefix match on the fix version, e.g. "9.8.x" selects the list that also reserves
            // "jms", while "9.10" or any other version uses the shorter list.
            if (context.getFixVersion().startsWith(V97) || context.getFixVersion().startsWith(V98)) {
                logger.debug("Using UM 97/98 reserved directory names");
                reservedNames = RESERVED_NAMES_97_98;
            }

            File installRoot = context.getTargetInstallDir();
            File javaDir = new File(installRoot, JAVA_DIR);
            File sourceFile = new File(javaDir, SOURCE_FILE);

            logger.debug("Java dir:" + javaDir.getAbsolutePath());
            logger.debug("Source licence file:" + sourceFile.getAbsolutePath());

            // Directory entries come back in no defined order, so the order in which instances are
            // overwritten is not fixed.
            File[] javaDirFiles = javaDir.listFiles();
            logger.debug("Will be checking the follwing java directories:" + Arrays.toString(javaDirFiles));

            for (File instanceDir : javaDirFiles) {
                logger.debug("Checking file:" + instanceDir.getAbsolutePath());
                //skip directories in the list of reserved directories
                if (instanceDir.isDirectory() && !reservedNames.contains(instanceDir.getName())) {
                    // Instance directories without this file, or with a read-only one, are left
                    // untouched.
                    File targetFile = new File(instanceDir, TARGET_FILE);
                    //make sure the target file exists and is writable
                    //otherwise do not change the file
                    if (targetFile.exists() && targetFile.isFile() && targetFile.canWrite()) {
                        // The old file is deleted before copying; if the delete fails only a debug
                        // line is written and the loop goes on. An exception from copy after a
                        // delete reaches the outer catch, so later instances are not visited.
                        if (targetFile.delete()) {
                            logger.debug("Overwriting file:" + targetFile.getAbsolutePath());
                            copy(sourceFile, targetFile);
                            logger.debug("Overwrote file:" + targetFile.getAbsolutePath());
                        } else {
                            logger.debug("Unable to delete file:" + targetFile.getAbsolutePath());
                        }
                    }
                }
            }

            logger.debug("Finished " + getName() + " action with status OK.");
            response.setStatus(Status.OK_STATUS);
        } catch (Exception e) {
            logger.error(getName() + " action encounter the following exception:" + e.getMessage(), e);
            // The same message goes to the log and into the ERROR status together with the
            // exception.
            response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.core", getName() + " action encounter the following exception:" + e.getMessage(), e));
        }
        return response;
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return "NUMFixTALicense Action Message";
    }

    /**
     * Streams the source into the target in 1024-byte chunks; nested finally blocks close the
     * output after flushing it, and close the input even when opening the output throws.
     */
    private static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // With a non-empty buffer read returns -1 at end of file, which ends the loop;
                // every positive count is written out unchanged.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.flush();
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
