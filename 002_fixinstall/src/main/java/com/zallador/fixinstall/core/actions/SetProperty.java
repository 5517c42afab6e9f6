/*
 * Writes one key/value into one or more property files under the target installation and, during
 * install, records the steps that undo each change. execute checks the arguments and splits the
 * file list on '|'. For each file it loads a CommentedProperties, sets the value when the key is
 * absent or overwriting is allowed, and stores the file back in place. Each change adds either a
 * setProperty instruction carrying the previous value or a deleteProperty instruction, and the
 * list is attached to the response as its uninstall instructions.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.core.utils.CommentedProperties;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Loads the property file and sets/adds a property to it
 */
@SuppressWarnings("resource")
public class SetProperty implements IFixAction {

    public String getName() {
        return "setProperty";
    }

    public boolean isSingleton() {
        return false;
    }

    /**
     * Failures are reported through the returned response's status rather than thrown: a missing
     * key or value, a missing file or a read/write error end in ERROR, while the two skip cases
     * end in OK. When context.isInstall() is false, no undo instructions are collected.
     */
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

        //prevent from getName each time
        String strActionFullName = getName();
        try {
            String fileArg = args.get("file");
            String key = args.get("key");
            String value = args.get("value");
            String ow = args.get("overwrite");
            Boolean overwrite = false;

            CommentedProperties prop = null;

            //Check for validation
            if (key == null)
                throw new Exception("The key argument is not specified");
            
            // From here on, log and error messages include the whole argument map.
            strActionFullName = "'" + getName() + " args:" + args + "'";

            //if the value is missing it means that the key was removed 
            if (context.isInstall() == false && value == null) {
                context.getLogger().warn(
                        "Skipping the action "
                                + strActionFullName
                                + " as the value argument is not specified therefore the property was missing before install of the fix.");
                response.setStatus(Status.OK_STATUS);
                return response;
            }

            if (value == null)
                throw new Exception("The value argument is not specified of action:" + strActionFullName);

            // Only the text 'true' in any letter case enables overwriting; an absent or other
            // value leaves existing keys untouched.
            if (ow != null && ow.equalsIgnoreCase("true"))
                overwrite = true;

            // "|" means there are no files that contain the property
            if (fileArg.equals("|")) {
                context.getLogger().warn("Skipping the action " + strActionFullName + " as the file argument is empty");
                response.setStatus(Status.OK_STATUS);
                return response;
            }

            // process all files
            String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
            // StringTokenizer skips empty tokens, so 'a.properties||b.properties' processes two
            // files; each token is a path relative to the installation base directory.
            StringTokenizer t = new StringTokenizer(fileArg, "|");
            //List all files and keys to be set
            Collection<IInstruction> uninstallInstructions = new ArrayList<IInstruction>();
            while (t.hasMoreTokens()) {
                String file = t.nextToken();
                String filepath = installDir + File.separator + file;

                File fp = new File(filepath);
                // The first missing file stops the whole action, and files later in the list are
                // not touched.
                if (!fp.exists()) {
                    response.setUnInstallInstruction(uninstallInstructions);
                    throw new FileNotFoundException("File Not Found " + fp.getAbsolutePath() + " For action:"
                            + strActionFullName);
                }

                // Boolean.valueOf yields true only for 'true' in any case, so a missing
                // ignoreEscape argument passes false.
                prop = new CommentedProperties(Boolean.valueOf(args.get("ignoreEscape")));

                FileInputStream fis = new FileInputStream(fp);

                try {
                    // The input stream is closed before the same file is reopened for writing
                    // further down.
                    prop.load(fis);
                } finally {
                    fis.close();
                }

                // When the key is present and overwrite is off, no property is changed, but the
                // file is still stored back below.
                if (prop.containsKey(key)) {
                    if (overwrite) {
                        // for uninstall: set the property back
                        if (context.isInstall()) {
                            IInstruction instruction = FixFrameworkUtil.createInstruction("setProperty");
                            instruction.addArg("file", file);
                            instruction.addArg("key", key);
                            // Worked case: installing key=a, value=2, overwrite=true over a file
                            // holding a=1 records setProperty a=1; on uninstall that instruction
                            // finds the key present and writes 1 back.
                            instruction.addArg("value", prop.getProperty(key));//Note we take the value from the file
                            instruction.addArg("overwrite", ow);
                            if (args.get("ignoreEscape") != null) {
                                instruction.addArg("ignoreEscape", args.get("ignoreEscape"));
                            }
                            uninstallInstructions.add(instruction);
                        }

                        prop.setProperty(key, value);
                    }
                } else {
                    if (context.isInstall()) {
                        // The key did not exist before install, so uninstall removes it instead of
                        // restoring a value.
                        IInstruction instruction = FixFrameworkUtil.createInstruction("deleteProperty");
                        instruction.addArg("file", file);
                        instruction.addArg("key", key);
                        if (args.get("ignoreEscape") != null) {
                            instruction.addArg("ignoreEscape", args.get("ignoreEscape"));
                        }
                        uninstallInstructions.add(instruction);
                    }
                    prop.setProperty(key, value);
                }
                
                // Opening the output stream empties the file before the loaded and updated
                // properties are written back.
                FileOutputStream os = new FileOutputStream(fp);
                try {
                    prop.store(os, null);
                } finally {
                    os.close();
                }
            }
            // Set here after every file succeeded, and above before a missing file ends the action,
            // so the files already rewritten are set back on uninstall.
            response.setUnInstallInstruction(uninstallInstructions);
            response.setStatus(Status.OK_STATUS);
        } catch (FileNotFoundException ex) {
            // A missing file gets its own message; any other exception, including those from the
            // argument checks, lands in the next handler.
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions",
                    "Not found property file needed for action:" + strActionFullName + " exc:" + ex.getMessage(), ex));
        } catch (Exception ex) {
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.actions",
                    "Exception when calling action:" + strActionFullName + " exc:" + ex.getMessage(), ex));
        }

        return response;
    }
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }

}
