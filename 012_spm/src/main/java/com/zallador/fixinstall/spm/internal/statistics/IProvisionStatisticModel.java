/*
 * Read-only view of one provisioning run's statistics record, the shape the JSON upload is built
 * from; isCCE defaults to true unless an implementation overrides it.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IProvisionStatisticModel {

	String getEmpowerID();

	String getProvisionType();

	String getProvisionStatus();

	String getSUMVersion();

	String getSUMApiVersion();

	String getProvisionDate();

	String getHostname();

	Map<String, String> getOptions();

	List<IProvisionStatisticFixModel> getFixes();

	Collection<String> getErrors();

	String getOS();

	default boolean isCCE() {
		return true;
	}

	long getDownloadSize();

	long getOperationTime();
}
