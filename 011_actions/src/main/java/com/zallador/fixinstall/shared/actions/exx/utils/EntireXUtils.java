/*
 * Runs EntireX broker maintenance for an installer action. It builds command lines for the etbsrv
 * tool, a sagexx or sag…etbsrv script, or Windows NET, and runs them through startProcess, which
 * logs the process output and returns the exit code, or -1 when the process cannot be started. The
 * start, stop and status helpers combine these commands, and pingEtbAdmBroker repeats a broker
 * status command until it succeeds or its wait runs out. A second group matches zip entries
 * against include and exclude patterns, probes the matching target files with an exclusive lock,
 * and waits or asks the user until none are locked. Logging goes through the action context and is
 * skipped when that context is null.
 */
package com.zallador.fixinstall.shared.actions.exx.utils;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.core.utils.FileSelectorUtil;
import com.zallador.fixinstall.framework.AbstractFixDialog;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class EntireXUtils {

	/**
	 * Reads key=value lines by hand rather than with Properties.load. Each non-blank trimmed line
	 * is split on '=': the first piece becomes the key and the second the value. Any exception is
	 * printed and ends reading, and the properties gathered up to that point are still returned.
	 */
	public static Properties loadEntireXConfig(String configFileString) {
		Properties props = new Properties();
        InputStream fis = null;
        BufferedReader br = null;
        try {
        	  fis = new FileInputStream(configFileString);
        	  br = new BufferedReader(new InputStreamReader(fis));
        	  String line;
        	  while((line = br.readLine()) != null) {
        	    line = line.trim();
        	    if(line.length() > 0) {
        	    	String[] vals = line.split("=");
        	    	props.put(vals[0], vals[1]);
        	    }
        	  }
        } catch(Exception e) { 
        	e.printStackTrace();
        } finally {
    		try {
    			if(br!=null) {
    				br.close();
    			}
    			if(fis != null) {
    				fis.close();
    			}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		return props;
	}

	/**
	 * Same as the four-argument form with no sudo password, so nothing is written to the process's
	 * standard input.
	 */
	public static int startProcess(String baseDir, List<String> parameters, IFixActionContext context) {
		return startProcess(baseDir, parameters, null, context);
	}
	public static int startProcess(String baseDir, List<String> parameters, String sudoPassword, IFixActionContext context) {
        
		// The password itself is never logged; only "****" shows that one was supplied.
		logInfo(context, "Parameters passed to script: " +parameters +(sudoPassword!=null?"; sudoPazz=****" : "---") );
		
        Process process;
		try {
			ProcessBuilder pb = new ProcessBuilder(parameters);

			pb.directory(new File(baseDir));
			process = pb.start();

			// The output consumer is created before any input is written, and the context's logger
			// is passed only when there is a context.
			ProcessOutputConsumer consumer= new ProcessOutputConsumer(process, true, (context!=null?context.getLogger():null));
			
			if(sudoPassword != null) {
				Writer pw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), "UTF8"));
			  try {
			    // The line ending submits the password to a reader such as "sudo -S". Closing the
			    // stream afterwards gives the process end of input, so it cannot wait for more.
			    pw.append(sudoPassword).append("\r\n"); // hit enter!
			  } finally {
			    // close the stream
			    pw.flush();   // flush all bytes to it
			    pw.close();
			  }
			}

			
			// Waits for the process with a limit of 300000 (5 * 60 * 1000).
			consumer.waitFor(5 * 60 * 1000);

			
			logInfo(context, "The execution of script produced following output: " + consumer.getOutputData());
			logInfo(context, "The execution of script produced follwing error output: " + consumer.getErrorData());
			logInfo(context, "The execution of script returned the exitcode: " + consumer.getExitCode());
				
			return consumer.getExitCode();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// ProcessBuilder rejects a null element in the command list at start(), which lands
			// here. That call then returns -1 like an I/O failure.
			logWarn(context, "The script could not be started, a parameter is missing: " + parameters);
		}
		return -1;	
		
	}
	

	static void logDebug(IFixActionContext context, String msg) {
		if (context == null) return;
		IFixLogger logger = context.getLogger();
		logger.debug(msg);
	}

	static void logInfo(IFixActionContext context, String msg) {
		if (context == null) return;
		IFixLogger logger = context.getLogger();
		logger.console(msg);
	}
	static void logWarn(IFixActionContext context, String msg) {
		if (context == null) return;
		IFixLogger logger = context.getLogger();
		logger.warn(msg);
	}

	/**
	 * On Windows the expected user may be "DOMAIN/user", compared against USERDOMAIN and
	 * user.name, or a bare "user" compared with user.name alone. More than one slash gives false.
	 * On other systems the whole string must equal user.name.
	 */
	static boolean checkInstallUser(String installUser) {
		if(SharedUtils.isWindows()) {
			String username  = System.getProperty("user.name");
			String userdomain = System.getenv("USERDOMAIN");
			String[] install_domain_userinstallUser = installUser.split("/");
			if(install_domain_userinstallUser.length == 2) {
				return (install_domain_userinstallUser[0].equals(userdomain) 
						&& install_domain_userinstallUser[1].equals(username));
			} else if(install_domain_userinstallUser.length == 1) {
				return (install_domain_userinstallUser[0].equals(username));
			}
			return false;
		} else {
			String username  = System.getProperty("user.name");
			return (username.equals(installUser));
		}
	}

	
	/**
	 * Runs "etbsrv broker stop-all" in the bin folder. entireXDirString must end with a separator,
	 * because "bin" is appended directly. context must not be null here, since its fix version is
	 * read. With checkExitCode false the result is always true.
	 */
	public static boolean stopAllBrokers(String entireXDirString, boolean checkExitCode, IFixActionContext context) {

		List<String> parameters = new ArrayList<String>();
 
		String etbsrv = getEtbSrv(entireXDirString+"bin", context); 
		parameters.add(etbsrv);

		parameters.add("broker");
		parameters.add("stop-all");
		
		// The extra argument is added only when the fix version's major number is above 9. For
		// example, "10.5" adds it and "9.12" does not.
		if(supportRestartCommand(context.getFixVersion())) {
			parameters.add("restart=yes");
		}
		
		int rc = startProcess(entireXDirString+"bin", parameters, context);
		
		
		logInfo(context, "stopAllBrokers : RC="+rc);

		if(checkExitCode) {
			return (rc==0);
		} else {
			return true;
		}
		
	}
	
	/**
	 * On Windows this stops the service named by broker.service.name in config/entirex.config.
	 * Elsewhere it runs the first script in bin that matches sagexx followed by digits, or else
	 * sag, digits and etbsrv, with the argument "stop".
	 */
	public static boolean stopEtbAdmBrokers(String entireXDirString, boolean checkExitCode, IFixActionContext context) {

		List<String> parameters = new ArrayList<String>();
 
		if(SharedUtils.isWindows()) {
			String brokerServiceName = EntireXUtils.getWindowsServiceName(entireXDirString+"config", context);
			parameters.add("NET");
			parameters.add("STOP"); 
			parameters.add(brokerServiceName);
		} else {
			File sagexx = searchFile(entireXDirString+"bin", "sagexx(\\d)*", context);
			if(sagexx!=null && sagexx.exists()) {
				parameters.add(sagexx.getAbsolutePath());
			} else {
				File sagetbsrv = searchFile(entireXDirString+"bin", "sag(\\d)*etbsrv", context);
				parameters.add(sagetbsrv.getAbsolutePath());
			}
			parameters.add("stop");			
		}

		int rc = startProcess(entireXDirString+"bin", parameters, context);
		
		
		logInfo(context, "stopEtbAdmBrokers : RC="+rc);

		if(checkExitCode) {
			return (rc==0);
		} else {
			return true;
		}
	}

	public static boolean freeBlockedLibrariesOnAix(IFixActionContext context) {
		String slibclean = "/usr/sbin/slibclean";
		
	    // Nothing needs freeing on other systems, so they count as success.
	    if (!SharedUtils.isAIX()) return true; 

		List<String> parameters = new ArrayList<String>();
	 
		parameters.add("sudo");
		parameters.add("-S");
		parameters.add(slibclean);

		IProductPanel sudoPanel = context.getInputPanel("sudo.panel");
		// The password comes from the "sudoPassword" input of the "sudo.panel" panel. It is passed
		// to "sudo -S", which reads it from standard input.
		String sudoPassword = sudoPanel != null ? sudoPanel.getProductInput("sudoPassword").getValue() : null;

		if(sudoPassword==null || sudoPassword.length()==0) {
			String message = "'"+slibclean+"' would be started with sudo rights, but SUDO password is not set!";
			EntireXUtils.logWarn(context, message);
			return false;
		}
		
		int rc = startProcess("/usr/sbin", parameters, sudoPassword, context);
		
		logInfo(context, "cleanLibrariesOnAix : RC="+rc);

		// Once the command has been run, the result is true whatever its exit code; the code is
		// only logged.
		return true;
		
	}
	public static boolean startEtbAdmBrokers(String entireXDirString, boolean checkExitCode, IFixActionContext context) {
		
		// A wait time of 0 means a single status check with no retries.
		boolean result = pingEtbAdmBroker(entireXDirString, context,0);
		if(result) {
			logInfo(context,"startEtbAdmBrokers : EtbAdmBroker is already active");
			return true;			
		}
		
		List<String> parameters = new ArrayList<String>();
 
		if(SharedUtils.isWindows()) {
			String brokerServiceName = EntireXUtils.getWindowsServiceName(entireXDirString+File.separator+"config", context);
			parameters.add("NET");
			parameters.add("START"); 
			parameters.add(brokerServiceName);
		} else {
			File sagexx = searchFile(entireXDirString+"bin", "sagexx(\\d)*", context);
			if(sagexx!=null && sagexx.exists()) {
				parameters.add(sagexx.getAbsolutePath());
			} else {
				File sagetbsrv = searchFile(entireXDirString+"bin", "sag(\\d)*etbsrv", context);
				parameters.add(sagetbsrv.getAbsolutePath());
			}			
			parameters.add("start");			
		}

		int rc = startProcess(entireXDirString+"bin", parameters, context);
		
		
		logInfo(context, "startEtbAdmBrokers : RC="+rc);
		
		if(rc==0){
			// With 10000 the poll interval is 3333, and the remaining wait goes 6667, 3334, 1,
			// -3332. That gives up to four retries after the first check, or about 13 seconds of
			// sleeping.
			result = pingEtbAdmBroker(entireXDirString, context,10000);
		}
		
		if(checkExitCode) {
			// If the start command fails, result keeps the false value from the first ping, so
			// both branches return false.
			return (result && rc==0);
		} else {
			return (result);
		}
		
	}
		
	/**
	 * Mirrors stopAllBrokers with "start-all", but never adds the restart argument and does not
	 * read the fix version.
	 */
	public static boolean startAllBrokers(String entireXDirString, boolean checkExitCode, IFixActionContext context) {

		List<String> parameters = new ArrayList<String>();

		String etbsrv = getEtbSrv(entireXDirString+"bin", context); 
		parameters.add(etbsrv);

		parameters.add("broker");
		parameters.add("start-all");

		int rc = startProcess(entireXDirString+"bin", parameters, context);

		
		logInfo(context, "startAllBrokers : RC="+rc);
		
		
		if(checkExitCode) {
			return (rc==0);
		} else {
			return true;
		}
		
	}
		
	public static boolean pingEtbAdmBroker(String entireXDirString, IFixActionContext context, int waittime) {
		
	    
		logInfo(context, "pingEtbAdmBroker ...");
		
		List<String> parameters = new ArrayList<String>();

		String etbsrv = getEtbSrv(entireXDirString+"bin", context); 
		parameters.add(etbsrv);
		
 		parameters.add("broker");
		parameters.add("status");

		int timeout = waittime;
		// The interval is a third of the wait, and the loop runs while any wait is left, so a
		// positive wait allows up to four retries. An interrupted sleep is logged but still uses
		// up the interval.
		int check_every = waittime/3;
		
		int rc = startProcess(entireXDirString+"bin", parameters, context);
		while ((rc!=0) && (timeout>0)) {
			try {
				Thread.sleep(check_every);
				rc = startProcess(entireXDirString+"bin", parameters, context);
			} catch (InterruptedException e) {
				logInfo(context,"pingEtbAdmBroker : Exception"+e.getLocalizedMessage());
			} finally {
				timeout = timeout-check_every;
			}
		}
		
		logInfo(context,"pingEtbAdmBroker : RC="+rc);
		
		return (rc == 0);
	}
	
	/**
	 * Shows a dialog with the given message and type
	 *
	 * @param message
	 * @param dialogType
	 * @param expectedResponse in silent mode
	 * @return the response of the dialog
	 */
	public static IFixDialog.Response showDialog(final String message,IFixDialog.Type dialogType, IFixDialog.Response expectedResponse) {

		// Only the message is supplied here; the type and the response used in silent mode are set
		// on the dialog before it opens.
		AbstractFixDialog dialog = new AbstractFixDialog() {
			@Override
			public String getMessage() {
				return message;
			}
		};			
		dialog.setType(dialogType);
		dialog.setSilentModeResponse(expectedResponse);
		return dialog.open();
	}
	
	public static boolean checkPackageInstalled(String targetdir, String packagename, IFixActionContext context) {
		
		String installedProductsPath = targetdir+"/install/products";

		// A package counts as installed when targetdir/install/products/<packagename>.prop exists;
		// the file's content is not read.
		File entireXPackage = new File(installedProductsPath+"/"+packagename+".prop");

		if (entireXPackage.exists()) {
			logInfo(context,"checkPackageInstalled: '"+packagename+"' is INSTALLED.");
			return true;
		} else {
			logInfo(context,"checkPackageInstalled: '"+packagename+"' is NOT installed.");
			return false;
		}
	}

	
	static String getEtbSrv(String baseDir, IFixActionContext context) {
		logInfo(context,"getEtbSrv: baseDir=" + baseDir);
		String etbsrv = baseDir+File.separator+"etbsrv";
		// On Windows, etbsrv.bat is preferred when it exists, otherwise etbsrv.exe is assumed
		// without checking. Other systems use the bare name.
		if(SharedUtils.isWindows()) {
			if(new File(etbsrv+".bat").exists()) {
				etbsrv = etbsrv + ".bat";
			} else {
				etbsrv = etbsrv + ".exe";
			}
		}
		logInfo(context,"getEtbSrv -> "+etbsrv);
		
		return etbsrv;
	}

	static String getWindowsServiceName(String baseDir, IFixActionContext context) {
		
		logInfo(context,"getWindowsServiceName: baseDir=" + baseDir);
		String configFileString = baseDir+File.separator+"entirex.config";

		Properties entireXConfig = loadEntireXConfig(configFileString);

		// Returns null when the key is missing or the config could not be read, because
		// loadEntireXConfig then returns fewer or no entries.
		String brokerServiceName = entireXConfig.getProperty("broker.service.name");
		if(brokerServiceName==null) {
			logInfo(context,"brokerServiceName: Property 'broker.service.name' not FOUND in '"+configFileString+"'");
		}
		logInfo(context,"getWindowsServiceName: brokerServiceName=" + brokerServiceName);
		return brokerServiceName;
	}

	static File searchFile (String dir, final String regex, IFixActionContext context){
		logInfo(context,"searchFile: dir = "+dir+" ; regex = "+regex);
		
		File folder = new File(dir);
	     
		if (folder.isDirectory() && folder.exists()) {
		    
	        final Pattern pattern = Pattern.compile(regex);

	        File[] listFile = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // matches() needs the whole file name to fit, so "sagexx" and "sagexx10" match
                    // "sagexx(\d)*" but "sagexx.sh" does not.
                    return pattern.matcher(file.getName()).matches();
                }
            });
	        if(listFile.length > 0) {
	        	logInfo(context,"searchFile -> "+listFile[0].getAbsolutePath()); 
	        }
	        // listFiles gives no fixed order, so with several matches the file returned is
	        // whichever is listed first.
	        return listFile.length > 0 ? listFile[0] : null;
		} else {
			return null;
		}			
	}

	/*
	 * Tries to acquire an exclusive lock on the file; any failure counts as locked.
	 */
	public static boolean isLocked(File f) {
		boolean locked = false;
		FileChannel channel = null;
		FileLock lock = null;

		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(f, "rw");
			channel = randomAccessFile.getChannel();
			// lock() waits until an exclusive lock on the whole file is granted. The finally block
			// releases it, so the probe leaves no lock behind.
			lock = channel.lock();
		} catch (java.nio.channels.OverlappingFileLockException e) {
			locked = true;
		} catch (FileNotFoundException e) {
			// no such file as "filename"
			locked = true;
		} catch (IOException e) {
			// ah well, it's locked
			locked = true;
		} finally {
			try {
				if (lock != null && lock.isValid()) {
					lock.release();
				}
				if (channel != null) {
					channel.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return locked;
	}

    /**
     * Tell whether the given <var>name</var> is matched by the specified <var>include</var> patterns and none
     * of <var>exclude</var> patterns.
     * @param name the name to be checked
     * @param include the specified include patterns
     * @param exclude the specified exclude patterns, or <code>null</code> if no exclude patterns
     * @return if there is a match
     */
    public static boolean match(String name, String[] include, String[] exclude) {

        // Backslashes become slashes so Windows-style paths split into the same segments. For
        // example, "bin\etbsrv" becomes ["bin", "etbsrv"].
        name = name.replace("\\", "/");

        if (exclude != null) {
            for (int i=0; i<exclude.length; i++) {
                // Each exclude pattern is normalized in the caller's array itself, so that array
                // is changed by the call. Include patterns are split as given. An exclude match
                // wins over any include match.
                exclude[i] = exclude[i].replace("\\", "/");
                if (FileSelectorUtil.matchPath(exclude[i].split("/"), name.split("/"), true)) {
                    return false;
                }
            }
        }
        
        for (int i=0; i<include.length; i++) {
            if (FileSelectorUtil.matchPath(include[i].split("/"), name.split("/"), true)) {
                return true;
            }
        }

        return false;
    }	
    
	public static List<String> getLockedFiles(IFixActionContext context, ZipFile zipFile, File targetDir, String[] includes, String[] excludes) {
		ArrayList<String> result = new ArrayList<String>();
		Enumeration<ZipEntry> entries = zipFile.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			String name = zipEntry.getName();
			if(match(name,includes,excludes)) {
			    // Each entry name is resolved against targetDir. Only existing regular files are
			    // probed, so directory entries and files not yet unpacked are never reported.
			    File file = new File(targetDir, zipEntry.getName());
				if (file.isFile() && file.exists() && EntireXUtils.isLocked(file)) {
					result.add(file.getAbsolutePath());
				}
            }
	   }
	
	   return result;
	}	
	public static boolean checkLockedfiles(final IFixActionContext context, final ZipFile zipFile, final File targetDir, String[] includes, String[] excludes) {
	

		List<String> lockedFiles = getLockedFiles(context, zipFile, targetDir, includes, excludes);

		// Polls every 2000 for up to 20000, about ten retries, before involving the user.
		int timeout = 20000;
			
		while(lockedFiles.size()>0 && timeout>0) {
			try {
				Thread.sleep(2000);
				timeout = timeout-2000;
			} catch (Exception e) {
				;
			}
			lockedFiles = getLockedFiles(context, zipFile, targetDir, includes, excludes);
		}

		while (lockedFiles.size()>0) {
			StringBuffer promptMessage = new StringBuffer();
			promptMessage.append("Not able to access the following file(s) used by other process(es):\n");
			promptMessage.append("\n");
			for(String file : lockedFiles) {
				promptMessage.append(file);
				promptMessage.append("\n");
			}
			promptMessage.append("\n");
			promptMessage.append("Stop the related processes (i.e. EntireX brokers) manually and press OK to continue.\n");

			// The silent-mode response is CANCEL, so with no user to answer, any file still locked
			// makes the method return false.
			IFixDialog.Response response = EntireXUtils.showDialog(promptMessage.toString(), IFixDialog.Type.OK_CANCEL, IFixDialog.Response.CANCEL);
			if (IFixDialog.Response.CANCEL == response) {
				return false;
			}
			
			// The user is asked again for as long as files stay locked; only CANCEL or a lock-free
			// check ends the loop.
			lockedFiles = getLockedFiles(context, zipFile, targetDir, includes, excludes);
		}
		
		return true;
	}

    private static boolean supportRestartCommand(String fixversion) {
  		
    	// Only the part before the first dot is used, and it is parsed as an integer.
    	String[] versions = fixversion.split("\\.");

		if(versions.length>0) {
	    	// Restart command is supported from EntireX 10.x onwards
			return (Integer.parseInt(versions[0])>9);
		}
    	return false;
    }
}
