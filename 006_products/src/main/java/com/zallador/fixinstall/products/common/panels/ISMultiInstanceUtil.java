package com.zallador.fixinstall.products.common.panels;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.ISharedContext;
import com.zallador.fixinstall.products.resources.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class ISMultiInstanceUtil {

	public static final String FILE_SEPARATOR = File.separator;
	public static final String INTEGRATION_SERVER = "IntegrationServer";
	public static final String INFRASTRUCTURE_DC = "InfrastructureDC";
	public static final String INSTALL_PACKAGE_MULTI_INSTANCE_INSTRUCTION_NAME = "installPackageMultiInstance";
	public static final String EXTRACT_IS_MULTI_INSTANCE_INSTRUCTION_NAME = "extractISMultiInstance";
	public static final String INSTALL_PACKAGE_MESSAGE = Messages.ISMultiInstanceUtil_INSTALL_IS_PCG;
	public static final String PACKAGE_INSTALL_SUCCESS = Messages.ISMultiInstanceUtil_IS_PCG_INSTALLED;
	public static final String INBOUND_PACKAGE_FILE = "Inbound package file";
	public static final String TAKING_BACKUP = "Taking backup";
	public static final String MISSING_PACKAGE = Messages.IS_PCG_MISSING;
	public static final String MISSING_PACKAGE_UNDER_INSTANCE = Messages.ISMultiInstanceUtil_PCG_MISSING;
	public static final String CREATING_UNINSTALL_INSTRUCTION = Messages.ISMultiInstanceUtil_UNINSTALL_INST;
	public static final String UNINSTALL_INSTRUCTION_CREATED = Messages.ISMultiInstanceUtil_ADDED_UNINSTALL_INST;
	public static final String MOVE_SRC_TO_ARCHIVE = Messages.ISMultiInstanceUtil_MOVE_SOURCE;
	public static final String MOVED_TO_ARCHIVE = Messages.ISMultiInstanceUtil_SOURCE_FILE_ARCH;
	public static final String COULD_NOT_BE_BACKEDUP = Messages.ISMultiInstanceUtil_PCG_NO_BCKUP;
	public static final String TARGET_PACKAGE_DIR = Messages.ISMultiInstanceUtil_TARGET_PCG;
	public static final String TARGET_DIR_DOESNOT_EXIST = Messages.ISMultiInstanceUtil_TARGET_PCG_NOT_FOUND;
	public static final String FAILED_CREATE_DIR = Messages.ISMultiInstanceUtil_FAILED_DIR_CREATE;
	public static final String SET_EXECUTE_PERM_TO_FILE = Messages.ISMultiInstanceUtil_SET_EXEC_PERM;
	public static final String PACKAGES_DIR = "packages";
	public static final String REPLICATE_DIR = "replicate";
	public static final String INBOUND_DIR = "inbound";
	public static final String SALVAGE_DIR = "salvage";
	public static final String BACKUP_DIR = "Backup";
	public static final String INSTANCES_DIR = "instances";
	/**
	 * Built from the platform separator, for example "IntegrationServer/instances" on Unix.
	 */
	private static final String IS_INSTANCE_DIR = INTEGRATION_SERVER + FILE_SEPARATOR + INSTANCES_DIR;
	public static final String PROFILES_INSTANCE_DIR = "profiles";
	public static final String PROFILES_INSTANCE_START = "IS_";
	public static final String PARAMETER = "parameter";
	public static final String INSTANCE_NAME_PARAMETER = "-Dinstance.name=";
	public static final String MULTI_INSTANCE_START_SCRIPT_ACTION = "multiInstanceStartScript";
	public static final String IS_PACKAGE_CONFIG_FOLDER = "config";
	public static final String SKIP_CONFIG_FOLDER = "skipConfig";
    public static final String SKIP_FOLDER = "skipFolder";
    public static final String PIE_CORE_PRODUCT = "PIECore";
    public static final String MSC_PRODUCT = "MSC";
    public static final String DELETE_MULTIINSTANCE_FILE = "multiInstanceDelete"; 
	
	/**
	 * Names under an instance directory that are left out of multi-instance processing.
	 */
	private static final String IGNORE_LIST[] = { "lib", "is_instance.bat", "is_instance.xml", "template.zip", "logs", "is_instance.sh", "custom_wrapper.conf.template" };


	/**
	 * Utilty to return the instance list from Fix Install provided instruction context reference.
	 * Instances are the names of the IS_ prefixed directories under profiles, without the prefix.
	 * @param context the reference to context of current API instruction being executed.
	 * @return the instance names
	 */
	public static Collection<String> getAllInstances(IFixActionContext context) {
		String installBaseDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();

		return getAllInstances(installBaseDir);
	}

	/**
	 * Utilty to return the instance list from Fix Install provided shared context reference.
	 * Instances are the names of the IS_ prefixed directories under profiles, without the prefix.
	 * @param context the shared context reference which is common for all the products being updated by fix install.
	 * @return the instance names
	 */
	public static Collection<String> getAllInstances(ISharedContext context) {
		String installBaseDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();

		return getAllInstances(installBaseDir);
	}

	/**
	 * Utilty to return the list of instances under profiles in the provided installation directory.
	 * Instances are the names of the IS_ prefixed directories under profiles, without the prefix.
	 * @param installBaseDirString The installation directory.
	 * @return the instance names
	 */
	public static Collection<String> getAllInstances(String installBaseDirString) {

		// Instances are read from the profiles folder, not from IntegrationServer/instances.
		File instanceDir = new File(installBaseDirString + FILE_SEPARATOR + PROFILES_INSTANCE_DIR);
		
		// list() returns null when profiles is missing or unreadable, which gives an empty result
		// instead of an exception.
		String[] files = instanceDir.list()!=null?instanceDir.list():new String[0];
		Collection<String> tempInstance = new ArrayList<String>( Arrays.asList(files)); 

		Collection<String> instances = new ArrayList<String>();
		Iterator<String> itr = tempInstance.iterator();
		while(itr.hasNext()){
			String temp = itr.next();
			// only IS_ prefixed profiles are instances; strip the prefix
			if(temp.startsWith(PROFILES_INSTANCE_START))
				{
					// 3 is the length of "IS_", so "IS_default" becomes "default". A bare "IS"
					// directory is not an instance.
					instances.add(temp.substring(3));
				}	
			
		}

		return instances;
	}

	 /**
	  * Unlike getAllInstances, the IS_ prefix is kept, for example "IS_default".
	  */
	 public static Collection<String> getProfilesAllInstances(IFixActionContext context) {
		 String installBaseDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		 
		 File instanceDir = new File(installBaseDir + FILE_SEPARATOR + PROFILES_INSTANCE_DIR);		 
		 
		 String[] files = instanceDir.list() != null?instanceDir.list() : new String[0];
		 Collection<String> instances = new ArrayList<String> ( Arrays. asList(files) );
		 Iterator<String> itr = instances.iterator();
		 
		 while (itr.hasNext())
		 {
			 String temp = itr.next();							
				if (!temp.startsWith(PROFILES_INSTANCE_START)) {
					// Removes entries through the iterator, since removing from the list during
					// iteration would throw.
					itr.remove();
				}
		 }
		 
		return instances;
	}
	
	
}
