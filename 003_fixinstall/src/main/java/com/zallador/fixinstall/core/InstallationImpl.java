/*
 * Builds a model of one target installation: installed products keyed by id, each mapped to a fix
 * product descriptor, plus the fix profile and the environment details used for platform checks.
 * The data comes either from an inventory file or from scanning local products through the
 * installer session. In the scan, GeneralPropFileParser reads a version from each product string
 * and looks up a fix product, retrying with a locale suffix removed. Matching a fix unit reads its
 * target product and version properties, resolves one or two required products against installed
 * versions or ranges, and then checks the platform.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.InstallerSession;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.inventory.InventoryFile;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.EnvironmentDetails;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixMatchChecker;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.framework.IInstalledProduct;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class InstallationImpl implements IInstallation, IFixMatchChecker, IUsPropertiesConstants{

	private static IFixLogger logger = LoggerFactory.getLogger(InstallationImpl.class);

	/**
	 * Used only by getProductProps to locate product prop files; the inventory-file constructor
	 * leaves it null.
	 */
	File baseDirectory = null;
	FixProductsAccess fixProductAccess = null;

	// product id -> IInstalledProduct
	private Map<String, IInstalledProduct> installedProducts = new HashMap<String, IInstalledProduct>();
	// IInstalledProduct -> IFixProduct
	Map<IInstalledProduct, IFixProduct> fixProducts = new HashMap<IInstalledProduct, IFixProduct>();

	/**
	 * Queried by getInstalledFix; it stays null when the inventory-file constructor is used.
	 */
	IProfile fixProfile = null;

	AppContext appContext = null;
	/**
	 * Assigned only inside initialize(), so the two tracker-backed methods at the end of the class
	 * need the scanning path to have run.
	 */
	InstallationTracker tracker;
	
	/**
	 * isPlatformMatch delegates to this object, so it must be set by whichever constructor runs.
	 */
	private EnvironmentDetails details;

	/**
	 * Constructs the Installation model for a given base directory
	 * 
	 * @param baseDirectory
	 * @param fixProfile
	 * @param appContext
	 */
	public InstallationImpl(File baseDirectory, IProfile fixProfile, AppContext appContext) {
		this.baseDirectory = baseDirectory;
		this.fixProfile = fixProfile;
		this.appContext = appContext;
		// With an inventory file, products and environment details come from it and initialize()
		// is skipped, so no tracker is created; otherwise products are scanned from the installer
		// session.
		if (appContext.isInventoryFile()){
			setInstalledProducts(appContext.getInventoryFile().getInstalledProducts());
			details = appContext.getInventoryFile().getEnvDetails();
		}else{
			initialize();
			details = new EnvironmentDetails(baseDirectory);
		}
		
		
	}

	/**
	 * This constructor will create an Installation model based on entries found in the inventory file.
	 * 
	 * @param invFile
	 * @param appContext
	 */

	public InstallationImpl(InventoryFile invFile, AppContext appContext) {
		// Sets neither baseDirectory, fixProfile nor tracker, so only the product and platform
		// lookups work on an instance built this way.
		this.appContext = appContext;
		setInstalledProducts(invFile.getInstalledProducts());
		details = invFile.getEnvDetails();
	}

	@Override
	public File getBaseDirectory() {
		return baseDirectory;
	}

	@Override
	public Collection<IInstalledProduct> getAllInstalledProducts() {
		return getInstalledProducts().values();
	}

	@Override
	public IInstalledProduct getInstalledProduct(String id) {
		return getInstalledProducts().get(id);
	}

	@Override
	public Collection<IFixProduct> getAllFixProducts() {
		return fixProducts.values();
	}

	@Override
	public IFixProduct getFixProduct(String id) {
		// fixProducts is keyed by the IInstalledProduct instance, so the id is first resolved to
		// that instance; this returns null for an unknown id or when no fix product was found for
		// it.
		IInstalledProduct installedProduct = getInstalledProducts().get(id);
		if (installedProduct != null)	
			return fixProducts.get(installedProduct);
		return null;
	}

	@Override
	public boolean match(IInstallableUnit iu, AppAction action) {
		// The action argument is ignored; a unit matches only if at least one target installed
		// product resolves and its platform fits.
		boolean booRet = !getTargetInstalledProducts(iu).isEmpty() && isPlatformMatch(iu);
		return booRet;
	}

	/** maps all available fix products to the installed products */
	public Collection<IFixProduct> getTargetFixProducts(IInstallableUnit iu) {
		// Produces one entry per matched installed product, in the same order. Where no fix
		// product was registered, a placeholder is added instead.
		Collection<IFixProduct> matchFixProducts = new ArrayList<IFixProduct>();
		Collection<IInstalledProduct> matchInstalledProducts = getTargetInstalledProducts(iu);
		IFixProduct fixProduct;
		for (IInstalledProduct installedProduct : matchInstalledProducts) {
			fixProduct =  fixProducts.get(installedProduct);
			if (fixProduct == null) {

				final String tempId = installedProduct.getId();
				// The placeholder answers only getId; every other getter returns null.
				IFixProduct tempProduct = new IFixProduct() {

					@Override
					public String getVersion() {

						return null;
					}

					@Override
					public String getStartupAction() {

						return null;
					}

					@Override
					public String getShutdownAction() {
						
						return null;
					}

					@Override
					public String getRuntimeServerName() {
						
						return null;
					}

					@Override
					public String getInputPanel() {
						
						return null;
					}

					@Override
					public String getId() {
						
						return tempId;
					}};
					
				// Both warnings go to debug level only, so the fallback is silent in normal logs.
				String strMess = "SUM_WARNING> The fix '" + iu + "' requires a product component:'" + installedProduct.getId()+
						"' which is not registered in Update Manager. This may happen if you are using older SUM version!";
				logger.debug(strMess);
				
				strMess = "SUM_WARNING> Because of this using temporary registered product: ID => " + 
						installedProduct.getId() + " Version => All";
				logger.debug(strMess);
				
				matchFixProducts.add(tempProduct);				
			}
			else {
				matchFixProducts.add(fixProduct);
			}
		}
		return matchFixProducts;
	}


	public Collection<IInstalledProduct> getTargetInstalledProducts(IInstallableUnit iu) {
		// A null unit yields an empty list rather than an exception.
		if (iu == null) {
			return new ArrayList<IInstalledProduct>();
		}
		Collection<IInstalledProduct> products = new ArrayList<IInstalledProduct>();
		// The first characters, as many as "wMProduct." has, are cut off without checking that the
		// value really starts with that prefix.
		String productName = iu.getProperty("com.zallador.wm.fix.targetProductName").substring("wMProduct.".length());
		// An '&' at any index after 0 marks a two-product target. Each piece carries its own
		// version after its last '_', so the separate version property is not read in this branch.
		if (productName.lastIndexOf('&') > 0) { //means that 2 products are required
			getTwoRequiredProducts(products, productName);

			// If fewer than two pieces resolved, the whole result is discarded, so a fix needing
			// two products never matches on just one of them.
			products= checkBothProductsAreAvailable(products);

			return products;
		}

		// Single-product path: both the version and the name are trimmed before lookup.
		String productVersion = iu.getProperty("com.zallador.wm.fix.targetProductVersion").trim();
		findProductPerIu(products, productName.trim(), productVersion);	

		return products;
	}

	/**
	 * Returns the same collection instance, cleared in place when it holds one entry or none.
	 */
	private Collection<IInstalledProduct>checkBothProductsAreAvailable(Collection<IInstalledProduct> products ){
		if (products.size()>1)
			return products;
		else{   //return empty set
			products.clear();
			return products;
		}
	}

	public  void getTwoRequiredProducts (Collection<IInstalledProduct> products, String productName){
		String[] arrProductVers = productName.split("\\&");
		int iIndexOf;
		for (String strProductVer : arrProductVers){
			// Example: "ProdA_10.5" gives product "ProdA" and version "10.5". A piece with no '_',
			// or with '_' only at index 0, is skipped without notice.
			iIndexOf = strProductVer.lastIndexOf('_');
			String strVer = "";
			if (iIndexOf > 0){
				String strProduct = strProductVer.substring(0, iIndexOf);
				strVer = strProductVer.substring(iIndexOf + 1);				
				findProductPerIu (products, strProduct, strVer);
			}			
		}
	}
	@Override
	public boolean findProductPerIu (Collection<IInstalledProduct> products, String productName, String productVersion){
		// A version written as "[...]" is treated as a range. Any other version must equal the
		// installed version string exactly, so a target of "10.5" does not match an installed
		// "10.5.0".
		boolean rangeFlag = false;
		VersionRange range = null;
		boolean booRet = false;
		if (productVersion.length() > 0 && productVersion.charAt(0) == '[' && productVersion.endsWith("]")) {
			rangeFlag=true;
			range=CoreUtil.getRange(productVersion);
		}
		IInstalledProduct product = getInstalledProducts().get(productName);
		if (product == null)
			return booRet;
		if (rangeFlag) {//version range
			Version installedProductVersion = Version.create(product.getVersion());
			// If CoreUtil.getRange returned null, the range branch adds nothing and reports false.
			if (range!=null && range.isIncluded(installedProductVersion)) {
				products.add(product);
				booRet = true;
			}
		}else{ 
			if (product.getVersion().equals(productVersion)) {
				products.add(product);
				booRet = true;
			}
		}
		return booRet;
	}

	/**
	 * Returns true only when every target product is installed and its installed version is past
	 * the target. Any missing product gives false, and an empty target list gives true.
	 */
	public boolean isInstalledProductsSuperseded(IInstallableUnit iu) {

		TargetProduct targetProduct;
		IInstalledProduct installedProduct;

		Collection<TargetProduct> targetProducts = CoreUtil.getTargetProducts(iu);
		for (Iterator<TargetProduct> it = targetProducts.iterator(); it.hasNext();) {
			targetProduct = it.next();
			installedProduct = getInstalledProducts().get(targetProduct.getId());

			if (installedProduct == null) {
				return false;
			}
			else if(!targetProduct.superseded(installedProduct.getVersion())) {
				return false;
			}
		} //end target products loop
		return true;
	}

	public IInstallableUnit getInstalledFix(String fixName, String fixVersion) {

		// Looks up the exact id and version in the fix profile and returns the first hit, or null
		// when nothing is found.
		IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(fixName, Version.create(fixVersion));
		IQueryResult<IInstallableUnit> result = fixProfile.query(query, null);
		if (result != null && !result.isEmpty()) {
			return result.iterator().next();
		}
		return null;
	}

	public IInstallableUnit getInstalledFix(String fixNameVersion) {

		// Splits at the last '_', so "fixA_1.0.0" becomes name "fixA" and version "1.0.0".
		int index = fixNameVersion.lastIndexOf('_');
		String fixName = fixNameVersion.substring(0, index);
		String fixVersion = fixNameVersion.substring(index+1);
		return getInstalledFix(fixName, fixVersion);
	}

	public boolean isFixInstalled(String fixName, String fixVersion) {
		return getInstalledFix(fixName, fixVersion) != null;
	}

	public boolean isFixInstalled(String fixNameVersion) {
		return getInstalledFix(fixNameVersion) != null;
	}


	@Override
	public Properties getProductProps(String productId) {
		Properties props = new Properties(); 
		// Reads <base>/install/products/<id>.prop. A missing file yields empty Properties, and a
		// load error is logged, returning whatever was loaded before it.
		File propFileDir = new File(baseDirectory, "install/products");

		File propFile = new File(propFileDir, productId+ ".prop");
		if (!propFile.exists())
		{
			logger.error("No prop file exists for id:"+productId);
			return props;
		}
		try(InputStream in = new FileInputStream(propFile))
		{
			props.load(in);
		} catch (Exception ex) {
			logger.error("Error in getProductProps"+ex);
		}
		return props;
	}
	/**
	 * Fills installedProducts and fixProducts first, then builds the tracker, which receives this
	 * instance.
	 */
	public final void initialize(){
		initializeProps();
		initializeTracker();
	}; 

	/**
	 * Any exception is logged and swallowed, so tracker may stay null or be only partly set up.
	 */
	private void initializeTracker(){		
		try{
			tracker = new InstallationTracker(this, appContext.getProfile());
			tracker.initialize();
		}catch(Exception ex){
			logger.error("Error in initializeTracker method", ex);
		}

	}
	private void initializeProps(){
		logger.debug("->initialize");

		InstallerSession installerSession = appContext.getInstallerSession();
		String [] products = installerSession.getIpp().getLocalProducts();
		String productId;	
		String strDisplayName;

		fixProductAccess = FixProductsAccess.getInstance();

		GeneralPropFileParser generalParser = new GeneralPropFileParser();

		logger.info("Working on: " + Settings.getInstallDir());

		for (int i =0; i < products.length; i++){
			logger.info("Installer API detected the product:" + products[i]);

			// The node name becomes the product id, while the raw product string is handed to the
			// parser, which extracts the version from it.
			productId = installerSession.getIpp().getNodeName(products[i]);
			logger.info( "Product Id:" + productId ); 

			strDisplayName = installerSession.getIpp().getProductDisplayName(products[i]);

			generalParser.doIt(productId, products[i], strDisplayName );		
		}

		// Publishes the ids after the loop; their order follows HashMap iteration, not the scan
		// order.
		appContext.setInstalledProductsList(new ArrayList<String>(installedProducts.keySet()));

		logger.debug("<-initialize");

	}
	//check if the fix is platform-specific and matches target system
	
	public boolean isPlatformMatch(IInstallableUnit iu){
		// A null unit never matches, and a missing or blank targetPlatform property matches every
		// platform.
		if (iu== null)
			return false;
		
		String targetPlatform = iu.getProperty("com.zallador.wm.fix.targetPlatform");
		if ( (targetPlatform == null) || (targetPlatform.trim().isEmpty()) ) 
			return true;		
		return (details.isPlatformMatch(targetPlatform));
	}

	/**
	 * Registers scanned products and pairs each with a fix product. Locale suffix patterns are
	 * built once per parser: every "_LP_<locale>" form comes first, then every "_<locale>" form.
	 */
	class GeneralPropFileParser implements PropFileParser{
		List<String> localePatterns;
		public GeneralPropFileParser(){
			localePatterns = new ArrayList<String>();
			Locale[] locales = Locale.getAvailableLocales();

			if (locales != null ) {
				for (int i = 0; i < locales.length; i++) {
					localePatterns.add("_LP_"+locales[i].toString());
				}
				for (int i = 0; i < locales.length; i++) {
					localePatterns.add("_"+locales[i].toString());
				}
			}
		}
		/**
		 * Always returns true. The installed product is registered even when no fix product is
		 * found for it.
		 */
		public boolean doIt(String propId, String propString, String strDisplayName){
			boolean booSuccess = true;
			IFixProduct fixProduct;
			String newPropId;

			// The version string joins the first three extracted parts with dots, so at least
			// three parts must come back.
			String [] versions = DistManUtils.extractVersionStrings(getVersionPartFromPropString (propString));
			String versionString = versions[0] + "." + versions[1] + "." + versions[2];

			IInstalledProduct installedProduct = new InstalledProductImpl(propId, versionString);
			installedProduct.setDisplayName(strDisplayName);

			getInstalledProducts().put(propId, installedProduct);			

			fixProduct = fixProductAccess.get(propId, versionString);

			if (fixProduct != null){
				fixProducts.put(installedProduct, fixProduct);

			}else{ //retry with the locale suffix stripped from the id
				// Example: for "X_LP_cs", the "_LP_cs" pattern precedes "_cs" in the list, so
				// stripping gives "X" rather than "X_LP".
				newPropId= extractProductId(propId);
				if (newPropId!=null) { 
					fixProduct = fixProductAccess.get(newPropId, versionString);
					if (fixProduct != null){
						fixProducts.put(installedProduct, fixProduct);						
					}
				}
			}

			return booSuccess;
		}
		// example: propId=AdapterAdabasCDCConnector_LP_cs and only AdapterAdabasCDCConnector
		// should be extracted
		private String extractProductId(String propId){
			String localePropId=null;
			int index;
			for (int i=0; i<localePatterns.size();i++){
				localePropId = localePatterns.get(i);
				
				if (propId.endsWith(localePropId)){
					index=propId.lastIndexOf(localePropId);
					return propId.substring(0, index);
				}
			}
			return null;
		}


		private String getVersionPartFromPropString (String propString){
			int beginIndex;
			int endIndex;
			
			beginIndex = propString.indexOf('/', 0);
			beginIndex = propString.indexOf('/', beginIndex + 1);
			endIndex = propString.indexOf('/', beginIndex + 1);
			return propString.substring(beginIndex + 1, endIndex);
		}
	}

	interface PropFileParser {		
		public boolean doIt(String fileName, String propString, String strDisplayName );
	}

	/**
	 * Describes a target either as a simple product, with an id, a version and a range when the
	 * version is bracketed, or as a complex one holding a set of products with no id or version.
	 */
	public static class TargetProduct {
		String id;
		String version;
		VersionRange versionRange;
		boolean isComplexProduct;
		Set<TargetProduct> products; //used if isComplexProduct = true

		public TargetProduct(String id, String version) {
			this.id = id;
			this.version = version;
			isComplexProduct = false;

			if (version.length() > 0 && version.charAt(0) == '[' && version.endsWith("]")) {
				versionRange=CoreUtil.getRange(version);
			}
		}

		public TargetProduct (Set<TargetProduct> products){
			this.products = products;
			isComplexProduct = true;
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return the version
		 */
		public String getVersion() {
			return version;
		}	

		/**
		 * @return whether this target consists of several products
		 */
		public boolean isComplexProduct() {
			return isComplexProduct;
		}	

		/**
		 * @return the products of a complex target
		 */
		public Set<TargetProduct> getProducts() {
			return products;
		}	

		/**
		 * For a range, the pattern is tested against the range minimum as a string, not against
		 * the literal version text.
		 */
		public boolean matchVersion(Pattern pattern) {
			if (versionRange == null) {
				Matcher matcher = pattern.matcher(version);
				return matcher.matches();
			}
			Matcher matcher = pattern.matcher(versionRange.getMinimum().toString());
			return matcher.matches();
		}

		/**
		 * Checks exact string equality first, then range inclusion; a non-range version that
		 * differs in text never matches.
		 */
		public boolean matchVersion(String installVersion) {
			if (version.equals(installVersion)) {
				return true;
			
			}
			if (versionRange!=null) {
				return versionRange.isIncluded(Version.create(installVersion));
			}
			return false;
		}

		/**
		 * Requires the installed version to be strictly greater. Example: target "10.5" with
		 * installed "10.7" gives true, and with installed "10.5" gives false. For a range, the
		 * comparison is against the range maximum.
		 */
		public boolean superseded(String installVersion) {
			Version installVersionO = Version.create(installVersion);

			if (versionRange== null) {
				Version targetVersion = Version.create(version);
				if (installVersionO.compareTo(targetVersion) > 0) {
					return true;
				}
			}
			else if (installVersionO.compareTo(versionRange.getMaximum()) > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Equality uses only id and version, so two targets with different ranges but the same
		 * text compare equal.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof TargetProduct)) 
				return false;
			TargetProduct other = (TargetProduct)o;
			return id.equals(other.id) && version.equals(other.version);
		}

		public int hashCode() {
			// Consistent with equals: equal objects share the id and the version string, and so
			// share its length.
			return id.hashCode() * 17 + version.length();
		}

		public String toString() {
			if (isComplexProduct){
				return products.toString();
			}
			return id + " " + version;
		}
	}

	public EnvironmentDetails getEnvDetails() {
		return details;
	}

	public void setEnvDetails(EnvironmentDetails details) {
		this.details = details;
	}

	/**
	 * Returns the live map, so callers' changes affect all lookups; the setter stores the caller's
	 * map as is.
	 */
	public Map<String, IInstalledProduct> getInstalledProducts() {
		return installedProducts;
	}

	public void setInstalledProducts(Map<String, IInstalledProduct> installedProducts) {
		this.installedProducts = installedProducts;
	}

	public AppContext getAppContext(){
		return appContext;
	}

	@Override
	public String getWinRegistryValue (String strKey, String strVarName){
		String strValue = null;
		String REG_SZ ="REG_SZ";

		if(DistManUtils.isWindows() || DistManUtils.isWindows64()){
		
			try{			
				List<String> args = new ArrayList<String>();
				args.add("reg");
				args.add("query");
				String keyM = "HKEY_LOCAL_MACHINE\\"+strKey;
				args.add(keyM);
				args.add("/v");
				args.add(strVarName);

				ProcessBuilder pb = new ProcessBuilder(args);
				final Process process = pb.start();
				InputStream[] streams = new InputStream[]{process.getInputStream(), process.getErrorStream()};
				
				InputStreamReader is;
				char[] buf;
				int len;
				StringWriter writer;
				String output;
				// Standard output is read to its end before the error stream, and either stream
				// can supply the value.
				for(int i =0; i< streams.length; i++)
				{
					is = new InputStreamReader(streams[i], StandardCharsets.UTF_8);
					buf = new char[1024];
					len = 0;
					writer = new StringWriter();
					while ((len = is.read(buf, 0, buf.length)) != -1)
					{
						writer.write(buf, 0, len);
					}
					is.close();

					output = writer.getBuffer().toString();
					logger.debug("reg query stream:" + output);

					// Reset for each stream, so only a match in the current stream is returned.
					strValue=null;
					if (output.indexOf(REG_SZ)>=0){
						strValue = output.substring(output.indexOf(REG_SZ)+REG_SZ.length()+1);
						strValue = strValue.trim();
					}
					if (strValue!=null)
						return strValue;
				}
			}catch (Exception ex){
				logger.error("Error reading regsitry", ex);
			}
		}
		return strValue;
	}
	
	/**
	 * Distinct values of the tracker's map. Like the next method, this needs initialize() to have
	 * created the tracker.
	 */
	public Collection<String> getUninstalledProductIds(){
		return new HashSet<String>(tracker.getConficlectedIUsAndProps().values());
	}

	/**
	 * Distinct keys of that same tracker map.
	 */
	public Collection<IInstallableUnit> getIUsWithUninstalledProducts(){
		return new HashSet<IInstallableUnit>(tracker.getConficlectedIUsAndProps().keySet());
	}
	
	
}
