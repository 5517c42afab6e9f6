/*
 * Installs one package into the shared packages directory and into each instance's packages
 * directory, backing up every existing target first so that rollback can restore it. execute
 * gathers the target directories with their backup locations and copies each one to its backup. It
 * then calls the inherited installPackage on each target until a status other than 148 or 149
 * appears. For every directory the install reached, it registers a delete-then-restore pair of
 * uninstall instructions, and on success it archives the inbound package file. Exceptions become
 * an error status.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;
import com.zallador.fixinstall.products.common.panels.ISUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;

/**
 * The action installs a package in a multiple instance installation of IS.
 * The package is installed in the global packages directory and on each
 * instance, and each package directory is backed up to support rollback.
 */

public class PackageInstallMultiInstanceAction extends PackageInstallAction implements IFixAction {

	public String getName() {
		return "installPackageMultiInstance";
	}

	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) {
		
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		IFixLogger logger = context.getLogger();

		// Instance names drive the per-instance package paths below; with no instances, only the
		// shared packages directory can be a target.
		Collection<String> instances = ISMultiInstanceUtil.getAllInstances(context);


		// Maps each existing package directory to its backup directory; a directory that does not
		// exist is logged and left out, so it gets no backup, install or uninstall instruction.
		Map<File, File> dirs = new HashMap();
		// Holds the status of the latest installPackage call; it stays -1 when there is no target,
		// so neither OK branch fires.
		int status = -1;
		String packageFile = args.get("packageFile");
		String packageName = args.get("packageName");
		String skipConfig = args.get("skipConfig");

		logger.console(ISMultiInstanceUtil.INSTALL_PACKAGE_MESSAGE + packageFile);

		// For example, product InfrastructureDC with package WmISDC resolves to InfrastructureDC,
		// while the same product with any other package resolves to IntegrationServer.
		String componentDir;
		if (context.getTargetProduct().getId().equals(
		        "InfrastructureDC") && ("WmBrokerDC".equals(packageName) ||
		        "WmISDC".equals(packageName))){
			componentDir = "InfrastructureDC";
		} else {
			componentDir = "IntegrationServer";
		}

		File installd = new File(context.getTargetInstallation().getBaseDirectory(),
			componentDir
			+ ISMultiInstanceUtil.FILE_SEPARATOR
			+ "packages" + ISMultiInstanceUtil.FILE_SEPARATOR +
				packageName);

		// The shared package backs up to a folder named after the package, and each instance backs
		// up to a folder named after the instance, so the backups do not overwrite one another.
		File backupdir = new File(context.getBackupStore(), packageName);
		//add global package first
                if (installd.exists()) { 
                    dirs.put(installd, backupdir);
                }else {
                        logger.console(ISMultiInstanceUtil.MISSING_PACKAGE + " PackageName: " + packageName);
                    logger.warn(ISMultiInstanceUtil.MISSING_PACKAGE + " PackageName: " + packageName);
  		}    

		Iterator<String> instanceIterator = instances.iterator();

		while (instanceIterator.hasNext()){
			String instance = instanceIterator.next();
			File ins = getPackageDirectory(context, componentDir, instance, packageName, true);
			File bkp = getBackupDirectory(context, instance);
                        if (ins.exists()) {
                            dirs.put(ins, bkp);
                        }else {
                            logger.console(ISMultiInstanceUtil.MISSING_PACKAGE_UNDER_INSTANCE + " PackageName: " + packageName + " InstanceName: " + instance);
                            logger.warn(ISMultiInstanceUtil.MISSING_PACKAGE_UNDER_INSTANCE + " PackageName: " + packageName + " InstanceName: " + instance);
  		        }

		}
		try {
			// The package archive is expected in replicate/inbound; its presence gates the backups
			// and the final archive move.
			File inboundPkgFile = new File(context.getTargetInstallation().getBaseDirectory(),
					componentDir
							+ ISMultiInstanceUtil.FILE_SEPARATOR
							+ "replicate" + ISMultiInstanceUtil.FILE_SEPARATOR
							+ "inbound" + ISMultiInstanceUtil.FILE_SEPARATOR
							+ packageFile);
			logger.info("Inbound package file is: " + inboundPkgFile);

			Set<Map.Entry<File,File>> directoriesSet = dirs.entrySet();
			Iterator<Map.Entry<File,File>> pairIterator = directoriesSet.iterator();
			while(pairIterator.hasNext()) {
				Map.Entry<File,File> dirPair = pairIterator.next();
				File filePackage = dirPair.getKey();
				File fileBackup = dirPair.getValue();
				logger.info(ISMultiInstanceUtil.TARGET_PACKAGE_DIR + " is:" + filePackage);
				if (inboundPkgFile.exists() && filePackage.exists()) {
					try {
						logger.console("Taking backup of "
								+ filePackage + " to " + fileBackup);
						boolean pkgBackup = false;
						// With skipConfig "true", the top-level config folder is not backed up,
						// which matches the skipFolder argument on the delete instruction, so
						// rollback does not remove a config folder it never saved.
						if (skipConfig != null && "true".equals(skipConfig)) {
							pkgBackup = copyDirectory(filePackage, fileBackup,
									logger, false);
						} else {
							pkgBackup =  CopyDirectoryAction
									.copyDirectory(filePackage, fileBackup,
											logger, false);
						}
						if (!pkgBackup) {
							// Failing here aborts before any install runs; the outer catch reports
							// an error status.
							throw new Exception(
									ISMultiInstanceUtil.COULD_NOT_BE_BACKEDUP + " " +
											filePackage + " from " +
											"salvage" + " directory.");
						}
					} catch (Exception ioe) {
						throw ioe;
					}
				}
			}

			Iterator<Map.Entry<File,File>> installIterator = directoriesSet.iterator();
			Set<File> reachedDirs = new HashSet<File>();
			while(installIterator.hasNext()) {
				File fP = installIterator.next().getKey();
				logger.console(ISMultiInstanceUtil.INSTALL_PACKAGE_MESSAGE + " " + fP);
				 status =
					installPackage(context, args, fP);
				// 150 means the inbound package file is missing: nothing was backed up or changed.
				if (status != 150) {
					reachedDirs.add(fP);
				}
				// The loop goes on only after status 148 or 149; any other value ends it, and the
				// status of that last call decides the outcome below.
				if (status != 148) {
					if (status != 149) {
						//Stop on failure
						break;
					}
				}
			}
			// Every directory the install reached gets uninstall instructions, so a failure on a
			// later directory still lets rollback restore the earlier ones. The OK status and
			// archiving happen only if the last install returned 148.
			if (!reachedDirs.isEmpty()) {
				Iterator<Map.Entry<File,File>> uninstallIterator = directoriesSet.iterator();
				while(uninstallIterator.hasNext()) {
					Map.Entry<File,File> temp = uninstallIterator.next();
					File fP = temp.getKey();
					File fB = temp.getValue();

					if (fP.exists() && reachedDirs.contains(fP)) {
						logger.console(ISMultiInstanceUtil.CREATING_UNINSTALL_INSTRUCTION + " package dir is " + fP +
								"backup dir is" + fB);

						// Rollback first deletes the installed directory and then copies the
						// backup back over the same path, both in uninstall.phase4.
						IInstruction instructionDel = FixFrameworkUtil
								.createInstruction("deleteDirectory",
										"uninstall.phase4");
						if (skipConfig != null && "true".equals(skipConfig)) {
							instructionDel.addArg("skipFolder",
									"config");
						}
						instructionDel.addArg("target", fP.getAbsolutePath());
						response.addUnInstallInstruction(instructionDel);

						IInstruction instruction = FixFrameworkUtil
								.createInstruction("copyDirectory",
										"uninstall.phase4");

						instruction.addArg("source", fB.getAbsolutePath());
						instruction.addArg("target", fP.getAbsolutePath());
						response.addUnInstallInstruction(instruction);
						logger.info(ISMultiInstanceUtil.UNINSTALL_INSTRUCTION_CREATED);
						// A 148 from the last install marks success and moves the inbound file
						// into the archive directory.
						if (status == 148) {
							response.setStatus(Status.OK_STATUS);
							logger.info(ISMultiInstanceUtil.PACKAGE_INSTALL_SUCCESS);
							logger.info(ISMultiInstanceUtil.MOVE_SRC_TO_ARCHIVE);
							String archivedFileName = ISUtil.moveToArchive(inboundPkgFile, ISUtil.getArchiveDir(context));
							if (archivedFileName != null) {
								logger.info(ISMultiInstanceUtil.MOVED_TO_ARCHIVE);
							}
						}
					}
				}
			}
			// A 149 from the last install also counts as success, but the inbound file is not
			// archived.
			if (status == 149) {
				response.setStatus(Status.OK_STATUS);
			}
		} catch (Exception ex) {
			// Severity 4 is the Eclipse IStatus ERROR level; the message and cause are kept.
			response.setStatus(new Status(4,
					"com.zallador.fixinstall.shared.actions", ex.getMessage(),
					ex));
			
		}

		return response;
	}



	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return ISMultiInstanceUtil.INSTALL_PACKAGE_MESSAGE + " " + args.get("packageFile");		
	}

	    /**
	     * For instance default and package WmFoo, this gives
	     * IntegrationServer/instances/default/packages/WmFoo under the installation base.
	     */
	    private static File getPackageDirectory(IFixActionContext context, String componentDir,
				String instance, String packageName, boolean isMultiInstance) {

		    return new File(context.getTargetInstallation().getBaseDirectory(), componentDir
					+ ISMultiInstanceUtil.FILE_SEPARATOR + "instances" + ISMultiInstanceUtil.FILE_SEPARATOR
					+ instance + ISMultiInstanceUtil.FILE_SEPARATOR + "packages" + ISMultiInstanceUtil.FILE_SEPARATOR
					+ packageName);
                }


    private static File getBackupDirectory(IFixActionContext context, String instanceName) {
        return new File(context.getBackupStore(), instanceName);
    }

    /**
     * Copies directory and its contents but will avoid config directory
     */
    static boolean copyDirectory(File srcDir, File dstDir, IFixLogger logger, boolean preservePermission)
            throws IOException {
        boolean success = false;

        // The destination is created only when the source is a directory; if mkdirs fails, false
        // is returned before any child is copied.
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                success = dstDir.mkdirs();

                if (!success) {
                    return (false);
                }
            }
        }

        String[] children = srcDir.list();

        for (String element : children) {
            // Only a direct child named config, in any letter case, is skipped; nested config
            // folders are copied like anything else.
            if (!element.equalsIgnoreCase("config")) {
                success = CopyDirectoryAction.copyDirectory(new File(srcDir, element), new File(dstDir, element),
                        logger, preservePermission);

                // The first child that fails ends the copy with false, and children already copied
                // stay in place.
                if (!success) {
                    return (false);
                }
            }
        }

        return (true);
    }
}
