/*
 * Holds one OSGi bundle's symbolic name, version, location, start level and started flag, and
 * renders it as a bracketed debug string, a comma-separated line or a name-version key. Equality
 * compares name, version and location, while the hash uses only name and version, so a location
 * change keeps the hash stable.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

/**
 * <b>OSGi Bundle information.</b> <br>
 * <br>
 * 
 * This class is a container for bundle information
 * 
 */

public class BundleInfo {
	private String symbolicName = null;
	private String version = null;
	private String location = null;
	private boolean markedAsStarted = false;
	private int startLevel = -1;

	public BundleInfo(String symbolicName, String version, String location, int startLevel, boolean started) {
		this.symbolicName = symbolicName;
		this.version = version;
		this.location = location;
		this.markedAsStarted = started;
		this.startLevel = startLevel;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public String getVersion() {
		return version;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isMarkedAsStarted() {
		return markedAsStarted;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(BundleInfo.class.getSimpleName()).append('[');
		if (this.symbolicName != null) {
			buffer.append(this.symbolicName);
		}
		if (this.version != null) {
			buffer.append(", ");
			buffer.append(this.version);
		}
		// The location is appended even when null, which StringBuffer writes as the text "null".
		buffer.append(", location=").append(this.location);
		buffer.append(", startLevel=").append(this.startLevel);
		buffer.append(", started=").append(this.markedAsStarted);
		buffer.append(']');
		return buffer.toString();
	}

	public String getKey() {
		// For example, name "org.foo" and version "1.0.0" give "org.foo-1.0.0"; a null part
		// appears as "null".
		return getSymbolicName() + "-" + getVersion();
	}

	/**
	 * Writes the five fields in a fixed order, for example "org.foo,1.0.0,file:x.jar,4,true".
	 */
	public String toLine() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.symbolicName).append(',');
		buffer.append(this.version).append(',');
		buffer.append(this.location).append(',');
		buffer.append(this.startLevel).append(',');
		buffer.append(this.markedAsStarted);
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Location is left out, so instances that are equal by equals still share a hash.
		result = prime * result + ((symbolicName == null) ? 0 : symbolicName.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof BundleInfo)) {
			return false;
		}

		BundleInfo other = (BundleInfo) obj;
		// A null symbolic name, version or location on this instance makes any other instance
		// unequal, even an identical copy.
		if (symbolicName != null && symbolicName.equals(other.symbolicName) && version != null) {
			if (version.equals(other.version) && location != null) {
				return location.equals(other.location);
			}
		}
		return false;
	}

}
