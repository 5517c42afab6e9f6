package com.zallador.fixinstall.app;

import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IFormattedFixContent;
import com.zallador.fixinstall.framework.IFormattedReadme;
import com.zallador.fixinstall.framework.IProductPanel;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

/**
 * Response container class
 *
 */
public class AppResponse {

	IStatus status; // Holds the status of the request

	/**
	 * Default constructor
	 */
	public AppResponse() {
	}

	/**
	 * Initialize with the status of the request
	 */
	public AppResponse(IStatus status) {
		this.status = status;
	}

	/**
	 * @return the status of the request
	 */
	public IStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * Connection Response 
	 */
	public static class Connection extends AppResponse {

		// Indicates the status of empower authentication
		boolean empowerAuthenticated;

		// Indicates whether the user should be prompted for a proxy server
		boolean promptForProxy;

		/**
		 * @return the empowerAuthenticated
		 */
		public boolean isEmpowerAuthenticated() {
			return empowerAuthenticated;
		}

		/**
		 * @param empowerAuthenticated the empowerAuthenticated to set
		 */
		public void setEmpowerAuthenticated(boolean empowerAuthenticated) {
			this.empowerAuthenticated = empowerAuthenticated;
		}

		/**
		 * @return the promptForProxy
		 */
		public boolean isPromptForProxy() {
			return promptForProxy;
		}

		/**
		 * @param promptForProxy the promptForProxy to set
		 */
		public void setPromptForProxy(boolean promptForProxy) {
			this.promptForProxy = promptForProxy;
		}

	}

	/**
	 * FixInstaller Self update check response
	 */
	public static class SelfUpadteCheck extends AppResponse {

		boolean selfupdateAvailable;
		boolean silentSelfUpdate;
		/**
		 * Defaults to true, so the update counts as Java-compatible unless a check sets it false.
		 */
		boolean sumUpdateCompatibleWithJava = true;
		/**
		 * Zero means no class version requirement has been set.
		 */
		int classVersionRequired = 0;

		public int getClassVersionRequired() {
			return this.classVersionRequired;
		}

		public void setClassVersionRequired(int classVersion) {
			this.classVersionRequired = classVersion;
		}

		public void setSumUpdateCompatibleWithJavaVer(boolean isJavaCompatible) {
			this.sumUpdateCompatibleWithJava = isJavaCompatible;
		}

		public boolean isSumUpdateCompatibleWithJava() {
			return this.sumUpdateCompatibleWithJava;
		}

		/**
		 * @return the selfupdateAvailable
		 */
		public boolean isSelfupdateAvailable() {
			return selfupdateAvailable;
		}

		/**
		 * @param selfupdateAvailable the selfupdateAvailable to set
		 */
		public void setSelfupdateAvailable(boolean selfupdateAvailable) {
			this.selfupdateAvailable = selfupdateAvailable;
		}

		/**
		 * @return the silentSelfUpdate
		 */
		public boolean isSilentSelfUpdate() {
			return silentSelfUpdate;
		}

		/**
		 * @param silentSelfUpdate the silentSelfUpdate to set
		 */
		public void setSilentSelfUpdate(boolean silentSelfUpdate) {
			this.silentSelfUpdate = silentSelfUpdate;
		}

	}

	/**
	 * FixInstaller Self update response
	 */
	public static class SelfUpdate extends AppResponse {

	}

	/**
	 * Fix Tree Response container
	 */
	public static class Tree extends AppResponse {

		// Holds the IFixTree Object that is returned as a response to the Tree Request
		IFixTree fixTree;

		/**
		 * @return the fixTree
		 */
		public IFixTree getFixTree() {
			return fixTree;
		}

		/**
		 * @param fixTree the fixTree to set
		 */
		public void setFixTree(IFixTree fixTree) {
			this.fixTree = fixTree;
		}
	}

	/**
	 * Fix Resolved Tree Response container
	 */
	public static class ResolvedTree extends AppResponse {

		// Holds the IFixTree Object that is returned as a response to the Resolve Tree Request
		IFixTree fixTree;

		/**
		 * @return the fixTree
		 */
		public IFixTree getFixTree() {
			return fixTree;
		}

		/**
		 * @param fixTree the fixTree to set
		 */
		public void setFixTree(IFixTree fixTree) {
			this.fixTree = fixTree;
		}
	}

	/**
	 * Fix Final Selected Tree Response container
	 */
	public static class ProcessedTree extends AppResponse {

		// Holds the IFixTree Object that is returned as a response to the Final Selected Tree Request
		IFixTree fixTree;
		/**
		 * Null until setInstallDir is called.
		 */
		File installDir;

		/**
		 * @return the fixTree
		 */
		public IFixTree getFixTree() {
			return fixTree;
		}

		/**
		 * Sets the fixTree and raises the error flag if any node failed
		 * @param fixTree the fixTree to set
		 */
		public void setFixTree(IFixTree fixTree) {
			this.fixTree = fixTree;

			// The cast requires the tree to be a FixTree; other IFixTree types throw
			// ClassCastException, and null throws NullPointerException.
			Collection<IFixEntryNode> listOfFailedFixes = ((FixTree) fixTree).retrieveFailedNodes();

			if (!listOfFailedFixes.isEmpty()) {
				// A JVM-wide property, so the error flag stays set for the rest of the process and
				// is never cleared here.
				System.setProperty("ErrorFlag", "true");
			}
		}

		/**
		 * Retrieves install dir
		 * @return the install Dir
		 */
		public File getInstallDir() {
			return installDir;
		}

		/**
		 * Sets installDir
		 * @param installDir the installDir to set
		 */
		public void setInstallDir(File installDir) {
			this.installDir = installDir;
		}

	}

	/**
	 * Readme Response
	 */
	public static class Readme extends AppResponse {

		/*
		 * Readme File
		 */
		IFormattedReadme readme;
		String strDisplayName;
		String strName;
		String strVer;

		/**
		 * @return the readme file
		 */
		public IFormattedReadme getReadme() {
			return readme;
		}

		/**
		 * @param readme the readme file
		 */
		public void setReadme(IFormattedReadme readme) {
			this.readme = readme;
		}

		/**
		 * @return the display name for the Fix
		 */
		public String getDisplayName() {
			return strDisplayName;
		}

		/**
		 * @param strDisplayName the strDisplayName to set
		 */
		public void setDisplayName(String strDisplayName) {
			this.strDisplayName = strDisplayName;
		}

		/**
		 * Sets the name for the Fix
		 * @param strName the strName to set
		 */
		public void setName(String strName) {
			this.strName = strName;
		}

		/**
		 * @return the name of the Fix
		 */
		public String getName() {
			return this.strName;
		}

		/**
		 * Sets the version of the Fix
		 * @param strVer the strVer to set
		 */
		public void setVer(String strVer) {
			this.strVer = strVer;
		}

		/**
		 * @return the version of the Fix
		 */
		public String getVer() {
			return this.strVer;
		}

	}

	/**
	 * Used to Get Fix Content Required for UI Response
	 */
	public static class FixContent extends AppResponse {

		/*
		 * Fix Content for FixEntity
		 */
		IFormattedFixContent content;

		/**
		 * @return the content
		 */
		public IFormattedFixContent getFixContent() {
			return content;
		}

		/**
		 * @param content the content to set
		 */
		public void setFixContent(IFormattedFixContent content) {
			this.content = content;
		}
	}

	/**
	 * Used to Get List of all Eligible Panels by Products
	 */
	public static class Panels extends AppResponse {

		/*
		 * List of all Eligible Panels
		 */
		Collection<IProductPanel> panels;

		/**
		 * @return the panels
		 */
		public Collection<IProductPanel> getPanels() {
			return panels;
		}

		/**
		 * @param panels the panels to set
		 */
		public void setPanels(Collection<IProductPanel> panels) {
			this.panels = panels;
		}
	}

	/**
	 * Used to get the Final Selected SUM Actions
	 */
	public static class Application extends AppResponse {

		IFixApplication application;

		/**
		 * @return the application
		 */
		public IFixApplication getApplication() {
			return application;
		}

		/**
		 * @param application the application to set
		 */
		public void setApplication(IFixApplication application) {
			this.application = application;
		}

	}
}
