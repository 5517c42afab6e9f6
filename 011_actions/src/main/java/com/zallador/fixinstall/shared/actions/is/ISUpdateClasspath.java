package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This is the class used to update the classpath with the added and deleted jar
 * files
 * 
 * 
 */
public class ISUpdateClasspath implements IFixAction {
	/** The Constant CLASSPATH. */
	private static final String CLASSPATH = "application.classpath"; //$NON-NLS-1$

	/** The Constant PRODUCT_PATH. */
	private static final String PRODUCT_PATH = "application.productDirectory"; //$NON-NLS-1$

	/** The Constant REGEX_WINDOWS. */
	private static final String REGEX_WINDOWS = ";"; //$NON-NLS-1$

	/** The Constant REGEX_LINUX. */
	private static final String REGEX_LINUX = ":"; //$NON-NLS-1$

	/** The Constant FILE_SEPERATOR_WINDOWS. */
	private static final String FILE_SEPERATOR_WINDOWS = "\\"; //$NON-NLS-1$

	/** The Constant FILE_SEPERATOR_LINUX. */
	private static final String FILE_SEPERATOR_LINUX = "/"; //$NON-NLS-1$

	/** The Constant ACTION. */
	private static final String ACTION = "action"; //$NON-NLS-1$

	/** The Constant JAR. */
	private static final String JAR = "jar"; //$NON-NLS-1$

	/** The Constant OLD_JAR. */
	private static final String OLD_JAR = "oldJar"; //$NON-NLS-1$

	/** The Constant ADD. */
	private static final String ADD = "add"; //$NON-NLS-1$

	/** The Constant UPDATE. */
	private static final String UPDATE = "update"; //$NON-NLS-1$

	/** The Constant DELETE. */
	private static final String DELETE = "delete"; //$NON-NLS-1$

	/** The Constant JAR_NOT_FOUND. */
	private static final String JAR_NOT_FOUND = Messages.bind(
			Messages.IS_CLASSPATH_JAR_NOT_FOUND, new Object[] {});

	/** The Constant CANNOT_UPDATE. */
	private static final String CANNOT_UPDATE = Messages.bind(
			Messages.IS_CLASSPATH_CANNOT_UPDATE, new Object[] {});

	/** The Constant JAR_ALREADY_EXISTS. */
	private static final String JAR_ALREADY_EXISTS = Messages.bind(
			Messages.IS_CLASSPATH_JAR_ALREADY_EXISTS, new Object[] {});

	/** The regex. */
	private static String regex;

	/** The seperator. */
	private static String seperator;

	/** The response. */
	private IFixActionResponse response;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#getName()
	 */
	@Override
	public String getName() {
		return "ISUpdateClasspath"; //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#isSingleton()
	 */
	public boolean isSingleton() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.fixinstall.framework.IFixAction#execute(com.zallador
	 * .fixinstall.framework.IFixActionContext, java.util.Map)
	 */
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {
		File installDir = context.getTargetInstallDir();
		IFixLogger logger = context.getLogger();
		response = FixFrameworkUtil.createFixActionResponse();
		// Set success as the defaut
		response.setStatus(Status.OK_STATUS);

		// Getting all the parameteres
		String action = args.get(ACTION);
		String jar = args.get(JAR);
		// The action value is compared case-insensitively; an action other than add, update or
		// delete leaves the file untouched and the status OK.
		action = action.toLowerCase(Locale.ENGLISH);

		// Reading the IS ini.cnf file
		File cfgFile = getCFGFile(installDir);
		// A missing ini.cnf yields a warning rather than an error, and nothing is read or written.
		if (cfgFile.exists()) {
			Properties prop = readINI(logger, cfgFile);
			// Getting the product directory path; this also sets the regex
			// and seperator values
			String isDir = getProductPath(prop);

			// Getting the Classpath
			String classpath = getClasspath(prop);
			// The regex field is set by getProductPath just above, so this split must stay after
			// that call; both separators are single characters with no special regex meaning.
			String[] jars = classpath.split(regex);

			// The jar argument is rewritten to the absolute form used in the classpath, so later
			// comparisons are exact string matches against that form.
			jar = formatJar(isDir, jar);
			if (ADD.equals(action)) {
				addJar(logger, isDir, jar, classpath, prop, cfgFile);
			} else if (UPDATE.equals(action)) {
				// Getting the old jar file
				String oldJar = args.get(OLD_JAR);
				oldJar = formatJar(isDir, oldJar);

				updateJar(logger, isDir, oldJar, jar, jars, prop, cfgFile);

			} else if (DELETE.equals(action)) {
				deleteJar(logger, isDir, jar, jars, prop, cfgFile);
			}

		} else {
			response.setStatus(new Status(IStatus.WARNING,
					"com.zallador.fixinstall.shared.actions", Messages.bind( //$NON-NLS-1$
							Messages.IS_CLASSPATH_IS_PATH_MISSING,
							new Object[] { installDir })));

		}
		return response;
	}

	/**
	 * This is the method used to prepend the IS directory to the jar file path
	 * and to replace its file separators with the current seperator
	 * 
	 * @param isDir
	 *            holds the IS directory value
	 * @param jar
	 *            holds the jar file path
	 * @return the formated jar file path
	 */
	private String formatJar(String isDir, String jar) {
		// The jar path is appended directly after isDir with no separator added; isDir keeps its
		// trailing separator because only the "IntegrationServer" text is cut from it. A path with
		// no separator at all is appended as it is.
		StringBuffer buffer = new StringBuffer(isDir);

		// Any forward slash wins over backslashes, so a mixed path is split only on '/'. The "//"
		// branch can only run when the string has no '/', so it never matches.
		if (jar.contains(FILE_SEPERATOR_LINUX)) {
			replaceSeperator('/', jar, buffer);
		} else if (jar.contains("//")) { //$NON-NLS-1$
			jar = jar.replaceAll("//", seperator); //$NON-NLS-1$
			buffer.append(jar);
		} else if (jar.contains(FILE_SEPERATOR_WINDOWS)) {
			replaceSeperator('\\', jar, buffer);

		} else {
			buffer.append(jar);
		}
		return buffer.toString();
	}

	/**
	 * This is the method used to replace the file \ and / with the respecte
	 * values for windows and linux
	 * 
	 * @param seperatorValue
	 * @param jar
	 * @param buffer
	 */
	private void replaceSeperator(char seperatorValue, String jar,
			StringBuffer buffer) {
		int length = jar.length();
		for (int lp = 0; lp < length; lp++) {
			char value = jar.charAt(lp);
			if (value == seperatorValue) {
				buffer.append(seperator);
				// A doubled separator is collapsed into one, e.g. "lib//a.jar" becomes "lib" +
				// seperator + "a.jar". Three in a row still leave two.
				if ((lp + 1 < length)
						&& (jar.charAt(lp + 1) == seperatorValue)) {
					lp++;
				}
			} else {
				buffer.append(value);
			}
		}

	}

	/**
	 * This is the method used to get the ini.cnf file
	 * 
	 * @param installDir
	 *            the ini.cnf file location
	 * @return ini.cnf file
	 */
	private File getCFGFile(File installDir) {
		File integrationServerDir = new File(installDir, "IntegrationServer"); //$NON-NLS-1$
		File binDir = new File(integrationServerDir, "bin"); //$NON-NLS-1$
		File cfgFile = new File(binDir, "ini.cnf"); //$NON-NLS-1$
		return cfgFile;
	}

	/**
	 * This is the method used to read the ini.cnf file
	 * 
	 * @param logger
	 * @param cfgFile
	 */
	private Properties readINI(IFixLogger logger, File cfgFile) {
		Properties prop = new Properties();
		InputStream stream = null;
		try {
			stream = new FileInputStream(cfgFile);
			// Reading the ini.cnf property file
			prop.load(stream);

		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", e.getMessage(), //$NON-NLS-1$
					e));
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", e.getMessage(), //$NON-NLS-1$
					e));
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
					e.printStackTrace();
					response.setStatus(new Status(IStatus.ERROR,
							"com.zallador.fixinstall.shared.actions", e //$NON-NLS-1$
									.getMessage(), e));
				}
			}
		}

		return prop;
	}

	/**
	 * This is the method used to write the property object to the ini.cnf file
	 * 
	 * @param logger
	 * @param prop
	 * @param cfgFile
	 * @param action
	 */
	private void writeToPropFile(IFixLogger logger, Properties prop,
			File cfgFile, String action) {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(cfgFile);
			// Properties.store rewrites the whole file in properties format with a comment header,
			// so any original layout and comments in ini.cnf are not kept.
			prop.store(stream, action + " ini.cfg"); //$NON-NLS-1$
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", e.getMessage(), //$NON-NLS-1$
					e));
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", e.getMessage(), //$NON-NLS-1$
					e));
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", e.getMessage(), //$NON-NLS-1$
					e));
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
					e.printStackTrace();
					response.setStatus(new Status(IStatus.ERROR,
							"com.zallador.fixinstall.shared.actions", e //$NON-NLS-1$
									.getMessage(), e));
				}
			}
		}
	}

	/**
	 * This is the method used to get the classpath from ini.cnf property file
	 * 
	 * @param prop
	 * @return classpath
	 */
	private String getClasspath(Properties prop) {
		String classpath = (String) prop.get(CLASSPATH);
		// The classpath key is removed here and put back only by add, update or a successful
		// delete; on a not-found update or delete the key stays absent from prop, which is
		// harmless only because nothing is written then.
		prop.remove(CLASSPATH);
		return classpath;
	}

	/**
	 * This is the method used to get the product directory path
	 * 
	 * @param prop
	 * @return product directory path
	 */
	private String getProductPath(Properties prop) {
		String productPath = (String) prop.get(PRODUCT_PATH);
		// All occurrences of "IntegrationServer" are removed, e.g. "/opt/sag/IntegrationServer/"
		// becomes "/opt/sag//"? No: "/opt/sag/IntegrationServer" becomes "/opt/sag/", which is
		// then the prefix for every jar.
		productPath = productPath.replaceAll("IntegrationServer", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// The platform is inferred from the stored path rather than the running OS: any '/'
		// selects ':' and '/', otherwise ';' and '\'. These are static, so they are shared across
		// instances.
		if (productPath.contains(FILE_SEPERATOR_LINUX)) {
			regex = REGEX_LINUX;
			seperator = FILE_SEPERATOR_LINUX;
		} else {
			regex = REGEX_WINDOWS;
			seperator = FILE_SEPERATOR_WINDOWS;
		}
		return productPath;
	}

	/**
	 * This is the method use to delete a jar from classpath property
	 * 
	 * @param logger
	 * @param installDir
	 * @param jar
	 * @param jars
	 * @param prop
	 * @param cfgFile
	 */
	private void deleteJar(IFixLogger logger, String installDir, String jar,
			String[] jars, Properties prop, File cfgFile) {
		boolean found = false;
		boolean first = true;
		StringBuffer listJars = new StringBuffer();
		for (String jarLP : jars) {
			// Only the first matching entry is removed; later duplicates are kept once found is
			// true.
			if (found || !jar.equals(jarLP)) {
				if (first) {
					first = false;
				} else {
					listJars.append(regex);
				}
				listJars.append(jarLP);
			} else {
				found = true;
			}
		}

		if (!found) {
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", JAR_NOT_FOUND)); //$NON-NLS-1$
		} else {
			// A trailing delimiter is always written, matching the form addJar produces.
			listJars.append(regex);
			prop.put(CLASSPATH, listJars.toString());
			writeToPropFile(logger, prop, cfgFile, DELETE);
		}

	}

	/**
	 * This is the method used to update a jar file in the classpath
	 * 
	 * @param logger
	 * @param installDir
	 * @param oldJar
	 * @param jar
	 * @param jars
	 * @param prop
	 * @param cfgFile
	 */
	private void updateJar(IFixLogger logger, String installDir, String oldJar,
			String jar, String[] jars, Properties prop, File cfgFile) {
		StringBuffer listJars = new StringBuffer();
		boolean found = false;
		boolean first = true;
		for (String jarLP : jars) {
			// Unlike deleteJar, the delimiter is written before deciding whether to replace, since
			// every entry, replaced or not, stays in the list.
			if (first) {
				first = false;
			} else {
				listJars.append(regex);
			}
			// Only the first occurrence of oldJar is replaced with the new jar, keeping its
			// position in the classpath.
			if (found || !jarLP.equals(oldJar)) {
				listJars.append(jarLP);
			} else {
				found = true;
				listJars.append(jar);
			}
		}
		if (!found) {
			response.setStatus(new Status(IStatus.ERROR,
					"com.zallador.fixinstall.shared.actions", JAR_NOT_FOUND //$NON-NLS-1$
							+ CANNOT_UPDATE));
		} else {
			listJars.append(regex);
			prop.put(CLASSPATH, listJars.toString());
			writeToPropFile(logger, prop, cfgFile, UPDATE);
		}

	}

	/**
	 * This is the method used to add a new jar file to the classpath
	 * 
	 * @param logger
	 * @param installDir
	 * @param jar
	 * @param classpath
	 * @param prop
	 * @param cfgFile
	 */
	private void addJar(IFixLogger logger, String installDir, String jar,
			String classpath, Properties prop, File cfgFile) {

		// This is a substring test, so a jar whose path is contained in a longer entry also counts
		// as present. The file is still rewritten in that case.
		if (classpath.contains(jar)) {
			logger.warn(JAR_ALREADY_EXISTS);
			prop.put(CLASSPATH, classpath);
		} else {
			StringBuffer buffer = new StringBuffer(classpath);
			// A delimiter is added only when missing, so "a.jar;" plus "b.jar" gives
			// "a.jar;b.jar;" with no empty entry.
			if (!classpath.endsWith(regex)) {
				buffer.append(regex);
			}
			buffer.append(jar);
			buffer.append(regex);
			prop.put(CLASSPATH, buffer.toString());
		}
		writeToPropFile(logger, prop, cfgFile, ADD);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.fixinstall.framework.IFixAction#getActionMessage(com.
	 * zallador.fixinstall.framework.IFixActionContext, java.util.Map)
	 */
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		String action = args.get(ACTION);
		return "IS" + action + "Classpath"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
