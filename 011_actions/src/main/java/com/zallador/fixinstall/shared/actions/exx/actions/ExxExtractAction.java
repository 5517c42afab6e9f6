/*
 * Extracts the matching entries of a zip into the installation, with no broker handling. Arguments
 * choose the source, target, include and exclude patterns and the UNIX permission mode. A lock
 * check runs before anything is written; then each entry is checked to stay inside the target,
 * written, timestamped and given permissions. During install, each overwritten file is backed up
 * and each new file is recorded, producing uninstall instructions that rerun this action on the
 * backup zip or delete the new file. Any exception becomes an ERROR status instead of propagating.
 */
package com.zallador.fixinstall.shared.actions.exx.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.exx.utils.EntireXUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ExxExtractAction implements IFixAction {

    public static final String ACTION_NAME = "exx.extract";
    
	/**
	 * Set from the context at the start of execute.
	 */
	private IFixLogger logger;

    @Override
    public String getName() {
        return ACTION_NAME;
    }

    public boolean isSingleton() {
        return false;
    }

    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
       
    	logger = context.getLogger();
    	
    	IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
    	// Name of the last finished entry; an error message ends with it, or with nothing when the
    	// first entry fails.
    	String tmpName = "";
        try {
        	 String include = args.get("include");
             String exclude = args.get("exclude");
             String source = args.get("source");
             String target = args.get("target");
             String preservePermission = args.get("preservePermission");
             String flatExecutePermission = args.get("flatExecutePermission");
             
             // Without a source argument the fix package itself is extracted. Without a target,
             // the installation base directory is used, and it must exist.
             File sourceZip = null;
            if (source == null) {
                sourceZip = context.getFixPackage();
            } else {
                sourceZip = new File(source);
            }

            File targetDir = null;
            if (target == null) {
                targetDir = context.getTargetInstallation().getBaseDirectory();
            } else {
                targetDir = new File(target);
            }

            if (!targetDir.exists()) {
                throw new Exception("Target dir not exist " + targetDir.getAbsolutePath());
            }
            
            if (include==null)
            {
            	include="**/*";
            }
            
            String[] includes = { include };
            
            String[] excludes = null;
            if (exclude != null) {
            	excludes = new String[]{exclude};
            }
            
            // Each flag needs "true" (null parses as false) and a UNIX host. Flat takes priority,
            // so both true on UNIX gives flat only.
            boolean unixFlatExecutePermission = Boolean.parseBoolean(flatExecutePermission);
            unixFlatExecutePermission = unixFlatExecutePermission && DistManUtils.isUNIX();

            boolean unixPreservePermission = Boolean.parseBoolean(preservePermission);
            unixPreservePermission = unixPreservePermission && DistManUtils.isUNIX() && !unixFlatExecutePermission;
            
            logger.console("Extracting " 
    				+ include
    				+ " to "
    				+ context.getTargetInstallation().getBaseDirectory());
            

            ZipFile zipFile = new ZipFile(sourceZip);
            
            // Locked files stop the action with ERROR before any file changes.
            if (!EntireXUtils.checkLockedfiles(context, zipFile, targetDir, excludes, includes))
			{
				// Files are locked
				
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "The files could be being used by other process"));

				return response;
			}
            
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            // A zip with no entries throws here and becomes an ERROR status through the catch
            // block.
            ZipEntry zipEntry = entries.nextElement();

            CommonFileUtil.FilesBackupPerformer backupPerformer = new CommonFileUtil.FilesBackupPerformer(context);
            backupPerformer.initialize();
            
            Collection<IInstruction> instructions =  new ArrayList<IInstruction>();

            while (zipEntry != null) {
            	String name = zipEntry.getName();
            	
                if (EntireXUtils.match(name, includes, excludes))
                {
                    File file = new File(targetDir, zipEntry.getName());
                    // Rejects entries such as "../../etc/x" whose canonical path leaves the
                    // target. The action fails at that entry, and earlier entries stay written.
                    if (!isInsideDirectory(targetDir, file)) {
                        throw new RuntimeException("Entry is outside the target directory: " + name);
                    }
  
                    if (zipEntry.isDirectory()) {
  
                        if (!file.exists()) {
                            if (!file.mkdirs()) {
                                throw new RuntimeException("Failed to create directory " + file.getAbsolutePath());
                            }
                        }
                        
                    } else {
                        // Only install mode records undo steps. An existing file goes into the
                        // backup zip and gets an instruction to extract it back; a new file gets a
                        // delete instruction carrying its entry name.
                        if (context.isInstall()) {
                            if (file.exists()) {
                                backupPerformer.backup(file);
                                IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
                                instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
                                instructions.add(instruction);
                            } else {
                                IInstruction instruction = FixFrameworkUtil.createInstruction("delete");
                                instruction.addArg("file", zipEntry.getName());
                                instructions.add(instruction); 
                            }
                        }
                        
                        // The parent may not exist yet when no directory entry has created it.
                        File dir = file.getParentFile();
                        if (!dir.exists()) {
                            if (!dir.mkdirs()) {
                                throw new RuntimeException("Failed to create directory " + dir.getAbsolutePath());
                            }
                        }
                        
                        FileOutputStream os = new FileOutputStream(file);
                        int len = 0;
                        byte buf[] = new byte[1024];
                        InputStream in = zipFile.getInputStream(zipEntry);
                        while ((len = in.read(buf, 0, buf.length)) != -1) {
                            os.write(buf, 0, len);
                        }
                        os.close();
                        in.close();
                        // Sets the timestamp from the zip entry, then the permissions per the
                        // flags above.
                        CommonFileUtil.lastModified(file, zipEntry.getTime());
                        CommonFileUtil.setFileExecutePermission(file, unixPreservePermission, unixFlatExecutePermission);

                    }
                }
                
                if (entries.hasMoreElements()) {
                    zipEntry = entries.nextElement();
                } else {
                    zipEntry = null;
                }
                tmpName = name;
            }

            zipFile.close();
            
            if (backupPerformer.getBackupZipFile().exists()) {
            	IInstruction instruction = FixFrameworkUtil.createInstruction(ACTION_NAME);
            	instruction.addArg("source", backupPerformer.getBackupZipFile().getAbsolutePath());
            }
  
            backupPerformer.close();

            response.setStatus(Status.OK_STATUS);
            
            // Instructions are attached only in install mode, after the backup zip has been
            // closed.
            if (context.isInstall()) {
                response.setUnInstallInstruction(instructions);

            }

        } catch (Exception ex) {
            response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage()+tmpName, ex));
        }
        
        return response;

    }

    /**
     * Canonical comparison with an appended separator: for dir "/opt/inst", "/opt/inst/a" and
     * "/opt/inst" pass while "/opt/inst2/a" fails.
     */
    private static boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(dirPath)) {
            return true;
        }
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        
    	String include = args.get("include");
		
		if (include == null)
		{
			include = "**/*";
		}
    	
        return "Extracting " 
        				+ include
        				+ " to "
        				+ context.getTargetInstallation().getBaseDirectory();
    }
    
    
}
