/*
 * Holds the content of one fix package. Name and version are fixed when the object is built, and
 * the download size, file count and entry list are filled in later through setters. filesCount is
 * stored apart from fixContentList and is not derived from the list's size.
 */
package com.zallador.fixinstall.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of one fix package: its files as "path+size+timestamp" entries, their count and
 * the package's download size.
 */
public class FixContent {

	private final String fixName;
	private final String fixVersion;
	private long downloadSize;
	private int filesCount;
	/**
	 * Starts as an empty list. The getter returns this same list, so a caller that adds to it
	 * changes this object.
	 */
	private List<String> fixContentList = new ArrayList<>();

	public FixContent(String fixName, String fixVersion) {
		this.fixName = fixName;
		this.fixVersion = fixVersion;
	}

	public String getFixName() {
		return fixName;
	}

	public String getFixVersion() {
		return fixVersion;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}

	public int getFilesCount() {
		return filesCount;
	}

	public void setFilesCount(int filesCount) {
		this.filesCount = filesCount;
	}

	public List<String> getFixContentList() {
		return fixContentList;
	}

	public void setFixContentList(List<String> fixContentList) {
		this.fixContentList = fixContentList;
	}
}
