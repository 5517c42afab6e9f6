package com.zallador.fixinstall.core.inventory;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.core.InstalledProductImpl;
import com.zallador.fixinstall.core.utils.EnvironmentDetails;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds all data within an Inventory Profile.
 * This class knows how to load an inventory profile file.
 */
public class InventoryFile {
	
	private AppContext appContext;

	/**
	 * Files larger than this many bytes are rejected before reading. The limit is 5,000,000 bytes,
	 * which is a little under 5 MiB.
	 */
	private static final long INVENTORY_FILE_MAX_SIZE = 5000000; //5MB
	
	private String updateManagerVersion;
	private String licenseVersion;
	private Map<String, String> installedFixes;
	private Map<String, IInstalledProduct> installedProducts;
	private EnvironmentDetails envDetails;
 	private File inventoryProfileFile;
 	
	private IFixLogger logger;
	
	
	public InventoryFile(AppContext appContext){
		installedFixes = new HashMap<String, String>();
		installedProducts = new HashMap<String, IInstalledProduct>();
		
		this.appContext = appContext;
		
		logger = appContext.getLogger();
		// This points at the install directory itself. Loading then fails the isDirectory check
		// unless the location is a plain file.
		inventoryProfileFile = new File(appContext.getInstallDirectory().getAbsolutePath());


	}
	
	public String getUpdateManagerVersion() {
		return updateManagerVersion;
	}

	public void setUpdateManagerVersion(String updateManagerVersion) {
		this.updateManagerVersion = updateManagerVersion;
	}
	
	public EnvironmentDetails getEnvDetails() {
		return envDetails;
	}
	
	public void setEnvDetails(EnvironmentDetails envDetails) {
		this.envDetails = envDetails;
	}
	
	public Map<String, IInstalledProduct> getInstalledProducts() {
		// The caller gets a read-only view. Products loaded later still show through it, but
		// attempts to modify it throw.
		return Collections.unmodifiableMap(installedProducts);
	}
	
	public String getLicenseVersion() {
		return licenseVersion;
	}

	public void setLicenseVersion(String licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	/**
	 * This method validates JSON File and load such File into in-memory data structure
	 * so that it can be compared with the installation.
	 */
	public IStatus loadInventoryFile(){

		logger.debug("<- loadInventoryFile");

		if(!inventoryProfileFile.exists()){
			String message = "The inventory file '" + inventoryProfileFile.getAbsolutePath() + "' doesn't exist";
			logger.error(message);
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message);
		}

		IStatus status = Status.OK_STATUS;
		try{
			status = validateInventoryFile();
			if(!status.isOK()){
				return status;
			}

			String jsonContent = readJSONFile();
			// Any missing top-level key, or malformed JSON, ends up in the JSONException branch.
			// In that case the caller only sees the generic "invalid format" message.
			JSONObject json = new JSONObject(jsonContent);
			
			JSONArray installedFixesJSON = json.getJSONArray(IInventoryFileConstants.INSTALLED_FIXES);
			JSONArray installedProductsJSON = json.getJSONArray(IInventoryFileConstants.INSTALLED_PRODUCTS);
			JSONObject envVariables = json.getJSONObject(IInventoryFileConstants.ENV_VARIABLES);
			
			// Fixes and products are merged into maps that are never cleared, so calling this
			// twice keeps entries from the earlier file.
			status = loadInstalledFixes(installedFixesJSON);
			
			if(!status.isOK()){
				return status;
			}
			
			status = loadInstalledProducts(installedProductsJSON);
			
			if(!status.isOK()){
				return status;
			}
			
			// The context is registered before the env check, so a platform mismatch still leaves
			// this object set in the context with a null envDetails.
			appContext.setInventoryFile(this);
			
			status = loadEnvVariables(envVariables);
			if(!status.isOK()){
				return status;
			}
			
		}catch(IOException e){
			String message = "Exception in loading profile file -'" + inventoryProfileFile.getAbsolutePath() + "' - " + e.getMessage() ;
			logger.error(message );
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", message);
		}
		catch(JSONException e){
			logger.error("JSONEXception in parsing inventory file '" + inventoryProfileFile.getAbsolutePath() + "' - " + e.getMessage() );
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Inventory file has invalid format.");	
		}

        logger.debug("-> generateProfile");
        return status;
	}
	

	/**
	 * This method validates inventory file, its location, size and checks if a 
	 * valid inventory file has been specified.
	 */
	private IStatus validateInventoryFile(){

		IStatus status = Status.OK_STATUS;

		//Inventory file should be a file, not directory
		if(inventoryProfileFile.isDirectory()){
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", inventoryProfileFile.getAbsolutePath() + " is directory.");
		}

		//Size of inventory file should not exceed INVENTORY_FILE_MAX_SIZE bytes
		if(inventoryProfileFile.length() > INVENTORY_FILE_MAX_SIZE){
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", inventoryProfileFile.getAbsolutePath() + " size is more than 5MB.");
		}
		
		return status;
	}
	

	/**
	 * This method loads environment variables from the inventory file.
	 */
	private IStatus loadEnvVariables(JSONObject envVariables) {
		logger.debug("<- loadInventoryFile");
		
		try{
			updateManagerVersion   = envVariables.get(IInventoryFileConstants.UPDATE_MANAGER_VERSION).toString();
			String platform = envVariables.get(IInventoryFileConstants.PLATFORM_JSON).toString();
			
			Collection<String> platformGroup = new ArrayList<String>();
			
			JSONArray envGroup = envVariables.getJSONArray(IInventoryFileConstants.PLATFORM_GROUP);
			for(int i = 0; i < envGroup.length(); i++){
				// The cast throws ClassCastException, which is not caught here, if a group is not
				// a JSON string.
				String group = (String) envGroup.get(i);
				platformGroup.add(group);
			}
			
			String imagePlatform = appContext.getImagePlatform();
			// The check is skipped when no image platform is set, so any platform is accepted in
			// that case.
			if(imagePlatform != null && !imagePlatform.equals(platform)){
				String errMsg = "Inventory platform '" 
						+ platform 
						+ "' and image platform '" 
						+ imagePlatform 
						+ "' should be equal.";
				logger.error(errMsg);
				return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", errMsg);
			}
			

			envDetails = new EnvironmentDetails(platform, platformGroup);

			logger.debug("<- loadEnvVariables");
			return Status.OK_STATUS;
		}catch(JSONException e){
			logger.error( "Exception in loadEnvVariables - " + e.getMessage());
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in loading env variables - " + e.getMessage());
		}
	}

	/**
	 * This method loads installed products information from the inventory file.
	 */
	private IStatus loadInstalledProducts(JSONArray installedProductsJSON) {
		try{
			for(int i = 0; i < installedProductsJSON.length(); i++){
				JSONObject fix = (JSONObject) installedProductsJSON.get(i);
				
				String productId = fix.getString(IInventoryFileConstants.PRODUCT_ID);
				String version   = fix.getString(IInventoryFileConstants.VERSION);
				String displayName   = fix.getString(IInventoryFileConstants.DISPLAY_NAME);
				
				IInstalledProduct product = new InstalledProductImpl(productId, version);
				product.setDisplayName(displayName);
				// A duplicate productId overwrites the earlier entry, so the last occurrence in
				// the array wins.
				installedProducts.put(productId, product);
				
				// If several entries have id "license", the last one sets the version. If none do,
				// the version stays null.
				if(productId.equals(IInventoryFileConstants.LICENSE)){
					licenseVersion = version;
				}
			}

			return Status.OK_STATUS;
		}catch(JSONException e){
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in loading installed products - " + e.getMessage());
		}
	}

	/**
	 * This method loads installed fixes information from the inventory file.
	 */
	private IStatus loadInstalledFixes(JSONArray installedFixes) {
		try{
			for(int i = 0; i < installedFixes.length(); i++){
				JSONObject fix = (JSONObject) installedFixes.get(i);
				
				String id = fix.getString(IInventoryFileConstants.FIX_ID);
				String version   = fix.getString(IInventoryFileConstants.VERSION);
				
				// A duplicate fix id keeps only the last version listed.
				this.installedFixes.put(id, version);
			}

			return Status.OK_STATUS;
		}catch(JSONException e){
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error in loading installed fixes - " + e.getMessage());
		}
	}

	/**
	 * This method reads JSON file content and returns it as a String.
	 * It will be parsed using org.json library, which generates JSONObject.
	 * @throws IOException
	 */
	private String readJSONFile() throws IOException {
		StringBuilder contentBuilder = new StringBuilder();

		try(BufferedReader br = new BufferedReader(new FileReader(inventoryProfileFile.getAbsolutePath()))) {

			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// Line breaks are normalised to '\n'. This makes no difference to the JSON parse.
				contentBuilder.append(sCurrentLine).append('\n');
			}
		}
		return  contentBuilder.toString();
	}

	/**
	 * This method verifies the availability of a IU in the inventory file. 
	 * In case IU is available with same version in the Inventory file 
	 * means IU was installed earlier. 
	 * 
	 * @param iu
	 * @return true, if IU available with same version in the Inventory file.
	 */
	public boolean isIUsInstalled(IInstallableUnit iu){
		if(installedFixes.containsKey(iu.getId())){
			// The versions are compared as exact strings against the p2 Version.toString() form,
			// so "1.0" and "1.0.0" count as different.
			return installedFixes.get(iu.getId()).equals(iu.getVersion().toString());
		}
			
		return false;
	}
}
