package com.zallador.fixinstall.shared.actions.osgi.actions;

import java.util.Collection;

/**
 * <b>OSGi Bundle information.</b> <br>
 * <br>
 * 
 * This class is a container that holds both the version and encoding line from the
 * config.ini/bundles.properties file and the collection of bundle description lines.
 * 
 */
public class BundleInfos {
	/**
	 * The prefixes mark the version and encoding header lines kept apart from the bundle
	 * description lines.
	 */
	public static final String VERSION_PREFIX = "#version=";
	public static final String ENCODING_PREFIX = "#encoding=";

	protected String versionLine;
	protected String encodingLine;
	protected Collection<BundleInfo> bundleInfos;

	/**
	 * The collection is stored and returned as given, so changes made through the getter show here
	 * too.
	 */
	public BundleInfos(String versionLine, String encodingLine, Collection<BundleInfo> bundleInfos) {
		this.versionLine = versionLine;
		this.encodingLine = encodingLine;
		this.bundleInfos = bundleInfos;
	}

	public String getVersionLine() {
		return versionLine;
	}

	public String getEncodingLine() {
		return encodingLine;
	}

	public Collection<BundleInfo> getBundleInfos() {
		return bundleInfos;
	}
}
