package com.zallador.fixinstall.spm.internal.filter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.internal.CustomerSuiteContent;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** 
 * 
 * <pre>Contains the filters of the Extended Maintenance fixes.
 * The filtering is done according to the EM profile service. Returns JSON object:
 *  [
 *  {
 *  "suiteacronym": "11-02",
 *"em_date": "2023-01-13",
 *"version": "V11.0.2",
 *"products": [
 *   "ABS",
 *   "ALM"
 *    ]
 *    ...
 *     ]
 *   <pre>
 *      
 */
public class SuiteProductsFilter {
	
    Logger logger = LoggerFactory.getLogger(SuiteProductsFilter.class);
	
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
	
	private static final String SUITE_JSON_URL_WITHOUT_SCHEME = "sdc.vendor.example/sumv2/api/getemprofile?user=%s&pwd=%s";
	
	private UserCredentials userCredentials;
	private String fileStoragePath;
	
	/** The full list of the available product suits. If it is not initialized then loadAccessibleFixes() should be called.*/
	private Set<CustomerSuiteContent> accessibleSuits;
	
	/** The overall list of all products that user is have access to.*/
	private Set<String> accessibleProductsForFixes;
	
 	/**
 	 * @param userCredentials - the {@link UserCredentials} associated with the SPM session.
     * @param installDir - The target installation root where SPM is executed.
 	 */
	public SuiteProductsFilter(UserCredentials userCredentials, String installDir) {
		setUserCredentials(userCredentials);
		setFileStoragePath(installDir);
		accessibleProductsForFixes = new HashSet<>();
	}
	
	public void setUserCredentials(UserCredentials userCredentials) {
		this.userCredentials = userCredentials;
	}
	
	public void setFileStoragePath(String installDir) {
		fileStoragePath = installDir + File.separator + "install"
				+ File.separator + "fix" + File.separator + "em_data";
		Path path = Paths.get(fileStoragePath);
		if (!Files.exists(path)) {
			try {
				Files.createDirectories(path);

			} catch (IOException e) {
				logger.error("{} directory couldn't be created!", path, e);
			}
		}
		fileStoragePath = path + File.separator + md5User() + ".json";
	}
	
	private String md5User() {
		String user = userCredentials.getUser();
		InputStream userStream = new ByteArrayInputStream(user.getBytes(StandardCharsets.UTF_8));
		String md5User = "undefined";
		try {
			md5User = ChecksumValidator.calcMD5(userStream);
		} catch (IOException e) {
			logger.warn("Cannot calculate md5 hash for user: {} ", user);
		}
		return md5User;
	}
	
	public List<IFixUnit> filterAccessibleAvailableFixes(Collection<IFixUnit> availableFixes) throws IOException {
		if (accessibleSuits == null) {
			loadAccessibleFixes();
		}
		return availableFixes.stream().filter(f -> FixUnitUtil.filterByUserAccess(f, accessibleProductsForFixes))
				.collect(Collectors.toList());
	}
	
	/**
	 * Returns a copy of the overall list of the available products suits for the EM fixes.
	 * @return a new {@code Set} instance containing the {@link CustomerSuiteContent} object instances
	 * @throws IOException
	 */
	public Set<CustomerSuiteContent> getAccessibleProductsForFixes() throws IOException {
		if (accessibleSuits == null) {
			loadAccessibleFixes();
		}
		return new HashSet<>(accessibleSuits);
	}
	
	/**
	 * Converts a list of the available products suits to a set of fix friendly product names without the WM product prefix.
	 * @param customerSuiteContent the available products suits
	 * @return the set containing available product names for em fixes
	 */
	public Set<String> transformAndGetAccessibleProductsFixesStringFromCustomerSuiteContent(
			Set<CustomerSuiteContent> customerSuiteContent) {
		if (customerSuiteContent == null) {
			return new HashSet<>();
		}
		return customerSuiteContent.stream().flatMap(af -> af.getProducts().stream())
				.map(InstallationUtil.mapInstallProductToFixFriendly())
				.map(InstallationUtil.removeWMProductPrefix())
				.collect(Collectors.toSet());
	}
	
	/**
	 * Sets the accessibleSuits and accessibleProductsForFixes variables. accessibleSuits is a set of available products suits for the user defined to SPM
	 * @throws IOException
	 */
	private void loadAccessibleFixes() throws IOException {
		accessibleSuits = new HashSet<>();
		File storage = new File(fileStoragePath);
		if (!storage.exists()) {
			storage.createNewFile();
			downloadJSONSuits(storage);
			if (storage.length() == 0) {
				storage.delete();
			}
		}
		accessibleSuits = parseJsonToObject(storage);
		if (isExpiredDate(accessibleSuits)) {
			downloadJSONSuits(storage);
			accessibleSuits = parseJsonToObject(storage);
		}
		accessibleProductsForFixes = transformAndGetAccessibleProductsFixesStringFromCustomerSuiteContent(accessibleSuits);
		logger.trace("All accessible products for EM fixes:" + System.lineSeparator() + accessibleProductsForFixes
				.stream().collect(Collectors.joining(System.lineSeparator())));
	}

	/**
	 * Create Set of {@link CustomerSuiteContent} containing suits content (product acronym, products, date, version, suite name).
	 * @param storage the Json file which contains the suits profile of current customer.
	 * @return Set of {@link CustomerSuiteContent}, or an empty Set if the file doesn't exist.
	 * @throws IOException if the file cannot be read or parsed.
	 */
	private Set<CustomerSuiteContent> parseJsonToObject(File storage) throws IOException {
		if (!storage.exists()) {
			logger.warn(
					"Json file with product suits EM fixes doesn't exist for user {}, parse cannot be executed and return empty set.",
					userCredentials.getUser());
			return new HashSet<>();
		}
		return new ObjectMapper().readValue(storage, new TypeReference<Set<CustomerSuiteContent>>() { });
	}
	
	private boolean isExpiredDate(Set<CustomerSuiteContent> accessibleFixes) {
		LocalDate currentDate = LocalDate.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN);
		return accessibleFixes.stream()
				              .map(f -> f.getEm_date()).anyMatch(
				                  d -> currentDate.compareTo(LocalDate.parse(d, formatter)) > 0
				              );
	}
	
	/**
	 * Copy  Json file which contains the suits profile of current customer. Download failures are logged.
	 * @param storage the place to store the json with the products suits.  
	 */
	private void downloadJSONSuits(File storage) {
		try {
			String user = URLEncoder.encode(userCredentials.getUser(), StandardCharsets.UTF_8);
			String pass = URLEncoder.encode(String.copyValueOf(userCredentials.getPass()), StandardCharsets.UTF_8);
			String scheme = Settings.isHTTPPreffered() ? "http://" : "https://";
			String url = scheme + SUITE_JSON_URL_WITHOUT_SCHEME;
			String urlForRequest = String.format(url, user, pass);
			String urlForLogs = String.format(url, user, "trusted");
			logger.info("Get JSON file with product suits from: {}", urlForLogs);
			FileUtils.saveUrl(storage.getAbsolutePath(), urlForRequest);

		} catch (IOException e) {
			logger.error(
					"Download json file with suite products fail. And by default user {} don't have access to any EM fixes.",
					userCredentials.getUser(), e);
		}
	}
}
