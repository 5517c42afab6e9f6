/*
 * Runs the CTP profile's adapa migration script to back up or restore the store, as asked for by
 * parameters whose keys start with "operation". execute checks each value and calls
 * runZementisMigrationScript. For backup, that method first starts the CTP server and polls its
 * console. It then runs the platform's migration script against the HTTP port that getCTPPort
 * reads from the profile's connector properties. The response ends OK only when at least one
 * script run exits with 0.
 */
package com.zallador.fixinstall.shared.actions.ibo.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.products.ProductsSharedUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Status;

public class ZementisStore implements IFixAction {
	public static final String ACTION_NAME = "zementisStore";
	
	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context,Map<String, String> parameters) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		boolean scriptExecutedSuccessfully = false;
		// Each entry is handled on its own; e.g. {operation1=backup, operation2=copy} warns about
		// copy and sets CANCEL, but if backup exits 0 that status is replaced by OK below.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if(entry.getKey().startsWith("operation")) {
				if(!entry.getValue().equals("backup") && !entry.getValue().equals("restore")) {
					context.getLogger().warn("Operation " + entry.getValue() + " is Invalid");
					response.setStatus(Status.CANCEL_STATUS);
				} else {
					String operationType = entry.getValue();
					int returnCodeFromMigrationScript = runZementisMigrationScript(context,operationType);
					if(returnCodeFromMigrationScript == 0) {
						scriptExecutedSuccessfully = true;
					}
				}
			} else {
				context.getLogger().warn("Operation " + entry.getValue() + " is not supported");
				response.setStatus(Status.CANCEL_STATUS);
			}
		}
		// Only the success flag decides the final status, so earlier CANCEL settings are
		// overwritten when any run exits 0; with no parameters the flag stays false and the result
		// is CANCEL.
		if(scriptExecutedSuccessfully) {
			response.setStatus(Status.OK_STATUS);			
			context.getLogger().info("Zementis Store operation is sucessful");
		}else {
			context.getLogger().warn("Zementis Store operation is failed");
			response.setStatus(Status.CANCEL_STATUS);			
		}
		return response;
	}
	
	/**
	 * Returns the migration script's exit code; for "backup" it first starts the CTP server and
	 * waits until the adapa console answers HTTP 200, at most 12 checks 100 seconds apart.
	 */
	public int runZementisMigrationScript(IFixActionContext context,String operationType) throws FileNotFoundException, IOException, InterruptedException{
		File installBaseDir = context.getTargetInstallation().getBaseDirectory();
		String migrationScriptCMD = "";
		// Built with forward slashes on every platform; backup writes into this folder and restore
		// reads from it, and it is passed as the script's last argument.
		String migrationScriptBackupLocation = installBaseDir+"/profiles/CTP/configuration/adapa/adapa-store-backup";
		File adapa_store_backup_folder = new File(migrationScriptBackupLocation);
		
		if(operationType.equals("backup")) {
			//start the CTP server
			String ctpStartupBatchFile = "";
			if(ProductsSharedUtils.isWindows()) {
				ctpStartupBatchFile = installBaseDir +"\\profiles\\CTP\\bin\\startup.bat";
			}else {
				ctpStartupBatchFile = installBaseDir +"/profiles/CTP/bin/startup.sh";
			}
			Runtime runtime = Runtime.getRuntime();
	        Process process = runtime.exec(ctpStartupBatchFile);
	        // waitFor returns when the startup script exits, not when the server is ready to
	        // serve, which is why the console is polled below.
	        process.waitFor();
	        boolean isApplicationUp = false;
	        int checksLeft = 12;
	        
	        // Polls every 100 seconds, at most 12 times; a console that keeps answering anything
	        // other than 200 leaves the migration script to fail against it.
	        while(!isApplicationUp && checksLeft-- > 0) {
	            Thread.sleep(100000);
	            // The port is read again from the properties files on every check.
	            URL url = new URL("http://localhost:"+getCTPPort(context)+"/adapaconsole");
	            HttpURLConnection con = (HttpURLConnection) url.openConnection();
	            // Connection errors are not caught in the loop and leave the method through its
	            // IOException.
	            con.connect();
	            if(con.getResponseCode() == 200) {
	                isApplicationUp = true;
	            }
	        }
		}
		
		if(operationType.equals("restore")) {
			//Create the adapa-store-backup folder
			if(!adapa_store_backup_folder.exists()) {
				adapa_store_backup_folder.mkdir();
			}
			
		}
		if(ProductsSharedUtils.isWindows()) {
			String migrationScriptLocation = installBaseDir+"\\profiles\\CTP\\configuration\\adapa\\migration\\migration.ps1";
			// The backup location is passed as the last positional argument after the fixed user
			// name and password.
			migrationScriptCMD = "powershell "+ migrationScriptLocation+" "+operationType+" http://localhost:"+getCTPPort(context)+" Administrator manage "+migrationScriptBackupLocation;
		}else {
			String migrationScriptLocation = installBaseDir+"/profiles/CTP/configuration/adapa/migration/migration.sh";
			// Runtime.exec(String) splits the command on whitespace, so each space-separated part
			// is passed to the script as a separate argument.
			migrationScriptCMD = migrationScriptLocation+" "+operationType+" http://localhost:"+getCTPPort(context)+" Administrator manage "+migrationScriptBackupLocation;
		}
		
		Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(migrationScriptCMD);
		ProcessOutputConsumer consumer = new ProcessOutputConsumer(process, true, context.getLogger());
		// Closing the script's standard input makes any read from it see end of stream instead of
		// waiting.
		process.getOutputStream().close();
		// Wait for the end of the process.
		int exitcode = process.waitFor();
		// Standard output is logged here and standard error on the next line, both after the
		// script has ended.
		context.getLogger().info("The execution of script: \"" + migrationScriptCMD + "\" produced following output:" + consumer.getOutputData());
		context.getLogger().info("The execution of script: \"" + migrationScriptCMD + "\" produced following output:" + consumer.getErrorData());
		return exitcode;
	}
	
	/**
	 * Returns the value of a property whose name starts with "port", taken from files in the
	 * propsloader folder whose names start with the HTTP connector prefix, or an empty string when
	 * nothing matches; each later match overwrites the earlier one.
	 */
	public String getCTPPort(IFixActionContext context) throws FileNotFoundException, IOException{
		String ctpPort = "";
		File installBaseDir = context.getTargetInstallation().getBaseDirectory();
		String ctpPropertiesFolderLocation = installBaseDir+"/profiles/CTP/configuration/com.zallador.platform.config.propsloader";
		File ctpPropertiesFile = new File(ctpPropertiesFolderLocation);
		File[] files = ctpPropertiesFile.listFiles();
		for(File file : files) {
			if(file.getName().startsWith("com.zallador.catalina.connector.http.pid")) {
				//read the port number from properties file
				Properties props = new Properties();
				props.load(new FileInputStream(file));
				Enumeration<?> e = props.propertyNames();
				while (e.hasMoreElements()){
				    String name = (String) e.nextElement();
				    String value = props.getProperty(name);
				    if(name.startsWith("port")) {
				    	ctpPort = value;
				    }
				}
			}
		}
		return ctpPort;
	}	
	
	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		// No action message is supplied for this action.
		return null;
	}

}
