/*
 * Installs a package archive from the replicate/inbound directory into an existing package
 * directory under IntegrationServer or InfrastructureDC. If any instances are reported, the whole
 * job goes to the multi-instance action instead. Otherwise the current package directory is backed
 * up first. Then installPackage reads manifest.rel from the archive and picks either a partial
 * install (delete the listed files, then overwrite entries) or a full extraction, and afterwards
 * rewrites manifest.v3. Results are int codes, and only 148 makes the action register uninstall
 * instructions and move the archive to the archive directory.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;
import com.zallador.fixinstall.products.common.panels.ISUtil;
import com.wm.util.Files;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PackageInstallAction implements IFixAction {

	/**
	 * These keys appear in both manifest.rel and manifest.v3. Each holds a nested Values whose
	 * keys are service names; the values are not read.
	 */
	private static final String START_UP_SERVICES = "startup_services";
	private static final String SHUT_DOWN_SERVICES = "shutdown_services";

	@Override
	public String getName() {
		return "installPackage";
	}

	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		// Every call goes through the static method, so other callers can reuse the same logic
		// without an instance.
		return executeInstallWithoutISRunning(context, args);
	}

	public static IFixActionResponse executeInstallWithoutISRunning(IFixActionContext context, Map<String, String> args) {

		// If any instance is found, the multi-instance action handles the whole install and
		// nothing below runs.
		if (!(ISMultiInstanceUtil.getAllInstances(context).isEmpty())) {
			PackageInstallMultiInstanceAction instance = new PackageInstallMultiInstanceAction();
			return instance.execute(context, args);
		} else {
			IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
			IFixLogger logger = context.getLogger();
			// The status stays -1 unless installPackage returns. Only 148 leads to an OK status
			// and uninstall instructions.
			int status = -1;
			String packageFile = args.get("packageFile");
			String packageName = args.get("packageName");
			// Archives are installed from either IS or DC
			String componentDir;
				logger.console("Installing IS package " + packageFile);
				boolean pkgBackup = false;
				// InfrastructureDC is used only when the target product is InfrastructureDC and
				// the package is WmBrokerDC or WmISDC. For example, product InfrastructureDC with
				// package WmFoo still resolves to IntegrationServer. installPackage and
				// installPackageZip repeat this test to rebuild the same paths, so the three
				// copies must agree.
				if(context.getTargetProduct().getId().equals("InfrastructureDC") && (("WmBrokerDC".equals(packageName) || "WmISDC".equals(packageName)))) {
					componentDir = "InfrastructureDC";
				}else {
					componentDir = "IntegrationServer";
				}
				File backupDir = new File(context.getBackupStore(), packageName);
				File packageDir = new File(context.getTargetInstallation().getBaseDirectory(), componentDir + File.separator + "packages"
						+ File.separator + packageName);
		
				File inboundPkgFile = new File(context.getTargetInstallation().getBaseDirectory(), componentDir + File.separator + "replicate"
						+ File.separator + "inbound" + File.separator + packageFile);
				logger.info("Inbound package file is: " + inboundPkgFile);
				logger.info("Target package directory is:" + packageDir);

				try {
					try {

						// The backup is taken before anything is changed, so the uninstall
						// copyDirectory instruction has a source. A failed backup throws, the
						// outer catch sets an ERROR status, and the package is left untouched.
						pkgBackup = CopyDirectoryAction.copyDirectory(packageDir, backupDir, logger,false);

						if (!pkgBackup) {
							throw new Exception("Could not be backed up " + packageName + " from salvage directory.");
						}

					} catch (Exception ioe) {
						throw ioe;
					}
					status = installPackage(context, args, packageDir);
					if (status == 148) {
						// Both instructions run in uninstall.phase4 and are added in this order.
						// The installed directory is deleted first, then the backup is copied back
						// into its place.
						IInstruction instructionDel = FixFrameworkUtil.createInstruction("deleteDirectory", "uninstall.phase4");
						instructionDel.addArg("target", packageDir.getAbsolutePath());
						response.addUnInstallInstruction(instructionDel);
		
						IInstruction instruction = FixFrameworkUtil.createInstruction("copyDirectory", "uninstall.phase4");
						instruction.addArg("source", backupDir.getAbsolutePath());
						instruction.addArg("target", packageDir.getAbsolutePath());
		
						response.addUnInstallInstruction(instruction);
						logger.info("unInstall instructions added");
		
						response.setStatus(Status.OK_STATUS);
						logger.info("status is Okay for package installation");
						//Move archive to archive dir 
						logger.info(ISMultiInstanceUtil.MOVE_SRC_TO_ARCHIVE);
						// The archive leaves the inbound directory only after a successful
						// install. A null return means it was not moved, and only a successful
						// move is logged.
						String archivedFileName = ISUtil.moveToArchive(inboundPkgFile, ISUtil.getArchiveDir(context));
						if (archivedFileName != null) {
							logger.info(ISMultiInstanceUtil.MOVED_TO_ARCHIVE);
		
						}
					}
				} catch (Exception ex) {
					// Any exception, including a failed backup, becomes an ERROR status carrying
					// its message and cause.
					response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
				}
			
			return response;
		}
	}

	public static int installPackage(IFixActionContext context, Map<String, String> args, File pkgDir) {
		IFixLogger logger = context.getLogger();
		String packageFile = args.get("packageFile");
		String packageName = args.get("packageName");
		
		int result = -1;
		String componentDir;
		// Archives are installed from either IS or DC
		if(context.getTargetProduct().getId().equals("InfrastructureDC") && (("WmBrokerDC".equals(packageName) || "WmISDC".equals(packageName)))) {
			componentDir = "InfrastructureDC";
		}else {
			componentDir = "IntegrationServer";
		}
		File inboundDir = new File(context.getTargetInstallation().getBaseDirectory(), componentDir + File.separator + "replicate"
				+ File.separator + "inbound" + File.separator + packageFile);

		logger.info("Package file name: " + inboundDir);
		logger.info("Package Directory name: " + pkgDir);
		
		try {
			// Both the archive and the package directory must already exist, so this only updates
			// an installed package. A missing archive gives 150; a missing package directory gives
			// 149.
			if (inboundDir.exists() && pkgDir.exists()) {

				// The manifest is an empty Values when the archive has no root manifest.rel or
				// cannot be opened. In that case type is null and the else branch below runs.
				Values manifest = getManifestFromZip(inboundDir, logger);
				String type = (manifest).getString("type");
				String targetName = (manifest).getString("target_pkg_name");

				if (type != null) {
					// Any type other than "partial" is treated as a full install.
					if (type.equals("partial")) {
						result = partialPackageInstall(packageName, inboundDir, pkgDir, manifest, logger);
						if (result == 148) {
							// The manifest is updated only after a successful install. The false
							// flag selects the patch-history path rather than overwriting the
							// top-level fields.
							updatePackageManifest(targetName, pkgDir, manifest, false, logger);
						}

					} else {
						result = installPackageZip(context, args, pkgDir);
						if (result == 148) {
							updatePackageManifest(targetName, pkgDir, manifest, true, logger);
						}
					}
				} else {

					logger.error("Manifest.rel file is missing, so patch history can not be retain");
					// Without a manifest the archive is still fully extracted, but manifest.v3 is
					// not updated. Every non-success code is collapsed to 151.
					result = installPackageZip(context, args, pkgDir);
					if (result != 148) {
						result = 151;
					}
				}
			} else {
				if (!inboundDir.exists()) {
					result = 150;
				} else {
					result = 149;
				}
				
			}

		} catch (IOException e) {
		}
		return result;
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return "Installing IS Package " + args.get("packageFile");
	}

	/**
	 * Only an entry whose whole name equals manifest.rel matches, so it must sit at the archive
	 * root. It is copied to a temporary file, decoded with XMLCoder, and the temporary file is
	 * deleted.
	 */
	public static Values getManifestFromZip(File src, IFixLogger logger) {
		Values manifest = new Values();
		ZipFile zf = null;

		try {
			zf = new ZipFile(src);
			Enumeration<? extends ZipEntry> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String name = getFileName(entry.getName());
				if (name.equals("manifest.rel")) {
					logger.debug("manifest.rel file is found and being extracted to a temp dir");
					// The temporary file is written beside the archive in the inbound directory.
					// Any existing file there named manifest.rel is overwritten and then deleted.
					File maniFile = new File(src.getParent(), name);

					InputStream in = null;
					OutputStream out = null;

					try {
						in = zf.getInputStream(entry);
						out = new BufferedOutputStream(new FileOutputStream(maniFile));
						byte[] buffer = new byte[1024];
						int len;

						while ((len = in.read(buffer)) >= 0) {
							out.write(buffer, 0, len);
						}
						out.flush();
					} catch (IOException e1) {
						logger.debug("could not read the manifest file " + src);
					} finally {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
					}

					XMLCoder coder = new XMLCoder();
					manifest = (Values) coder.readFromFile(maniFile);
					CommonFileUtil.delete(maniFile);
					// Only the first matching entry is used.
					break;
				}
			}
		} catch (IOException ex) {
			logger.debug("tryig to read the manifest file but could not find " + src);
			// If the zip cannot be opened, the empty Values is returned, which callers treat as
			// having no type.
			return manifest;
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		}
		return manifest;
	}

	private static int partialPackageInstall(String pkgName, File src, File pkgDir, Values manifest, IFixLogger logger) {

		// files_to_delete paths are resolved against pkgDir. A path is deleted only if it exists
		// and Files.isChildOf accepts it. A failed delete, such as on a non-empty directory, is
		// ignored without logging.
		String[] delNames = (String[]) manifest.get("files_to_delete");
		if (delNames != null) {
			for (String delName : delNames) {
				File delf = new File(pkgDir, delName);
				boolean isChild = Files.isChildOf(pkgDir, delf);
				if (delf.exists() && isChild) {
					boolean del = delf.delete();
					if (del) {
						logger.info(delf.getName() + " is delated");
					}
				}
			}
		}

		ZipFile zf = null;
		try {
			zf = new ZipFile(src);
		} catch (ZipException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The deletions above have already happened, so a zip that fails to open returns 151 with
		// those files removed.
		if (zf == null) {
			logger.error("Unable to open zip file: " + src.getAbsolutePath());
			return 151;
		}
		Enumeration<? extends ZipEntry> e = zf.entries();
		while (e.hasMoreElements()) {
			ZipEntry ze = e.nextElement();
			// Directory entries are skipped; parent directories are created for each file below.
			if (ze.isDirectory()) {
				continue;
			}
			String filename = getFileName(ze.getName());
			// Any entry whose path contains manifest.rel is skipped. For example,
			// docs/manifest.rel.bak is not extracted either.
			if (filename.indexOf("manifest.rel") < 0) {
				File nf = new File(pkgDir, filename);

				InputStream in = null;
				OutputStream out = null;
				try {
					// Entries that resolve outside pkgDir are skipped. The continue still runs the
					// finally block, with both streams null.
					if (!isInsideDir(pkgDir, nf)) {
						logger.error("Skipping entry outside package directory: " + ze.getName());
						continue;
					}
					in = zf.getInputStream(ze);
					// The parent is created only for a new file, because an existing file's parent
					// already exists.
					if (!nf.exists()) {
						String parent = nf.getParent();
						File pfile = new File(parent);
						if (!pfile.exists()) {
							CommonFileUtil.create(pfile);
						}
					}
					out = new BufferedOutputStream(new FileOutputStream(nf));
					byte[] buffer = new byte[1024];
					int len;

					while ((len = in.read(buffer)) >= 0) {
						out.write(buffer, 0, len);
					}
				} catch (FileNotFoundException e1) {
					logger.error(e1.getMessage());
					// The first entry that fails aborts with 151. Entries written before it stay
					// overwritten.
					return 151;
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					return 151;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e1) {
							logger.error(e1.getMessage());
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e1) {
							logger.error(e1.getMessage());
						}
					}
				}
			}
		}
		try {
			zf.close();
		} catch (IOException e1) {
			logger.error(e1.getMessage());
			return 151;
		}
		// 148 is returned only after every entry is written and the zip closes.
		return 148;
	}

	/**
	 * Converts the zip '/' separator to the platform separator. For example, ns/a/node.ndf becomes
	 * ns\a\node.ndf on Windows and is unchanged on Unix.
	 */
	public static final String getFileName(String fn) {
		fn = fn.replace('/', File.separatorChar);
		return fn;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding a trailing
	 * separator stops a sibling prefix from matching: base /pkgs/Foo rejects /pkgs/FooBar/x but
	 * accepts /pkgs/Foo/x and /pkgs/Foo itself.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Each name becomes a key with a null value, matching getServicesFromManifest, which reads
	 * only keys. A null set gives a null result.
	 */
	public static Values valuesFromSet(Set<String> setOfString) {
		Values v = null;
		if (setOfString != null) {
			v = new Values();
			for (String newData : setOfString) {
				v.put(newData, null);
			}
		}
		return v;
	}

	// Updates the manifest.v3 of the target for the installed archive.
	public static void updatePackageManifest(String pkgname, File pkgDir, Values relman, boolean type, IFixLogger logger)
			throws IOException {

		// installName is written only on a full install. The partial branch records the archive's
		// own name in the history instead.
		String installName = (relman).getString("target_pkg_name");
		String name = (relman).getString("name");
		String version = (relman).getString("version");
		String build = (relman).getString("build");
		String description = (relman).getString("description");
		String time = (relman).getString("time");
		String jvm = (relman).getString("jvm_version");
		String publisher = (relman).getString("publisher");
		String patches = (relman).getString("patch_nums");
		String patchHistoryRetention = (relman).getString("retainPatchHistory");
		String classLoader = (relman).getString("classloader");
		String subsystem = (relman).getString("subsystem");
		LinkedHashSet<String> startUpServicesSet = getServicesFromManifest(relman, START_UP_SERVICES);
		LinkedHashSet<String> shutDownServicesSet = getServicesFromManifest(relman, SHUT_DOWN_SERVICES);
		File dir = pkgDir;
		File man = new File(dir, "manifest.v3");

		XMLCoder coder = new XMLCoder();
		// manifest.v3 must already exist in pkgDir. It is rewritten in place at the end.
		Values manValues = (Values) coder.readFromFile(man);
		// classloader is copied only when it is "package", in any case; other values leave the
		// existing setting. subsystem overrides whenever it is present.
		if (classLoader != null && classLoader.equalsIgnoreCase("package")) {
			manValues.put("classloader", classLoader);
		}
		if (subsystem != null) {
			manValues.put("subsystem", subsystem);
		}

		// Existing services come first and the archive's are appended, with duplicates dropped.
		// For example, v3 {a,b} plus archive {b,c} gives {a,b,c}. An archive with no services
		// leaves the key untouched.
		if (!startUpServicesSet.isEmpty()) {
			LinkedHashSet<String> startUpServicesV3Set = getServicesFromManifest(manValues, START_UP_SERVICES);
			startUpServicesV3Set.addAll(startUpServicesSet);
			manValues.put(START_UP_SERVICES, valuesFromSet(startUpServicesV3Set));
		}

		if (!shutDownServicesSet.isEmpty()) {
			LinkedHashSet<String> shutDownServicesV3Set = getServicesFromManifest(manValues, SHUT_DOWN_SERVICES);
			shutDownServicesV3Set.addAll(shutDownServicesSet);
			manValues.put(SHUT_DOWN_SERVICES, valuesFromSet(shutDownServicesV3Set));
		}

		// A full install overwrites these top-level fields with the archive's values.
		if (type) {
			logger.info("Updating package manifest for full installation");
			(manValues).put("name", installName);
			(manValues).put("version", version);
			(manValues).put("build", build);
			(manValues).put("description", description);
			(manValues).put("time", time);
			(manValues).put("jvm_version", jvm);
			(manValues).put("publisher", publisher);
			(manValues).put("patch_nums", patches);
			boolean clearHistory = false;
			// History is kept only when retainPatchHistory equals "yes", in any case. A null or
			// any other value removes patch_history.
			if (patchHistoryRetention != null && patchHistoryRetention.equalsIgnoreCase("yes")) {
				clearHistory = false;

			} else {
				clearHistory = true;
			}

			if (clearHistory && manValues.containsKey("patch_history")) {
				(manValues).remove("patch_history");
			}
		} else {
			logger.info("Updating package manifest for partial installation");
			// A partial install leaves the top-level fields alone and appends a history entry
			// built from the archive's metadata.
			Values addv = new Values();
			addv.put("name", name);
			addv.put("version", version);
			addv.put("build", build);
			addv.put("description", description);
			addv.put("time", time);
			addv.put("jvm_version", jvm);
			addv.put("publisher", publisher);
			addv.put("patch_nums", patches);

			// Entries with the same name as the new one are dropped and the new entry goes last.
			// For example, history [P1,P2] when installing P1 becomes [P2,P1].
			Values[] history = (Values[]) (manValues).get("patch_history");

			Vector<Values> v = new Vector<Values>();
			if (history != null) {
				for (Values element : history) {
					String patchname = element.getString("name");
					// An older history entry without a name is kept as it is.
					if (patchname == null || !patchname.equals(name))
						v.addElement(element);
				}
			}
			v.addElement(addv);

			Values[] newhistory = new Values[v.size()];

			v.copyInto(newhistory);

			(manValues).put("patch_history", newhistory);
		}

		coder.writeToFile(man, manValues);
		logger.info("Patch history is updated");

	}

	/**
	 * Always returns a set, empty when the key is absent, so callers can use isEmpty and addAll
	 * without null checks.
	 */
	public static LinkedHashSet<String> getServicesFromManifest(Values relman, String serviceType) {
		LinkedHashSet<String> servicesSet = new LinkedHashSet<String>();
		Values startUpServices = (Values) (relman).get(serviceType);
		if (startUpServices != null) {
			String[] startUpServicesKeys = (startUpServices).getValueKeys();
			for (String services : startUpServicesKeys) {
				servicesSet.add(services);
			}
		}
		return servicesSet;
	}

	/**
	 * Streams every archive entry into pkgDir, overwriting existing files. Files not in the
	 * archive are never removed.
	 */
	public static int installPackageZip(IFixActionContext context, Map<String, String> args, File pkgDir) {
		IFixLogger logger = context.getLogger();
		String packageFile = args.get("packageFile");
		String packageName = args.get("packageName");
		logger.info("installPackageZip is called since manifest.rel could not found in: " + packageFile);
		String componentDir;
		if(context.getTargetProduct().getId().equals("InfrastructureDC") && (("WmBrokerDC".equals(packageName) || "WmISDC".equals(packageName)))) {
			componentDir = "InfrastructureDC";
		}else {
			componentDir = "IntegrationServer";
		}
		File inboundDir = new File(context.getTargetInstallation().getBaseDirectory(), componentDir + File.separator + "replicate"
				+ File.separator + "inbound" + File.separator + packageFile);
		
		logger.info("Package file name: " + inboundDir);
		logger.info("Package Directory name: " + pkgDir);
		FileInputStream fis = null;
		OutputStream fo = null;
		ZipInputStream zis = null;
		try {
			fis = new FileInputStream(inboundDir);
			zis = new ZipInputStream(fis);
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					String dirName = getFileName(ze.getName());
					File dir = new File(pkgDir + File.separator + dirName);
					// Directory entries are created only when they resolve inside pkgDir.
					if (!isInsideDir(pkgDir, dir)) {
						logger.error("Skipping entry outside package directory: " + ze.getName());
						continue;
					}
					if (!dir.exists()) {
						CommonFileUtil.create(dir);
					}
					continue;
				}
				String name = getFileName(ze.getName());
				if (!isInsideDir(pkgDir, new File(pkgDir, name))) {
					logger.error("Skipping entry outside package directory: " + ze.getName());
					continue;
				}
				// The entry name is split into parent path and file name, and the file is rebuilt
				// under pkgDir with its parent created if needed.
				File wrkfil = new File(name);
				String parentpath = wrkfil.getParent();
				File pp = pkgDir;
				if (parentpath != null) {
					pp = new File(pkgDir, parentpath);
					if (!pp.exists()) {
						CommonFileUtil.create(pp);
					}
				}
				File nf = new File(pp, wrkfil.getName());
				fo = new BufferedOutputStream(new FileOutputStream(nf));

				byte[] buffer = new byte[2048];
				int len;
				// zis.read returns -1 at the end of the current entry, so this loop copies exactly
				// one entry.
				while ((len = zis.read(buffer)) >= 0) {
					fo.write(buffer, 0, len);
				}
				fo.flush();
				fo.close();
				// fo is cleared after closing so the finally block closes it only when a write
				// fails midway.
				fo = null;
			}

		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			// The first failure stops extraction with 151. Entries written before it remain on
			// disk.
			return 151;
		} catch (IOException e) {
			logger.error(e.getMessage());
			return 151;
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}

			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
			}

		}

		return 148;
	}

}
