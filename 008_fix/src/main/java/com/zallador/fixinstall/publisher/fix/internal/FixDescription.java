/*
 * Plain data holder with no checks: each setter stores its argument as given, null included, and
 * each getter returns that stored value; fields never set stay null.
 */
package com.zallador.fixinstall.publisher.fix.internal;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * What a fix manifest says about one fix, as read by DescriptionFactory.
 */
public class FixDescription {

	private String name;
	/**
	 * A p2 Version, so comparing two fixes follows p2 version ordering, not string order; for
	 * example 1.0.10 sorts after 1.0.2.
	 */
	private Version version;
	private String location;
	private String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
