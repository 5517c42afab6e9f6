/*
 * Builds a JSON snapshot of the current installation and writes it to a timestamped file in the
 * inventory folder under the SUM home directory. inventoryGenerate drives the whole run:
 * loadProfile finds the matching regular p2 profile and builds the InstallationImpl,
 * loadInstalledIUs splits the latest fix units into fixes and support patches, and createJSON
 * assembles environment, fixes, support patches and products before the folder is created, the
 * name built and the file saved. The steps share state through fields such as profile,
 * installation, machineName, inventoryFileDir and inventoryFileName, so they depend on running in
 * that order.
 */
package com.zallador.fixinstall.core.inventory;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EnvironmentDetails;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for generating Inventory JSON file.
 */
public class InventoryGenerator {

	/**
	 * A unit counts as a support patch only when this property holds exactly the string "true"; a
	 * missing or other value makes it a fix.
	 */
	private static final String TYPE_CUSTOMDIAGNOSER = "com.zallador.wm.type.customdiagnoser";

	/**
	 * Used both as the info log text and as the error status message when no profile matches.
	 */
	private static final String PROFILE_DOESN_T_EXIST = "Profile doesn't exist...";
	private AppContext appContext;
	private InstallationImpl installation;
	/**
	 * Assigned only inside matchProfile, so it stays null when no profile matched; it is still
	 * passed to InstallationImpl.
	 */
	private IProfile profile;
	private IFixLogger logger;
	/**
	 * Both lists are filled by loadInstalledIUs and written by createJSON as the
	 * installedSupportPatches and installedFixes arrays.
	 */
	private ArrayList<IInstallableUnit> installedSupportPatches;
	private Collection<IInstallableUnit> installedFixes;
	/**
	 * Holds the full absolute path of the file, not just its name.
	 */
	private String inventoryFileName;
	private File inventoryFileDir;
	/**
	 * Captured in loadProfile, used to match profiles and written under the Hostname key.
	 */
	private String machineName;

	public InventoryGenerator(AppContext appContext){
		this.appContext = appContext;
		logger = appContext.getLogger();
		installedSupportPatches = new ArrayList<>();
		installedFixes = new ArrayList<>();
	}

	/**
	 * This methods loads current installation details including,
	 * Installed Fixes, Installed Products and Environment details. 
	 * It creates JSON object and persists it as a file.
	 * 
	 * @return status of computing inventory profile
	 */
	public IStatus inventoryGenerate() {
		IStatus status = Status.OK_STATUS;
		logger.debug("-> generateProfile");

		try {
			// Any exception from loadProfile, including an IOException from matchProfile, becomes
			// an ERROR status instead of propagating, so the method still goes on to decide
			// whether a partial file can be written.
			status = loadProfile();
		} catch (Exception e) {
			logger.error("Error in loading profile - " + e.getMessage());
			status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in loading profile - " + e.getMessage());	
		}		

		if(status.isOK()){
			// Units are queried only after a successful profile load, because profile is null
			// otherwise.
			loadInstalledIUs();
		}else{
			logger.debug("Loading profile status message - " + status.getMessage());
			logger.debug("Only installed products and env details will be added in the Inventory file.");
		}

		// installation is null when loadProfile threw before creating it or the install directory
		// is null; an OK status is turned into an error, while an existing error status is
		// returned unchanged.
		if(installation == null){
			return status.isOK() ? new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Installation details are not available.") : status;
		}
		// A run with no matched profile still writes environment and product data, with empty fix
		// and support patch arrays.
		JSONObject json = createJSON();
		status = createInventoryFileFolder();
		if(!status.isOK()){
			return status;
		}		
		// Must run after createInventoryFileFolder, because it reads the inventoryFileDir set
		// there.
		generateInventoryName();
		// The save status replaces any earlier profile error, so a run without a profile reports
		// success once the file is written.
		status = saveJSONInFile(json, inventoryFileName);

		logger.debug("<- generateProfile");

		return status;
	}

	/**
	 * This method creates "inventory" folder inside SUM_HOME, so that
	 * inventory JSON file can be stored in it.
	 */
	private IStatus createInventoryFileFolder(){
		inventoryFileDir = new File(Settings.getSumHomeDir(), IInventoryFileConstants.INVENTORY_FILE_FOLDER);

		if(!inventoryFileDir.exists()){
			// mkdirs also creates missing parent folders; a false result is reported as an error
			// status.
			boolean isDirCreated = inventoryFileDir.mkdirs();

			if(!isDirCreated){
				logger.error("Can not create directory - " + inventoryFileDir.getAbsolutePath());
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Can not create folder for inventory file.");
			}
		}

		return Status.OK_STATUS;		
	}


	/**
	 * This method generates Inventory JSON file name. 
	 */
	private void generateInventoryName(){

		logger.debug("-> generateProfileName");

		StringBuilder fileName = new StringBuilder();

		String fileDirectory = inventoryFileDir.getAbsolutePath();

		fileName.append(fileDirectory);
		fileName.append(File.separator); 

		// The name has the form dir/platform_host_release_timestamp; for platform P, host H and
		// license version 10.5 it becomes P_H_10.5_ followed by the date and time.
		String osType = installation.getEnvDetails().getPlatform();
		fileName.append(osType);
		fileName.append('_');

		//Pick machine name
		String hostname = CoreUtil.getLocalHostName(logger);
		fileName.append(hostname);
		fileName.append('_');

		//Pick Release Version
		if(installation.getInstalledProduct(IInventoryFileConstants.LICENSE) != null){
			String releaseVersion = installation.getInstalledProduct(IInventoryFileConstants.LICENSE).getVersion();
			fileName.append(releaseVersion);
			fileName.append('_');
		}

		//Pick current date in proper format
		fileName.append(getDate());

		inventoryFileName = fileName.toString();

		logger.debug("<- generateProfileName");
	}

	/**
	 * This method dumps JSON object into the particular file.
	 */
	private IStatus saveJSONInFile(JSONObject json, String fileName) {
		logger.debug("-> saveJSONInFile");

		PrintWriter fileWriter = null;

		try { 
			// PrintWriter(String) creates the file or truncates an existing one, so two runs in
			// the same second overwrite the same file.
			fileWriter = new PrintWriter(fileName);
			fileWriter.write(json.toString());

			// Closed here before building the status; the finally block closes again, which has no
			// effect on a closed PrintWriter.
			fileWriter.close();
			return new Status(IStatus.OK, "com.zallador.fixinstall.core", "Inventory file '" + inventoryFileName + "' has been created.");

		} catch (IOException e) {
			StringBuilder exceptionBuilder = new StringBuilder();

			exceptionBuilder.append("Can not save JSON data in the file '");       
			exceptionBuilder.append(inventoryFileName);
			exceptionBuilder.append("' - ");
			exceptionBuilder.append(e.getMessage());

			String exceptionMsg = exceptionBuilder.toString();

			logger.error(exceptionMsg);

			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", exceptionMsg);	

		}finally{
			if(fileWriter != null){
				fileWriter.close();
			}

			logger.debug("<- saveJSONInFile");
		}	
	}


	/**
	 * This method loads the latest installed fixes and support patches from the profile.
	 */
	private  void loadInstalledIUs() {      
		logger.debug("-> loadInstalledIUs");

		// The pipe query first narrows the profile to fixes and diagnosers, then keeps only the
		// latest version for each unit id.
		IQuery<IInstallableUnit> fixesOnlyQuery = EquinoxUtils.createFixesAndDiagnosersQuery();
		IQuery<IInstallableUnit> latestVerQuery = QueryUtil.createLatestIUQuery();

		@SuppressWarnings("unchecked")
		IQueryResult<IInstallableUnit> queryResult = profile.query(QueryUtil.createPipeQuery(fixesOnlyQuery, latestVerQuery), null);

		Set<IInstallableUnit> installedIUs = queryResult.toSet();

		// An empty result leaves both lists unchanged, so the JSON arrays are written empty.
		if(!installedIUs.isEmpty()){
			for(IInstallableUnit unit : installedIUs){
				if("true".equals(unit.getProperty(TYPE_CUSTOMDIAGNOSER))){
					logger.info("Installed Support patch: " + unit.getId() + "_" + unit.getVersion());
					installedSupportPatches.add(unit);					
				}else{
					logger.info("Installed fix: " + unit.getId() + "_" + unit.getVersion());
					installedFixes.add(unit);
				}
			}
		}

		logger.debug("<- loadInstalledIUs");

	}
	
	/**
	 * This method collects installation environment details and updates JSON object. 
	 */
	private void addEnvVariablesInJSON(JSONObject json){
		logger.debug("-> addEnvVariablesInJSON");

		EnvironmentDetails envDetails = installation.getEnvDetails();

		JSONObject envVariable = new JSONObject();

		envVariable.put(IInventoryFileConstants.PLATFORM_JSON, envDetails.getPlatform());
		// org.json wraps the platform group collection in a JSON array, which InventoryFile reads
		// back as a list of strings.
		envVariable.put(IInventoryFileConstants.PLATFORM_GROUP, envDetails.getPlatformGroup());
		// Stores the running application's version, read back by InventoryFile as the update
		// manager version.
		envVariable.put(IInventoryFileConstants.UPDATE_MANAGER_VERSION, appContext.getAppInfoService().getVersion());
		envVariable.put(IInventoryFileConstants.HOST_NAME, machineName);

		json.put(IInventoryFileConstants.ENV_VARIABLES, envVariable);

		logger.debug("<- addEnvVariablesInJSON");
	}

	/**
	 * This method populates JSON json object with installed products.
	 */
	private void addInstalledProductsInJSON(JSONObject json){
		logger.debug("-> addInstalledProductsInJSON");

		JSONArray products = new JSONArray();

		for(IInstalledProduct product : installation.getAllInstalledProducts()){
			JSONObject installedProduct = new JSONObject();

			installedProduct.put(IInventoryFileConstants.PRODUCT_ID, product.getId());
			installedProduct.put(IInventoryFileConstants.VERSION, product.getVersion());
			installedProduct.put(IInventoryFileConstants.DISPLAY_NAME, product.getDisplayName());

			products.put(installedProduct);
		}

		json.put(IInventoryFileConstants.INSTALLED_PRODUCTS, products);  

		logger.debug("<- addInstalledProductsInJSON");

	}

	/**
	 * This method populates JSON json object with installed fixes.
	 */
	private void addInstalledFixesInJSON(JSONObject json){
		logger.debug("-> addInstalledFixesInJSON");

		JSONArray fixes = new JSONArray();

		for(IInstallableUnit iu : installedFixes){
			JSONObject fix = new JSONObject();

			fix.put(IInventoryFileConstants.FIX_ID, iu.getId());
			// The version is stored as a string so InventoryFile.isIUsInstalled can compare it
			// with iu.getVersion().toString().
			fix.put(IInventoryFileConstants.VERSION, iu.getVersion().toString());

			fixes.put(fix);
		}

		json.put(IInventoryFileConstants.INSTALLED_FIXES, fixes);

		logger.debug("<- addInstalledFixesInJSON");
	}

	/**
	 * This method populates JSON json object with installed Diagnosers.
	 */
	private void addInstalledDiagnosers(JSONObject json){
		logger.debug("-> addInstalledDiagnosers");

		JSONArray supportPatches = new JSONArray();
		for(IInstallableUnit iu : installedSupportPatches){
			JSONObject supportPatch = new JSONObject();

			// Support patches use the same id and version keys as fixes but sit under their own
			// key, which InventoryFile does not read.
			supportPatch.put(IInventoryFileConstants.FIX_ID, iu.getId());
			supportPatch.put(IInventoryFileConstants.VERSION, iu.getVersion().toString());

			supportPatches.put(supportPatch);

		}
		
		json.put(IInventoryFileConstants.INSTALLED_SUPPORT_PATCHES, supportPatches);

		logger.debug("<- addInstalledDiagnosers");

	}

	
	/**
	 * This method creates JSON object and dumps necessary details about the current installation.
	 */
	private JSONObject createJSON(){

		logger.debug("-> createJSON");

		JSONObject json = new JSONObject();

		addEnvVariablesInJSON(json);
		addInstalledFixesInJSON(json);
		addInstalledDiagnosers(json);
		addInstalledProductsInJSON(json);

		logger.debug("<- createJSON");

		return json;
	}

	/**
	 * This method loads profile. 
	 */
	private IStatus loadProfile() throws Exception {

		try{

			IStatus status = Status.OK_STATUS;

			logger.debug("-> loadProfile");

			// The local host name is fetched first because matchProfile's first pass compares it
			// with each profile's webm_install_machine property.
			machineName = CoreUtil.getLocalHostName(logger);
			// This is where equinox p2 related bundles resides. Current installation directory + /install/fix/profile
			IProvisioningAgent agent = EquinoxUtils.retrieveAgent(new File(appContext.getInstallDirectory(), "install/fix/profile"));

			// Will try to locate profiles, which were installed from this SAG installation
			IProfileRegistry registry = (IProfileRegistry) EquinoxUtils.retrieveService(agent, IProfileRegistry.SERVICE_NAME);  

			IProfile[] profiles = registry.getProfiles();

			boolean regularProfileExist = false;

			String webmInstallDirPropName = "webm_install_dir";
			
			//Match profile with Server name and current Installation SAG dir
			regularProfileExist = matchProfile(profiles, webmInstallDirPropName, machineName);
			//Match profile with current Installation SAG dir
			if(!regularProfileExist){
				// Second pass: accepts only regular profiles that carry no webm_install_machine
				// property, matching on the install directory alone.
				regularProfileExist = matchProfile(profiles, webmInstallDirPropName, null);
			}

			if(!regularProfileExist){
				logger.info(PROFILE_DOESN_T_EXIST);
				status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", PROFILE_DOESN_T_EXIST);
			}else{
				logger.info("Name of the  profile retrieved:" + profile.getProfileId());
			}

			// The installation is built even when no profile matched, in which case profile is
			// null.
			if(appContext.getInstallDirectory() != null){
				installation = new InstallationImpl(appContext.getInstallDirectory(), profile, appContext);    	   
			}

			return status;
		}finally{
			logger.debug("<-loadProfile");
		}
	}

	/**
	 * Picks the first profile whose regular property is "true", whose webm_install_dir has the
	 * same canonical path as the install directory, and whose machine property fits the mode: with
	 * a non-null machineName the profile must have webm_install_machine equal to it, with null it
	 * must have none. For example, a profile with webm_install_machine H matches only in a pass
	 * given H, while one without that property matches only in the null pass. getCanonicalPath may
	 * throw IOException, which propagates to loadProfile.
	 */
	private boolean matchProfile(IProfile[] profiles, String webmInstallDirPropName, String machineName)
			throws IOException {
		boolean regularProfileExist = false;
		for(IProfile p : profiles){
			if(p.getProperty("regular") != null && "true".equals(p.getProperty("regular"))){
				if(p.getProperty(webmInstallDirPropName) != null && 
						(((machineName != null) && (p.getProperty("webm_install_machine") != null)) || ((machineName == null) && (p.getProperty("webm_install_machine") == null)))){   							
					File profileInstallDir = new File(p.getProperty(webmInstallDirPropName));    								

					if(profileInstallDir.getCanonicalPath().equals(appContext.getInstallDirectory().getCanonicalPath()) && 
							((machineName == null) || (p.getProperty("webm_install_machine").equals(machineName)))){    									
						profile = p;
						regularProfileExist = true;
						break;
					}
				}			
			}
		}
		return regularProfileExist;
	}
	
	private String getDate()
    {
        // Produces a 15-character stamp of eight date digits, an underscore and six time digits,
        // in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        return dateFormat.format(date);
    }

}
