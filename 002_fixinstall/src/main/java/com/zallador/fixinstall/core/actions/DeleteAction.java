/*
 * Deletes a file or directory tree under the installation base directory. It can first zip every
 * removed file into the backup store so that uninstall can bring them back through an "extract"
 * instruction. execute validates the arguments, sets up the backup, then calls the recursive
 * delete, which hands each file to the backup before removing it. The backup zip is opened on the
 * first entry written, then flushed and closed in execute's finally block, so it is complete only
 * after execute returns.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.actions.Activator;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Status;

/**
 * <p>Deletes a file/folder from the installation.</p>
 * method: delete
 * args:
 * <li>file: path of file/folder relative to the installation folder</li>
 * <li>failOp: failOp=true makes the action fail when some files could not be deleted</li>
 * <li>skipBackup: option to skip backup generation, skipBackup=true means no backup is generated</li>
 */
public class DeleteAction implements IFixAction{

	public String getName() {
		return "delete";
	}
	
	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		BackupPerformer backupPerformer = null;
		
		IFixLogger logger  = context.getLogger();
		try{
		String fileArg = args.get("file");
		// Boolean.parseBoolean returns false for a missing argument, so a backup is made and
		// partial failures are tolerated unless the args say otherwise.
		boolean skipBackup = Boolean.parseBoolean(args.get("skipBackup"));
		String strFailOp = args.get("failOp");
		boolean booFailOp = Boolean.parseBoolean(strFailOp);
		
		if(fileArg == null || fileArg.trim().isEmpty()){
			response.setStatus(new Status(Status.ERROR, Activator.ID,"No argument"));
			return response;
		}
		
		File installBaseDir = context.getTargetInstallation().getBaseDirectory();
		File fileToDelete = new File(installBaseDir,fileArg);
		
		logger.info("Trying to delete: '"+fileToDelete.getAbsolutePath()+"'.");
		// A missing file counts as success, so repeating the action does no harm.
		if(!fileToDelete.exists()){
			logger.warn("The file is missing. Cannot delete: '"+fileToDelete.getAbsolutePath()+"'.");
			response.setStatus(Status.OK_STATUS);
			return response;
		}
		
		// The extract instruction is registered before anything is deleted. It points at a zip
		// that exists only if at least one entry is later written.
		if(context.isInstall() && ! skipBackup){
			backupPerformer = new BackupPerformer(context);
			backupPerformer.initialize();
			IInstruction instruction = FixFrameworkUtil.createInstruction("extract");
			instruction.addArg("source",backupPerformer.getBackupZipFile().getAbsolutePath());
			response.addUnInstallInstruction(instruction);
		}
		
		boolean booRet = delete(fileToDelete,backupPerformer);
		
		// Leftover files fail the action only when failOp=true. Otherwise the status is still OK
		// and only the log message differs.
		if(!booRet && booFailOp){
			String strMess = "Failed delete action. Some files remained";
			response.setStatus(new Status(Status.ERROR, Activator.ID,strMess));
			logger.info("Failed deleting: '"+fileToDelete.getAbsolutePath()+"'. "+strMess);
		}else if(!booRet){
			response.setStatus(Status.OK_STATUS);
			logger.info("Not deleted: '"+fileToDelete.getAbsolutePath()+"'.");
		}else{
			response.setStatus(Status.OK_STATUS);
			logger.info("Successfully Deleted: '"+fileToDelete.getAbsolutePath()+"'.");
		}
		
		
		
		}catch(Exception ex){
			logger.err(this.getClass(), ex.getMessage(), ex);
			response.setStatus(new Status(Status.ERROR, Activator.ID,ex.getMessage(),ex));
		} finally {
			if(backupPerformer != null){
				try {
					backupPerformer.close();					
				} catch (Exception ex) {
					logger.err(this.getClass(), ex.getMessage(), ex);
				}
			}
		}
		return response;
	}
	
	/**
	 * 
	 * @param file
	 * @param backupPerformer
	 * @return true if the file was deleted. File not found is also deleted
	 * @throws Exception
	 */
	private boolean delete(File file, BackupPerformer backupPerformer) throws Exception{
		if(!file.exists()) return true;
		
		// A symbolic link to a file also passes isFile, so the backup reads the content it points
		// to.
		if(file.isFile()){
			if(backupPerformer != null){
				backupPerformer.backup(file);
			}
			return CommonFileUtil.delete(file);
		}
		
		// A link to a directory is removed as a link; its target is left untouched.
		if(file.isDirectory() && Files.isSymbolicLink(file.toPath())){
			return file.delete();
		}
		
		boolean booRet = true;
		if(file.isDirectory()){
			File[] files = file.listFiles();
			// Empty directories get an explicit entry because no file entry would carry their
			// path.
			if(files.length == 0 && backupPerformer != null){
				backupPerformer.backup(file);
			}
			// Each child is tried even after a failure. One failed child makes the result false,
			// but the walk goes on, and the directory itself is removed last.
			for(int i=0;i<files.length;i++){
				if(!delete(files[i],backupPerformer)) booRet=false;
			}
			if(!CommonFileUtil.delete(file)) booRet=false;
		}
		
		return booRet;
	}
	
	/**
	 * Owns the zip stream for one execute call. initialize must run before backup, and close must
	 * run after the last backup.
	 */
	static class BackupPerformer{
		IFixActionContext context;
		File backupZipFile = null;
		ZipOutputStream out = null;
		public BackupPerformer(IFixActionContext context){
			this.context = context;
		}
		
		public void initialize() throws Exception{
			this.backupZipFile = new File(this.context.getBackupStore(), "deleted_files_backup");
		}
		
		public File getBackupZipFile(){
			return this.backupZipFile;
		}
		
		public void close() throws Exception{
			if(out != null){
				out.flush();
				out.close();
			}
		}
		
		public void backup(File deletedFile) throws Exception{
			 File installBaseDir = context.getTargetInstallation().getBaseDirectory();
			 String installBaseDirString = installBaseDir.getAbsolutePath();
			 String deletedFileString = deletedFile.getAbsolutePath();
			 
			 installBaseDirString = installBaseDirString.replaceAll("\\\\", "/");
			 deletedFileString = deletedFileString.replaceAll("\\\\", "/");
			 if(installBaseDirString.endsWith("/")) installBaseDirString = installBaseDirString.substring(0,installBaseDirString.length()-1);
			 if(deletedFileString.endsWith("/")) deletedFileString = deletedFileString.substring(0,deletedFileString.length()-1);
			 
			 // Entry names are paths relative to the base directory with forward slashes. Base
			 // "C:\inst" becomes "C:/inst" (length 7), and "C:\inst\lib\a.jar" becomes "lib/a.jar"
			 // through substring(8). The deleted file must lie below the base directory for this
			 // cut to be right.
			 int beginIndex = installBaseDirString.length();
			 String entryName = deletedFileString.substring(beginIndex+1);
			 ZipEntry entry = new ZipEntry(entryName);
			 entry.setTime(deletedFile.lastModified());
			 if(deletedFile.isDirectory() && deletedFile.list().length == 0){
				 if(out == null){
					out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupZipFile)));
				 }
				 // In the zip format, a trailing slash marks the entry as a directory.
				 out.putNextEntry(new ZipEntry(entryName+"/"));
			 }else{
				 FileInputStream backupStream = new FileInputStream(deletedFile);
				 FileOutputStream fos = null;
				 try {
					 if(out == null){
						fos = new FileOutputStream(backupZipFile);
						out = new ZipOutputStream(new BufferedOutputStream(fos));
					 }
					 out.putNextEntry(entry);
					 byte[] buf = new byte[65535];
					 int readLen = 0;
					 // Copies in 64 KB chunks until end of file. The entry stays open until the
					 // next putNextEntry or close.
					 while ((readLen = backupStream.read(buf, 0, buf.length)) != -1) {
						 out.write(buf, 0, readLen);
					 }
				 }finally {
					 backupStream.close();
				 }
			 }
			
		}
	
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
