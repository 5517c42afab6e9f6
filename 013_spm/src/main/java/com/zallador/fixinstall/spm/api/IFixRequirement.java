/*
 * Names a required fix along with its minimum and maximum OSGi versions.
 */
package com.zallador.fixinstall.spm.api;

import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;

public interface IFixRequirement {

	String getName();

	OSGiVersion getMinVersion();

	OSGiVersion getMaxVersion();
}
