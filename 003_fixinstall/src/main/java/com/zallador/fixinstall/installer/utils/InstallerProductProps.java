/*
 * Instance wrapper that finds a product's node name by delegating to DistManUtils.
 */
package com.zallador.fixinstall.installer.utils;

public class InstallerProductProps {
	
	public InstallerProductProps(){}
	public String getNodeName(final String PRODUCT_ID) {
		return DistManUtils.getNodeName(PRODUCT_ID);
	}
}
