/*
 * Immutable fix outcome whose getters Jackson serializes under the short keys id, success, status
 * and autoselect.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProvisionStatisticFixModel implements IProvisionStatisticFixModel {

	private String fixID;
	private boolean isSuccess;
	private String status;
	private boolean isAutoselect;

	/**
	 * Fields are set only here and there are no setters, so the values never change after
	 * construction.
	 */
	public ProvisionStatisticFixModel(String fixID, boolean isSuccess, String status, boolean isAutoselect) {
		this.fixID = fixID;
		this.isSuccess = isSuccess;
		this.status = status;
		this.isAutoselect = isAutoselect;
	}

	@Override
	@JsonProperty("id")
	public String getFixID() {
		return fixID;
	}

	@Override
	@JsonProperty("success")
	public boolean isSuccess() {
		return isSuccess;
	}

	@Override
	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	@Override
	@JsonProperty("autoselect")
	public boolean isAutoselect() {
		return isAutoselect;
	}
}
