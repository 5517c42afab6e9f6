/*
 * Read-only view of one fix's outcome in a provisioning statistics record.
 */
package com.zallador.fixinstall.spm.internal.statistics;

public interface IProvisionStatisticFixModel {

	String getFixID();

	boolean isSuccess();

	String getStatus();

	boolean isAutoselect();

}
