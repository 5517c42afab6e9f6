package com.zallador.fixinstall.products.common.panels;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.products.resources.Messages;
import com.wm.app.b2b.client.AccessException;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class encapsulating useful utilities to access IS via NAPI and other *APIs
 *
 */

public class ISUtil {

    /**
     * Shared by every call in this class, so setSSL affects pings, installs, shutdowns and
     * recoveries made afterwards from any thread until it is set again.
     */
    private static boolean isSSL = false;

    public static void setSSL(boolean ssl) {
        isSSL = ssl;
    }

    /**
     * Utility method to check if IS is reachable.
     * 
     * @return
     */
    public static IStatus pingIS(String url, String username, String password) {
        // Each exception branch maps to its own code; startIS keeps waiting only on
        // CODE_SERVERDOWN, so that code must stay tied to a ConnectException cause.
        IStatus status = null;
        Context context = null;

        try {
            context = new Context();
            if (isSSL) {
                context.setSecure(true);
            }
            context.connect(url, username, password);
            status = Status.OK_STATUS;
        } catch (AccessException e) {
            status = new StatusIS(IStatus.ERROR, StatusIS.CODE_INVALIDUSER, Messages.ISUtil_IS_PING_FAILED, e);
        } catch (ServiceException e) {
            Exception orig = e.getOriginalException();
            // A refused connection arrives wrapped in a ServiceException; only that cause counts
            // as the server being down, while any other service failure is a generic error.
            if (orig instanceof ConnectException) {
                status = new StatusIS(IStatus.ERROR, StatusIS.CODE_SERVERDOWN, Messages.ISUtil_IS_PING_FAILED, e);
            } else {
                status = new StatusIS(IStatus.ERROR, StatusIS.CODE_ERROR, Messages.ISUtil_IS_PING_FAILED, e);
            }
        } catch (Exception e) {
            status = new StatusIS(IStatus.ERROR, StatusIS.CODE_ERROR, Messages.ISUtil_IS_PING_FAILED, e);
        } finally {
            try {
                // If new Context() throws, context is still null here and the resulting
                // NullPointerException is swallowed by this inner catch, so the status set above
                // is returned.
                context.disconnect();
            } catch (Exception e) {
            }
        }

        return status;
    }

    /**
     * Utility method to install package into the target IS over NAPI
     * 
     * @param url
     *            Full URL of IS (e.g. https://localhost:8443)
     * @param username
     *            IS User
     * @param password
     *            Password of IS User
     * @param packageFileName
     *            Full File path on the IS machine of the package getting
     *            installed
     * @throws Exception
     */
    public static void installPackage(String url, String username, String password, String packageFileName)
            throws Exception {
        Context context = new Context();
        try {
            if (isSSL) {
                context.setSecure(true);
            }
            context.connect(url, username, password);
            IData input = IDataFactory.create();
            IDataCursor cursor = input.getCursor();
            cursor.first();
            cursor.insertAfter("packageFile", packageFileName);
            cursor.insertAfter("activateOnInstall", "yes");
            cursor.insertAfter("archiveOnInstall", "yes");
            cursor.destroy();
            IData output = context.invoke("pub.packages", "installPackage", input);
            cursor = output.getCursor();
            // The returned message is read but discarded, so success means only that invoke did
            // not throw.
            IDataUtil.getString(cursor, "message");
            cursor.destroy();
            context.disconnect();
        } catch (Exception e) {
            throw e;
        } finally {
            // Disconnect runs a second time after the one in the try block; any exception it
            // throws escapes the method and can replace an exception rethrown from the catch.
            context.disconnect();
        }
    }

    /**
     * Utility method to stop the running IS service.
     * 
     * @param url
     *            Full URL of IS (e.g. https://localhost:8443)
     * @param username
     *            IS User
     * @param password
     *            Password of IS User
     */
    public static void shutdownIS(String url, String username, String password) {
        Context context = null;

        try {
            context = new Context();
            if (isSSL) {
                context.setSecure(true);
            }
            context.connect(url, username, password);

            IData input = IDataFactory.create();
            IDataCursor cursor = input.getCursor();

            cursor.first();
            cursor.insertAfter("bounce", "no");
            cursor.insertAfter("option", null);
            cursor.insertAfter("timeout", "0");
            cursor.destroy();

            // A failure here while the server still answers pings is thrown to the caller; otherwise,
            // for example when the server is already down, the ping loop below decides when it returns.
            context.invoke("wm.server.admin", "shutdown", input);
            context.disconnect();
        } catch (Exception e) {
            if (pingIS(url, username, password).isOK()) {
                throw new IllegalStateException(e);
            }
        } finally {
            try {
                context.disconnect();
            } catch (Exception e) {
            }
        }

        /*
         * Keep ping'ing the server until it no longer responds to ensure
         * shutdown is complete
         */
        while (pingIS(url, username, password).isOK()) {
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
            }
        }
        /* Extra thread freeze to ensure shutdown is complete */
        try {
            // Fixed 30 second pause after pings stop, so the method returns at least 30 seconds
            // after the server stops answering.
            Thread.sleep(1000 * 30);
        } catch (Exception e) {
        }
    }

    /**
     * Utility method to start an instance of IS
     * @param serverUrl hostname of the IS instance
     * @param port This is the port at which IS will be started
     * @param user
     * @param password
     * @param installBaseDir IS installation directory
     */
	public static IStatus startIS(String serverUrl, String port,
			String user, String password, File installBaseDir) {
		IStatus status = null;

		try {
			/*
			 * Launch IS server
			 */
			List<String> args = new ArrayList<String>();
			// Any platform not reported as 32- or 64-bit Windows is treated as Unix and gets
			// server.sh.
			if (!DistManUtils.isWindows() && !DistManUtils.isWindows64()) {
				File command = new File(installBaseDir,
						"IntegrationServer/bin/server.sh");
				args.add(command.getAbsolutePath());
			} else {
				File command = new File(installBaseDir,
						"IntegrationServer/bin/server.bat");
				args.add(command.getAbsolutePath());
			}
			args.add("-debug");
			args.add("4");
			args.add("-port");
			args.add(port);

			ProcessBuilder pb = new ProcessBuilder(args);
			pb.redirectErrorStream(true);

			// The started process is not waited on; its merged output is drained by a daemon
			// thread, and readiness is judged only by pinging.
			final Process process = pb.start();
			Thread drainer = new Thread() {
				public void run() {
					try {
						byte[] buf = new byte[65535];
						while (process.getInputStream().read(buf) != -1) {
						}
					} catch (Exception e) {
					}
				}
			};
			drainer.setDaemon(true);
			drainer.start();
			
			/* Wait until IS is started within 5 minutes */

			long start = System.currentTimeMillis();
			boolean continueLoop = false;
			// Loops only while the ping reports CODE_SERVERDOWN and less than 5 minutes (300000
			// ms) have passed; a bad login or other error ends the wait at once and that status is
			// returned.
			do {
				status = pingIS(serverUrl + ":" + port, user,
						password);
				continueLoop = !status.isOK()
						&& (status.getCode() == StatusIS.CODE_SERVERDOWN);
				long timetaken = System.currentTimeMillis() - start;
				
				/* Wait for IS to start for at most 5 minutes */
				
				continueLoop = continueLoop
						&& (timetaken < 5 * 60 * 1000);

				// Sleeps 5 seconds even after the last ping, including one that succeeded, so a
				// started server still costs one extra 5 second wait.
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}

			} while (continueLoop);

		}catch (Exception ex) {
			status = new StatusIS(IStatus.ERROR, StatusIS.CODE_ERROR,
					Messages.ISUtil_IS_START_FAILED, ex);
		} 
		return status;
	}
    
    /**
     * Reads package names in the input file provided and then performs recover
     * on those packages
     * 
     * @param packageNamesInFile
     * @param url
     * @param username
     * @param password
     */
    public static void recoverPackage(File packageNamesInFile, String url, String username, String password) {
        try {
            // Lines are read as UTF-8, blank lines are skipped and surrounding spaces trimmed; the
            // first failing package ends processing and its error is thrown to the caller, so later
            // names are not recovered.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(packageNamesInFile),
                    "UTF8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue;
                }
                recoverPackage(line.trim(), url, username, password);
            }
            br.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Utility method to recover a package and activate it on a remote IS
     * server.
     * 
     * @param packageName
     * @param url
     * @param username
     * @param password
     * @throws Exception
     */
    public static void recoverPackage(String packageName, String url, String username, String password)
            throws Exception {
        // No finally block here, so a failed connect or invoke leaves the context without a
        // disconnect.
        Context context = new Context();
        if (isSSL) {
            context.setSecure(true);
        }
        context.connect(url, username, password);
        IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        cursor.first();
        cursor.insertAfter("package", packageName);
        cursor.insertAfter("activateOnRecover", "yes");
        cursor.destroy();
        @SuppressWarnings("unused")
        IData output = context.invoke("pub.packages", "recoverPackage", input);
        context.disconnect();
    }

    /**
     * Get the list of IPAddresses (as a ArrayList<String>) on the machine
     * 
     * @return ArrayList<String>
     */
    public static ArrayList getIPAddressesListOnHostStr() {
        ArrayList ipList = new ArrayList();
        Enumeration<NetworkInterface> nets;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {

                    // Check if the address is a valid IP address
                    if (checkIPAddressField(inetAddress.getHostAddress()))
                    {
                        ipList.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
        }
        return ipList;
    }

    /**
     * Checks whether given String is a valid IPAddress or not
     * 
     * @param ipaddress
     *            to be checked
     * @return true/false
     */
    private static boolean checkIPAddressField(String ipaddress) {
        // One octet from 0 to 255, with leading zeros allowed, e.g. "010"; IPv6 text never
        // matches, so only IPv4 addresses are listed.
        String ip_pattern = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        // Compiled again on every call.
        Pattern p = Pattern.compile("^(?:" + ip_pattern + "\\.){3}" + ip_pattern + "$");
        java.util.regex.Matcher m = p.matcher(ipaddress);
        return m.matches();
    }

    /**
     * This class performs backup of replaced files
     * 
     */
    static class BackupPerformer {
        IFixActionContext context = null;
        ZipOutputStream out = null;
        File backupZipFile = null;

        public BackupPerformer(IFixActionContext context) {
            this.context = context;
        }

        public void initialize() throws Exception {
            // Only names the file; the zip stream is opened lazily on the first backup call, so
            // close() with no backups creates nothing.
            backupZipFile = new File(context.getBackupStore(), "replaced_files_backup");
        }

        public void close() throws Exception {
            if (out != null) {
                out.close();
            }
        }

        public File getBackupZipFile() {
            return backupZipFile;
        }

        /**
         * Backup specified file to the zip
         * 
         * @param backupFile
         *            to be backed up
         * @throws Exception
         */
        public void backup(File backupFile) throws Exception {
            if (out == null) {
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupZipFile)));
            }
            File installBaseDir = context.getTargetInstallation().getBaseDirectory();
            String installBaseDirString = installBaseDir.getAbsolutePath();
            String deletedFileString = backupFile.getAbsolutePath();
            // Both paths use forward slashes and have no trailing slash so the prefix can be cut
            // by length. Example: base "C:/SAG" (6 chars) and file "C:/SAG/IS/a.jar" give entry
            // "IS/a.jar", from index 7.
            installBaseDirString = installBaseDirString.replaceAll("\\\\", "/");
            deletedFileString = deletedFileString.replaceAll("\\\\", "/");
            if (installBaseDirString.endsWith("/")) {
                installBaseDirString = installBaseDirString.substring(0, installBaseDirString.length() - 1);
            }
            if (deletedFileString.endsWith("/")) {
                deletedFileString = deletedFileString.substring(0, deletedFileString.length() - 1);
            }
            int beginIndex = installBaseDirString.length();
            // Assumes backupFile lies under the installation base directory; the path is never
            // checked against that prefix.
            String entryName = deletedFileString.substring(beginIndex + 1);
            ZipEntry entry = new ZipEntry(entryName);
            // Entry time is the file's own modification time, not the time of the backup.
            entry.setTime(backupFile.lastModified());
            out.putNextEntry(entry);
            FileInputStream backupStream = new FileInputStream(backupFile);
            byte[] buf = new byte[65535];
            int readLen = 0;
            try {
                while ((readLen = backupStream.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, readLen);
                }
            } finally {
                backupStream.close();
                // Flushes but leaves the entry open; the next putNextEntry or close() finishes it.
                out.flush();
            }
        }

    }
    
/**
     * @return true if lockfile is present
     * 
     * Utility method to check whether lockfile is present.
     */
    public static boolean isLockfilePresent(IInstallation installation){
        File ISDir = new File(installation.getBaseDirectory(),"IntegrationServer");
        File lockFile = new File(ISDir, "LOCKFILE");
        if(lockFile.exists()){
            return true;
        }
        return false;
    }
    
    /**
     * @return true if anchor file is present
     * 
     * Utility method to check whether anchor file is present.
     */
    public static boolean isAnchorFilePresent(IInstallation installation){
        // Prefers profiles/IS/bin and falls back to profiles/IS_default/bin only when the first
        // does not exist.
        File profilesBinDir = new File(installation.getBaseDirectory(),"profiles" + File.separator + "IS" + File.separator + "bin");
        if(!profilesBinDir.exists()){
            profilesBinDir = new File(installation.getBaseDirectory(),"profiles" + File.separator + "IS_default" + File.separator + "bin");
        }
        File anchorFile = new File(profilesBinDir, "wrapper.anchor");
        if(anchorFile.exists()){
            return true;
        }
        return false;
    }
    
    /**
     * @param installation
     * @return true if IntegrationServer directory is present
     * 
     * Utility method to check whether IntegrationServer directory is present.
     */
    public static boolean isISDirectoryPresent(IInstallation installation){
        File ISDir = new File(installation.getBaseDirectory(),"IntegrationServer");
        if(ISDir.exists()){
            return true;
        }
        return false;
    }
    
    /**
     * @param srcFile
     * @param archiveDir
     * @return
     * 
     * Utility method to archive a file with "filename_currentDateTime".
     */
    public static String moveToArchive(File srcFile, File archiveDir) {
        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }
        String fileName = srcFile.getName();
        // Second precision, e.g. "server.log_20240131235959"; two moves of the same name within
        // one second map to the same target.
        SimpleDateFormat sdFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        fileName = fileName + "_" + sdFmt.format(new Date());
        File archiveFile = new File(archiveDir, fileName);
        // Returns the archived name, or null if the rename fails, for example across file systems
        // or when the target exists on some platforms.
        if (srcFile.renameTo(archiveFile)) {
            return fileName;
        } else {
            return null;
        }
    }
    
    /**
     * @param context
     * @return
     * 
     * Utility method to return the IS replicate archive directory.
     */
    public static File getArchiveDir(IFixActionContext context){
        return new File(context.getTargetInstallation().getBaseDirectory(),
                        "IntegrationServer" + File.separator +
                        "replicate" + File.separator +
                        "archive");
    }
    
    public static class StatusIS extends Status {

        /**
         * startIS compares codes against CODE_SERVERDOWN, so these values must stay distinct.
         */
        public static final int CODE_SERVERDOWN = 145;
        public static final int CODE_INVALIDUSER = 146;
        public static final int CODE_ERROR = 147;
        public static final int INSTALL_SUCCESS = 148;
        public static final int PKG_DIR_MISSING = 149;
        public static final int PKG_FILE_MISSING = 150;
        public static final int INSTALL_FAILED = 151;

        public StatusIS(int severity, int code, String message, Throwable exception) {
            super(severity, "com.zallador.fixinstall.products", code, message, exception);
        }

    }
}
