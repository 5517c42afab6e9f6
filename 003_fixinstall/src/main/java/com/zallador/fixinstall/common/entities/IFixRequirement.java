package com.zallador.fixinstall.common.entities;

import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;

/**
 * A product requirement bounded by a min and a max version.
 */
public interface IFixRequirement
{

	/**
	 * @return The name of the product required.
	 */
	public String getName();
	
	
	/**
	 * @return The 'min' version of the product required.
	 */
	public OSGiVersion getMinVersion();
	
	
	/**
	 * @return The 'max' version of the product required.
	 */
	public OSGiVersion getMaxVersion();
	
}
