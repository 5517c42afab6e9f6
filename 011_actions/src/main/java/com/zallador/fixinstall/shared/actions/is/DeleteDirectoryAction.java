package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Fix action that deletes the "target" directory, or only its contents except one named subfolder
 * when "skipFolder" is given.
 */
public class DeleteDirectoryAction implements IFixAction {

	/**
	 * See {@link IFixAction#getName()}.
	 */
	@Override
	public String getName() {
		return "deleteDirectory";
	}

	/**
	 * See {@link IFixAction#isSingleton()}.
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Executes the delete action
	 * The execute method takes in the directory to delete.
	 * 
	 * @param context
	 *            the fix action context
	 * @param args
	 *            the attributes defined in the fix action xml segment
	 * @return
	 * 			  FixActionResponse object
	 *            indicating the status OK_STATUS or ERROR etc
	 */
	@Override
	public IFixActionResponse execute(final IFixActionContext context, final Map<String, String> args) {
		final IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		final IFixLogger logger = context.getLogger();
		File targetDir = null;
		try {
			final String target = args.get("target");

			if (target == null) {
				logger.error(Messages.DeleteDirectoryAction_NO_TARGET_DIR);
				throw new Exception(Messages.DeleteDirectoryAction_NO_TARGET_DIR);
			}

			targetDir = new File(target);

			// A missing target counts as success and is only logged as a warning.
			if (!targetDir.exists()) {
				response.setStatus(Status.OK_STATUS);
				logger.warn(Messages.DeleteDirectoryAction_NO_TARGET_DIR_EXIST + targetDir.getAbsolutePath());
			} else {
				boolean deleteStatus = false;
				String skipFolder = args.get("skipFolder");
				// A blank skipFolder is treated as absent, so the whole directory including itself
				// is removed.
				if ((skipFolder == null) || (skipFolder.trim().isEmpty())) {
					deleteStatus = deleteDirectory(targetDir);
				} else {
					deleteStatus = deleteDirectory(targetDir, skipFolder);
				}
				
				if (deleteStatus) {
					response.setStatus(Status.OK_STATUS);
					logger.info(Messages.DeleteDirectoryAction_TARGET_DIR_DELETED + targetDir.getAbsolutePath());					
				} else {
					response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions",
							Messages.DeleteDirectoryAction_FAIL_TO_DELETE_DIR + targetDir));
					logger.error(Messages.DeleteDirectoryAction_FAIL_TO_DELETE_DIR + targetDir);
				}
			}			
		} catch (Exception ex) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),
					ex));
			logger.error(Messages.DeleteDirectoryAction_ACTION_FAILED_DELETE + targetDir);
		}
		return response;
	}

	/**
	 * deleteDirectory is used to recursively delete the target directory
	 * together with its content. 
	 * 
	 * @param dir
	 * @return boolean
	 */
	static boolean deleteDirectory(File dir) {
		// The result reflects only the final delete of dir; failures on children are ignored, and
		// any leftover child makes dir.delete() return false.
		if (dir.isFile()) {
			return dir.delete();
		}
		String[] files = dir.list();
		if (files != null && files.length>0) {
			for (String file:files) {
				File infile = new File(dir,file);
				if(infile.isFile()){

					// delete the file and any read only property
					CommonFileUtil.delete(infile);
					
				} else {
					deleteDirectory(infile);
				}
			}
		}
		
		return dir.delete();
	}

	/**
	 * deleteDirectory is used to recursively delete the content of the
	 * target directory, skipping the folder named by skipFolder. 
	 * 
	 * @param dir
	 * @return boolean
	 */
	static boolean deleteDirectory(File dir, String skipFolder) {
		// Keeps dir itself and returns false if any child outside skipFolder could not be removed.
		if (dir.isFile()) {
			return deleteDirectory(dir);
		}
		
		boolean allDeleted = true;
		String[] files = dir.list();
		if (files != null && files.length>0) {
			for (String file:files) {
				File infile = new File(dir,file);
				if(infile.isFile()){
					// delete the file and any read only property
					CommonFileUtil.delete(infile);
					if (infile.exists()) {
						allDeleted = false;
					}
					
				} else if (!(skipFolder.equalsIgnoreCase(file))) {
					if (!deleteDirectory(infile)) {
						allDeleted = false;
					}
				}
			}
		}
		
		return allDeleted;
	}

	/**
	 * Returns the Action Message to be displayed during executing this Fix.
	 * 
	 * @param context
	 *            the fix action context
	 * @param args
	 *            the attributes defined in the fix action xml segment
	 * 
	 * @return String - the fix action status message
	 */
	@Override
	public String getActionMessage(final IFixActionContext context, final Map<String, String> args) {
		String include = args.get("include");
		if (include == null) {
			include = "**/*";
		}

		return Messages.bind(Messages.EXTRACTING_TO_DIR, include)
				+ context.getTargetInstallation().getBaseDirectory();
	}

}
