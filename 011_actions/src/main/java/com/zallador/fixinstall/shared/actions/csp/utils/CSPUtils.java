/*
 * Static helpers for installing a fix into a CSP installation and rolling it back. An outer fix
 * zip is searched for an inner zip matching this machine (getPlatform and getZipName) or an "ALL"
 * entry. That inner zip is copied into the backup store, then unpacked into installDir/CSP through
 * resolveZipEntry and extractZipEntryToDest. Backups are single copied files or a zip of the
 * install dir, restored by restoreCSPInstallDirFromBackupDir. The server is stopped either through
 * the csp script or through an HTTP shutdown URL whose port comes from system.spring.xml, and the
 * client by killing its process. Phases share state only on disk: a previous-phase backup
 * directory and an error marker file in it.
 */
package com.zallador.fixinstall.shared.actions.csp.utils;

import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class CSPUtils
{

    //  Name of the marker file written by createErrorFile.
    private static final String ERROR_FILENAME = "error_file.txt";

    private static final String LOCALHOST = "localhost";

    private static final String HTTP_LOCALHOST = "http://" + LOCALHOST + ":";

    private static final String SHUTDOWN = "/shutdown/";
    
    private static final String CFG_FOLDER = CSPConstants.PLAIN_CSP + File.separator + "server" + File.separator + "cfg";
    /**
     * Relative to the install dir with no leading separator, so new File(installDir,
     * SYSTEM_SPRING_XML) resolves to installDir/CSP/server/cfg/IOC/system.spring.xml.
     */
    private static final String SYSTEM_SPRING_XML = CFG_FOLDER + File.separator + "IOC" + File.separator + "system.spring.xml"; 

    /**
     * Matched case-insensitively in findCSPPort; the port value itself is read from the line after
     * the one holding this text.
     */
    private static final String SYSTEM_JMX_PORT_TEXT = "system.jmx.port\" class=\"java.lang.Integer\"";


    /**
     * Copies one file to another.
     * @param src - The source file.
     * @param dst - The file that will contain the contents of the source file.
     */
    public static void copySrcToDst(File src, File dst) throws IOException {
	int len = 0;
	FileInputStream fis = null;
	BufferedOutputStream out = null;
	FileOutputStream fos = null;
	
	try {
	
	    fis = new FileInputStream(src);
	    fos = new FileOutputStream(dst);
	    
		out = new BufferedOutputStream(fos, CSPConstants.BUFFER_SIZE);
		
		byte [] data = new byte[CSPConstants.BUFFER_SIZE];
		
		// A read may return fewer bytes than the buffer holds, so only len bytes are written each
		// time, until read returns -1.
		while((len = fis.read(data)) > -1)
		{
			out.write(data, 0, len);
		}


		// The destination exists at this point because its stream was opened above, so it can take
		// the source's modification time.
		dst.setLastModified(src.lastModified());

		// Each stream is set to null after a normal close, so the finally block only closes what
		// an exception left open.
		fis.close();
		fis = null;
		out.flush();
		out.close();
		out = null;
		fos.flush();
		fos.close();
		fos = null;
	} finally {
	
			if(fis != null) {
	
			    fis.close();
			    fis = null;
			}
	
			if(out != null) {
			    out.flush();
			    out.close();
			    out = null;
			}
	
			if(fos != null) {
			    fos.flush();
			    fos.close();
			    fos = null;
			}
			
		}
	}
    
    /**
     * Resolves a zip entry name against the given directory and makes sure the
     * result lies within that directory.
     */
    private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File destFile = new File(baseDir, entryName);
        // Canonical paths resolve ".." segments and links before the comparison.
        String basePath = baseDir.getCanonicalPath();
        String destPath = destFile.getCanonicalPath();
        // The trailing separator keeps a sibling such as /opt/app2 from passing as inside
        // /opt/app; an entry "../x" under /opt/app resolves to /opt/x and is rejected.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return destFile;
    }

    private static void extractZipEntryToDest(ZipEntry entry, ZipFile zipFile,
        File destFile) throws Exception {
        int currentByte;

        // establish buffer for writing file
        byte data[] = new byte[CSPConstants.BUFFER_SIZE];
        // write the current file to disk

        FileOutputStream fos;
        BufferedOutputStream dest = null;
        BufferedInputStream src = null;
        // Directory entries only create the directory and get no timestamp. File entries need the
        // parent of destFile to exist already, which both callers ensure with mkdirs.
        if (entry.isDirectory()) {
            destFile.mkdirs();
        } else {
            src = new BufferedInputStream(zipFile.getInputStream(entry),
                    CSPConstants.BUFFER_SIZE);

            // read output of zip file
            // write output of uncompressed file
            fos = new FileOutputStream(destFile);
            dest = new BufferedOutputStream(fos, CSPConstants.BUFFER_SIZE);
        
        try {

            while ((currentByte = src.read(data, 0, CSPConstants.BUFFER_SIZE)) != -1)
                dest.write(data, 0, currentByte);

            // The extracted file takes the time stored in the zip entry.
            destFile.setLastModified(entry.getTime());

            dest.flush();
            dest.close();
            dest = null;
            src.close();
            src = null;

            } finally {

            if (dest != null) {
                dest.flush();
                dest.close();
                dest = null;
            }
    
            if (src != null) {
                src.close();
                src = null;
            }
        }
        }
    }
    
    /**
     * Returns the name of the entry in the given zip that matches the current platform.
     */
    public static String getZipFilenameForSpecificPlatform(File sourceZip) throws Exception {
    	ZipEntry               zipEntry;
        String  zipName           = null;   
        ZipInputStream zis        = null;
        List<String> list         = null;
        Platform platform         = null;


        try {        	
        	// ZipInputStream reads the entries one after another, and getNextEntry moves past each
        	// entry's data, so only the names are collected.
        	zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZip)));
			zipEntry = zis.getNextEntry();
			
			// An archive with no entries is an error rather than a null result.
			if (zipEntry == null)
			{
			    throw new Exception(Messages.CSP_CSPUtils_ZipEntryMissing);
			}
			
			list = new ArrayList<String>();
			
			while (zipEntry != null)
			{   
			   list.add(zipEntry.getName());
			   zipEntry = zis.getNextEntry();
			}
			
			platform = getPlatform();
			// The result is null when the platform is unknown or no entry name carries the marker
			// for it.
			zipName = getZipName(list,platform);					           

        }
        
				  
        finally
        {
            // A failure while closing is ignored, so it cannot replace the result or an exception
            // thrown earlier.
            try
            {
                if (zis != null)
                {
                    zis.close();
                    zis = null;
                }
            }
            catch (IOException e)
            {
            }
        }
        
        return zipName;
    }
    
    /**
     * Returns the name of the first entry containing "ALL", or the last entry's name if none does.
     */
    public static String getZipFilenameForAnyPlatform(File sourceZip) throws Exception {
    	ZipEntry               zipEntry;
        String  zipName           = null;   
        ZipInputStream zis        = null;
        boolean found             = false;

        try {        	
        	zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZip)));
			zipEntry = zis.getNextEntry();
			
			if (zipEntry == null)
			{
			   throw new Exception(Messages.CSP_CSPUtils_ZipEntryMissing);
			}
			// Example: entries A_W32.zip, B_ALL.zip, C_UNIX.zip give B_ALL.zip, and the scan stops
			// there; without an "ALL" entry the same list would give C_UNIX.zip.
			while (!found && zipEntry != null)
			{
			   if ((zipName = zipEntry.getName()).contains("ALL"))
			   { 
			      found  = true;
			   }
			   zipEntry = zis.getNextEntry();
			}

        }
            
				  
        finally
        {
            try
            {
                if (zis != null)
                {
                    zis.close();
                    zis = null;
                }
            }
            catch (IOException e)
            {
            }
        }
        
        return zipName;
    }    
    
    /**
     * Returns the first name in list order that contains "W32" on WIN32 or WIN64, or "UNIX" on
     * every other platform value. A null platform or no match gives null. Example: [fix_UNIX.zip,
     * fix_W32.zip] on WIN64 gives fix_W32.zip.
     */
    public static String getZipName(List<String>list, Platform platform) {
    	String zipName = null;
    	
    	for (String name : list) {
    		if ((platform == Platform.WIN32 || platform == Platform.WIN64) && name.contains("W32")) {
    		   zipName = name;
    		   break;
    		}
    		else if ((platform == Platform.SOLAMD64 || platform == Platform.SOL64 || platform == Platform.SOL32 ||
    				 platform == Platform.LNX32 || platform == Platform.LNX64 || platform == Platform.AIX64 || platform == Platform.AIX32 ||
    				 platform == Platform.HP64 || platform == Platform.HP32 || platform == Platform.HPIT64)
    				  && name.contains("UNIX")) {
     		   zipName = name;
     		   break;
    		}
    	}
    	return zipName;
    }

    /**
     * get platform for the machine
     */
    public static Platform getPlatform()
    {
        Platform platform = null;
        String bits = null;
        
        // The checks run in this order and the first true one decides; if none is true the result
        // is null, which getZipName turns into a null zip name.
        if (DistManUtils.isWindows()) {
        	platform = Platform.WIN32;
        }
        else if (DistManUtils.isWindows64()) {
        	platform = Platform.WIN64;
        }
        else if (DistManUtils.isSolaris())
        {
            // Only an exact "32" selects the 32-bit value; any other string, or null, falls back
            // to 64-bit, the same rule used for HP-UX and AIX below.
            bits = DistManUtils.platformBits();
            if (bits != null) {
            	if (bits.equals(CSPConstants.NUM_32)) {
            		platform = Platform.SOL32;
            	}
            	else {
            		platform = Platform.SOL64;
            	}
            }
            else {
            	platform = Platform.SOL64;
            }

        }
        else if (DistManUtils.isSolarisAMD64()){
        	platform = Platform.SOLAMD64;
        }
        else if (DistManUtils.isHPUX())
        {
            bits = DistManUtils.platformBits();
            if (bits != null) {
            	if (bits.equals(CSPConstants.NUM_32)) {
            		platform = Platform.HP32;
            	}
            	else {
            		platform = Platform.HP64;
            	}
            }
            else {
            	platform = Platform.HP64;
            }
        }
        else if (DistManUtils.isHPUXIT()) {
        	platform = Platform.HPIT64;
        }
        else if (DistManUtils.isAIX()) {
        	bits = DistManUtils.platformBits();
            if (bits != null) {
            	if (bits.equals(CSPConstants.NUM_32)) {
            		platform = Platform.AIX32;
            	}
            	else {
            		platform = Platform.AIX64;
            	}
            }
            else {
            	platform = Platform.AIX64;
            }
        }
        else if (DistManUtils.isLinux())
        {
        	// Both Linux values come from the two checks alone, without platformBits.
        	platform = Platform.LNX32;
        }
        else if (DistManUtils.isLinuxAMD64()) {
        	platform = Platform.LNX64;
        }
 
        return (platform);
    }
    
    /**
     * Copies the first file in srcDir's listing that matches backMeUp into backupDir under the
     * same name, and returns whether one was found. cspconfigurator matches any name containing
     * it, e.g. cspconfigurator.bat; retrieval.xml must match exactly; any other backMeUp never
     * matches and gives false. An unlistable srcDir (null from listFiles) also gives false.
     */
    public static boolean copyPassedinFilenameToBackupDir(String backMeUp, File backupDir, File srcDir) throws IOException {
       boolean retValue = false;
       
        File files[] = srcDir.listFiles();
        
        String filename = CSPConstants.EMPTY_STRING;
        
        
        
        boolean done = false;
        int i = 0;        

        while (!done && files != null && i < files.length) {
            filename = files[i++].getName();
            if (backMeUp.equals(CSPConstants.CSPCONFIGURATOR) && filename.contains(backMeUp) ||
            	(backMeUp.equals(CSPConstants.RETRIEVAL_XML) && filename.equals(backMeUp))) {
            	done = true;
            	// Undoes the i++ from the name read so files[i] is the matched file: a match at
            	// index 2 leaves i at 3, and this sets it back to 2.
            	i--;
            }
        }
        
        if (done == true) {            
       	  copySrcToDst(files[i], new File(backupDir, filename));
          retValue = true;
        }        
        return retValue;
   }
    
    public static boolean copyCSPInstallDirAsAZipfileToBackupDir(File backupDir, File installDir) throws Exception {
       CreateZipFile czf = new CreateZipFile();      
       // The zipped path is installDir plus CSPConstants.CSP, e.g. /opt/inst/CSP, and the boolean
       // is passed back unchanged from createZipFile.
       return czf.createZipFile(backupDir,installDir.getAbsolutePath() + CSPConstants.CSP);	
    }
    
    /**
     * Recursively deletes the given file or directory.
     * @return null on success, otherwise the absolute path of the first file that could not be deleted
     */
    public static String deleteCSPInstallDir(File dir) {
	String failedDeleteName = null;	
	
    if (dir.exists()) {    
			
		if (dir.isDirectory()) {
			
		    // Children are deleted depth first, and the first failure ends the whole call with the
		    // failing file's absolute path.
		    String[] children = dir.list();
		    
		    for (int i = 0; i < children.length; i++) {

		      failedDeleteName = deleteCSPInstallDir(new File(dir, children[i]));
			  
		      if (failedDeleteName != null) {
			      return failedDeleteName;
	 	      }
		    }
		    if (dir.exists()) {
			// A directory the loop has emptied is deleted here, and its path is returned if that
			// delete fails.
			if (dir.list().length <= 0) {
			    if (dir.delete()) {
			    	return null;
			    }
			    else {
			    	 return dir.getAbsolutePath();
			    }
			}
			else {
			    // Entries that appeared during the first pass get a second pass. If the directory
			    // still has entries after it, null is returned and the directory is left in place.
			    children = dir.list();
			    for (int i = 0; i < children.length; i++) {
			    	failedDeleteName = deleteCSPInstallDir(new File(dir, 
									    children[i]));
				  if (failedDeleteName != null) {
					  return failedDeleteName;
			 	  }
	
			    }
			    if (dir.exists()) {
			    	if (dir.list().length <= 0) {
			    		if (dir.delete()) {
			   			    return null;
			  			}
			    		else {
			    			return dir.getAbsolutePath();
			    		}
			    	}
			    	else {
			    		return null;
			    	}
			    }
			    else {
	   				return null;
			    }
			}
	        
		    }
		    else {
		    	return null;
		    }
		    
		
	      } 
		else {        
		   // For a plain file the result is null once it is deleted or already gone, and its path
		   // if delete fails.
		   if (dir.exists()) {
	           if (dir.delete()) {
	        	   return null;
	           }
	           else {
	        	   return dir.getAbsolutePath();
	           }
		   }
		   else {
		     return null;
		   }
	  	  
	    }
	}
	else {
		return null;
	}
    }
    
    /**
     * Extracts the named fix zip from the source zip into the backup store and unpacks its
     * contents (except comment files) into the CSP installation directory.
     */
    public static void unZipFixIntoInstallDir(File backupStore, File sourceZip, String zipFileName, File installDir) throws Exception {
	    
        ZipFile sourceZipFile = null;
        ZipFile fixzipFile = null;


        try
        {
            sourceZipFile = new ZipFile(sourceZip, ZipFile.OPEN_READ);
            
            Enumeration sourceEntries = sourceZipFile.entries();
            
            boolean matched  = false;
            
           
            // Only the first entry whose full name equals zipFileName is used; if none matches,
            // nothing is extracted and no error is raised.
            while (!matched && sourceEntries.hasMoreElements()) {
               ZipEntry entry = (ZipEntry) sourceEntries.nextElement();
               if (zipFileName.equals(entry.getName())) {
            	   matched = true;
            	   File backupStoreSlashCSP = new File(backupStore,CSPConstants.PLAIN_CSP);
			       backupStoreSlashCSP.mkdirs();
			       // The substring drops everything up to the last slash, as in "a/b/fix.zip" giving
			       // "fix.zip", so the file lands directly under backupStore/CSP. A name without a slash
			       // keeps the whole name, because lastIndexOf returns -1.
			       File currentEntrysZipfile = new File(backupStoreSlashCSP, 
					                                     zipFileName.substring(zipFileName.lastIndexOf(CSPConstants.SLASH) + 1));
			       extractZipEntryToDest(entry, sourceZipFile, currentEntrysZipfile);
			    

				   // This string ends with a separator, e.g. /opt/inst/CSP/, and is the base that
				   // each inner entry is resolved against.
				   String cspInstallDir = installDir.getAbsolutePath() + 
									       CSPConstants.CSP + File.separator;					   
				   File installDirSlashCSP    = new File(installDir, CSPConstants.PLAIN_CSP);
				   installDirSlashCSP.mkdirs();
				   // OPEN_DELETE marks the extracted inner zip for deletion, so the copy under
				   // backupStore/CSP is gone by the time this ZipFile is closed.
				   fixzipFile = new ZipFile(currentEntrysZipfile, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE);
				   Enumeration fixzipFileEntries =  fixzipFile.entries();
				   String fixzipEntryName;
				   ZipEntry fixzipEntry = null;
				   
				   while (fixzipFileEntries.hasMoreElements()) {
				      fixzipEntry = (ZipEntry) fixzipFileEntries.nextElement();
				      fixzipEntryName = fixzipEntry.getName();					      
				      // Entries whose names contain the comment-block marker anywhere are skipped.
				      if (!fixzipEntryName.contains(CSPConstants.EXCLUDE_COMMENT_FILE)) {
					     // Each target is checked to lie inside installDir/CSP before its parent
					     // directories are made; a name that resolves outside it aborts the
					     // install with an IOException.
					     File fixzipDest = resolveZipEntry(new File(cspInstallDir), fixzipEntryName);
					     fixzipDest.getParentFile().mkdirs();
					     extractZipEntryToDest(fixzipEntry, fixzipFile, fixzipDest);
				      }
				   }
					   
				   fixzipFile.close();
				   fixzipFile = null;			   
            	  
               }
            }
        
            sourceZipFile.close();
            sourceZipFile = null;

        }
      
        finally
        {
            if (sourceZipFile != null)
            {
                sourceZipFile.close();
                sourceZipFile = null;
            }
            
            if (fixzipFile != null)
            {
                fixzipFile.close();
                fixzipFile = null;
            }
        }
    }

    /**
     * Copies the cspconfigurator<suffix> and retrieval.xml files saved in the previous phase's
     * backup store back into the install directory, then deletes them from the backup store.
     * @param backupStorePathCurrentPhase
     * @param installDir
     * @throws IOException
     */
    public static void movePhase4_1FilesIntoInstallDir(String backupStorePathCurrentPhase, File installDir) throws IOException {	
	    
	    // The previous phase's store is the current path with its last character replaced by "1",
	    // e.g. /backup/P3 gives /backup/P1.
	    int len = backupStorePathCurrentPhase.length();
	    String backupStorePathPreviousPhase = backupStorePathCurrentPhase.substring(0, len - 1) +
	                                              "1";
	    // getSuffix makes this cspconfigurator.bat on Windows and cspconfigurator.sh elsewhere.
	    File cspconfiguratorFileSrc = new File(backupStorePathPreviousPhase + File.separator + CSPConstants.CSPCONFIGURATOR +
                getSuffix());
	   
	    File retrievalFileSrc = new File(backupStorePathPreviousPhase + File.separator + CSPConstants.RETRIEVAL_XML);
	    
	    String absolutePath = installDir.getAbsolutePath();
	    
	    // CSP_SERVER_PATH starts with a separator, so this joins two separators in a row, e.g.
	    // /opt/inst//CSP/server/cspconfigurator.sh, which java.io.File collapses to one.
	    File cspconfiguratorFile = new File(absolutePath + File.separator + CSPConstants.CSP_SERVER_PATH + File.separator +
	    		CSPConstants.CSPCONFIGURATOR + getSuffix());
	   
	    File retrievalFile = new File(absolutePath + File.separator + CSPConstants.CSP_SERVER_SETUP_CUSTOMER_BASE_PATH + File.separator +
	    		CSPConstants.RETRIEVAL_XML);
	    	    
	    copySrcToDst(cspconfiguratorFileSrc,cspconfiguratorFile);
	    copySrcToDst(retrievalFileSrc,retrievalFile);
	    
	    // The sources are deleted only after both copies finish; a failed copy throws first and
	    // leaves them in place.
	    retrievalFileSrc.delete();
	    cspconfiguratorFileSrc.delete(); 
    }
    
    /**
     * Restores the files of the CSP installation directory from the backed up zip file.
     * The zip file is deleted when it is closed.
     * @param backedUpZipFile
     * @param installDir
     * @throws Exception
     */
    public static void restoreCSPInstallDirFromBackupDir(File backedUpZipFile, File installDir) throws Exception {	
	    
	  	
	  ZipFile backedUpInstallZipFile        = null;	    
	  Enumeration backedUpInstallFileEntries =  null;
	  	  
	  ZipEntry backedUpInstallFileZipEntry   = null;
      File     installLocation              =  null;          
 
	  // The zip is opened before the try, so a failure here propagates with nothing to close.
	  // OPEN_DELETE removes the backup zip by the time it is closed.
	  backedUpInstallZipFile = new ZipFile(backedUpZipFile, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE);
	  
	  try {
	  
	  backedUpInstallFileEntries = backedUpInstallZipFile.entries();
	 
	  while (backedUpInstallFileEntries.hasMoreElements()) {
	     backedUpInstallFileZipEntry = (ZipEntry) backedUpInstallFileEntries.nextElement();	     
		 // Each entry is resolved under installDir and rejected if it would land outside it.
		 installLocation = resolveZipEntry(installDir, backedUpInstallFileZipEntry.getName());
		 String zipPath = installLocation.getAbsolutePath();
		 // Cutting at the last separator gives the parent directory, e.g.
		 // /opt/inst/CSP/server/a.txt gives /opt/inst/CSP/server.
		 zipPath=zipPath.substring(0, zipPath.lastIndexOf(File.separator));
		 File zipPathDir = new File(zipPath);		
		 if (!zipPathDir.exists()) {
		   zipPathDir.mkdirs();	      
		 }
		 // Existing files are overwritten with the zipped content, and files in the install dir
		 // that are not in the zip are left alone.
		 extractZipEntryToDest(backedUpInstallFileZipEntry, backedUpInstallZipFile,installLocation);
	  }
	  
		} finally {
		  backedUpInstallZipFile.close();
		  backedUpInstallZipFile = null;
		}
	  }
	
	/**
     * Kills the running CSP client process (i2zCompHost.exe), if it is found in the task list.
     */
    public static void shutdownCSPClient() throws Exception {
	
	  BufferedReader input;

       // list the running processes
       Process taskListProc = Runtime.getRuntime().exec(
            CSPConstants.TASKLIST_COMMAND);
       String line;

       input = new BufferedReader(new InputStreamReader(taskListProc
            .getInputStream()));
       boolean done = false;
       while (!done && (line = input.readLine()) != null) {
    	   if (!line.trim().equals(""))
    	   {
	          // Drops the leading quote, so in a row like "i2zCompHost.exe","1234",... the text up
	          // to the next quote is the image name, which is then compared exactly, case
	          // included.
	          line = line.substring(1);
	          if (line.substring(0,line.indexOf(CSPConstants.QUOTE)).equals(CSPConstants.CLIENT_EXT)) {
		         // execute the taskkill command on the client process
		         Process taskKillProc = Runtime.getRuntime().exec(
			     CSPConstants.TASKKILL_COMMAND + CSPConstants.CLIENT_EXT);
		         int exitVal = taskKillProc.waitFor();
		         if (exitVal == 0) {
		       	  
		            BufferedReader taskKillProcInput = new BufferedReader(new InputStreamReader(taskKillProc.getInputStream()));
	 	        
		            // The output of taskkill is read to the end before its stream is closed.
		            while ((line = taskKillProcInput.readLine()) != null) {
		        	
		            }
		         
		            // close the input stream
		            taskKillProcInput.close();
		            done = true;
		         }
		         else {
		        	 throw new Exception(Messages.CSP_CSPShutdownAction_ShutdownClientError);
		         }
		       
	          }
           }
	    }

        // close the streams
        input.close();
      
       }
    
	/**
	 * Runs the CSP server script with the given command and arguments.
	 * @return the script output, or output ending in " failed" if an exception or invalid result was reported
	 */
	private static String cspCommand(String installDir, String command,
			String... args) {

		StringBuffer sb = null;
		File csp = new File(installDir, "CSP");
		File server = new File(csp, "server");
		// The script is csp.bat when the path separator is ';' (Windows) and csp.sh otherwise; it
		// is run with CSP/server as its working directory.
		File bat = new File(server, "csp"
				+ (File.pathSeparatorChar == CSPConstants.SEMI_CHAR ? ".bat"
						: ".sh"));
		try {

			// command and args into list and launch

			List<String> commands = new ArrayList<String>();
			commands.add(bat.getAbsolutePath());
			commands.add(command);
			for (String arg : args) {
				commands.add(arg);
			}
			ProcessBuilder pb = new ProcessBuilder(commands);
			pb.directory(server);
			// stderr is merged into stdout, so the stdout loop sees the output of both streams.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			sb = new StringBuffer();
			String s = null;

			BufferedReader stdInput = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(
					new InputStreamReader(p.getErrorStream()));

			// read the output from the command
			while ((s = stdInput.readLine()) != null) {
				// The first line containing "Exception" or "INVALID" ends the read: the process is
				// destroyed and " failed" is appended to what was collected so far.
				if (s.contains("Exception") || s.contains("INVALID")) {
					sb.append(" failed");
					p.destroy();
					return sb.toString();
				}
				// Output lines are joined without any separator.
				sb.append(s);
			}

			// read any errors from the attempted command
			while ((s = stdError.readLine()) != null) {
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception while executing command "
					+ bat.getAbsolutePath() + " " + command);
			// sb is still null if the exception came before the process started, and the result is
			// then just " failed".
			sb = new StringBuffer(sb == null ? "" : sb.toString());
			sb.append(" failed");

		}

		// After an exception, the output ends in " failed".
		return sb.toString();
	}

    
    public static boolean shutdownCSPServerTanuki(String installDir) {
    	
    	boolean success = false;
    	
    	// Runs the script's forceshutdown command with the argument "10". Success means the
    	// lower-cased output has no "failed" in it, whether that is the marker added by cspCommand
    	// or the word in the script's own output.
    	String result = cspCommand(installDir,"forceshutdown", "10");
    	
		success = !result.toLowerCase(Locale.ENGLISH).contains("failed");
    	
    	return success;
    }
    
    /**
     * Reads the JMX port from system.spring.xml; the HTTP port is the JMX port minus 3.
     * @return the HTTP port, or -1 if it could not be determined
     */
    public static int findCSPPort(String installDir) throws IOException {
		
		InputStream in;
		int httpPort = -1;
		File sysSpringFile = new File(installDir, SYSTEM_SPRING_XML);

		BufferedReader br = null;
		
		try {
			in =  new FileInputStream(sysSpringFile);
			InputStreamReader isr = new InputStreamReader(in, "UTF-8");
			br = new BufferedReader(isr);

			String strLine;
			while ((strLine = br.readLine()) != null) {
				// Both sides are lower-cased, so the marker matches regardless of case.
				if (strLine.toLowerCase(Locale.ENGLISH).indexOf(SYSTEM_JMX_PORT_TEXT.toLowerCase(Locale.ENGLISH)) != -1) {
					// The value comes from the line after the marker; a marker on the last line
					// leaves the result at -1.
					strLine = br.readLine();
					if (strLine == null) {
						break;
					}
					// The first replacement strips everything up to the last = that is followed by
					// optional spaces and a quote, and the next one strips from the following
					// quote on. For example, <constructor-arg value="8003"/> becomes 8003, which
					// gives an HTTP port of 8000. Non-numeric text throws NumberFormatException.
					strLine = strLine.replaceAll(".*= *\"", "");
					strLine = strLine.replaceAll("\".*", "");
					httpPort = new Integer(strLine.substring(0, strLine.length())).intValue() - 3;
					break;
				}
			}
			
		} catch (IOException ioe) {
			// An IOException whose message names system.spring.xml, such as failing to open the
			// file, leaves -1; any other IOException is rethrown.
			if (!ioe.getMessage().contains("system.spring.xml")){
				throw ioe;
			}
		} finally {
		    if (br != null) {
		    	br.close();
		    }
		}
		return httpPort;
    }
    
    public static boolean shutdownCSPServer(int port) throws Exception {

		boolean cspIsRunning = true;
	    URLConnection shutdownConnection = null;
		URL shutdownURL = new URL(HTTP_LOCALHOST + port + SHUTDOWN); 
		
	    // check if a CSP server is running     
	    try {
	    	// A plain TCP connect to localhost:port tests for a listener. Any failure counts as
	    	// not running, and then no shutdown request is sent.
	    	Socket s = new Socket();
	    	s.setSoTimeout(1000);
	    	s.connect(new InetSocketAddress(LOCALHOST, port));
	    	s.close();
	    }	    
	    catch (Exception e)
	    {
	    	cspIsRunning = false;
	    }
		
		 if (cspIsRunning) {
			 try {			 
				// Reading the whole response of the shutdown URL counts as the server having
				// stopped.
				shutdownConnection = shutdownURL.openConnection();				
		        BufferedReader in = new BufferedReader(new InputStreamReader(shutdownConnection.getInputStream()));
		        while (in.readLine() != null) {	        	
		        }
	 	         in.close();
		         cspIsRunning = false;
			 } catch (IOException ioe) {
				// A ConnectException whose message contains the configured text also means the
				// server is already stopped; any other IOException propagates.
				if (!((ioe instanceof ConnectException) && (ioe.getMessage() != null) && 
					  (ioe.getMessage().contains(Messages.CSP_CSPShutdownAction_URL_Connect_ExceptionMsgContents))))
				{
				   throw ioe;
				}
				else
				{
					cspIsRunning = false;
				}
			 }
		 }
		 
		return cspIsRunning;
    }
    
    /**
     * Will select the appropriate file suffix (i.e. .bat or .sh) depending on
     * what OS this is running on
     * 
     * @return the file suffix
     */
    public static String getSuffix() 
    {
        return File.pathSeparatorChar == CSPConstants.SEMI_CHAR ? ".bat" : ".sh";
    }
    
    /**
     * Creates the error marker file in the given backup directory.
     * 
     * @param backupDir
     *            - BackupStorePath
     * @return
     *            - boolean true if the error file has successfully been created
     * @throws IOException 
     */
    public static boolean createErrorFile(File backupDir) throws IOException {

    	boolean retVal = false;
		BufferedOutputStream out = null;
		FileOutputStream fos = null;
		
		try {
			// A missing backupDir writes nothing and gives false. Otherwise the marker file holds
			// the single byte 'a', replacing any earlier file.
			if (backupDir.exists()) {
				File errorFile = new File(backupDir, ERROR_FILENAME);
			    fos = new FileOutputStream(errorFile);
				out = new BufferedOutputStream(fos, CSPConstants.BUFFER_SIZE);
				
				byte [] data = new byte[CSPConstants.BUFFER_SIZE];
				
				data[0] = 'a';
						
				out.write(data, 0, 1);

				out.flush();
				out.close();
				out = null;
				fos.flush();
				fos.close();
				fos = null;
				retVal = true;
			}
			
		} finally {
			if(out != null) {
				out.flush();
				out.close();
				out = null;
		    }
			
			if(fos != null) {
				fos.flush();
				fos.close();
				fos = null;
		    }
		}
		
		return retVal;
    }   

    /**
     * Checks whether the previous phase's backup store contains the error file
     * (see createErrorFile) and deletes it if so.
     * 
     * @param backupDir
     *         (absolute path of BackupStorePath)
     * @return
     *         boolean whether file was found.
     *
     */
    public static boolean doesErrorFileExist(File backupDir) {
        boolean retVal = false;
        
        String backupStorePathCurrentPhase = backupDir.getAbsolutePath();
        
        int len = backupStorePathCurrentPhase.length();
        
        // Uses the same previous-phase rule as movePhase4_1FilesIntoInstallDir: the path's last
        // character is replaced by "1".
        String backupStorePathPreviousPhase = backupStorePathCurrentPhase.substring(0, len - 1) + 
        										"1";
        File errorFile = new File(backupStorePathPreviousPhase + File.separator + ERROR_FILENAME);

        
        // The assignment records existence before the marker is deleted, so true is returned even
        // if the delete fails.
        if (retVal = errorFile.exists()) {
        	errorFile.delete();            
        }
        
        return retVal;
    }
    
    }
