/*
 * Describes a target product by its name and version, with a flag marking whether it is mandatory.
 */
package com.zallador.fixinstall.spm.api;

public interface ITargetProduct {
	
	String getName();
	
	boolean isMandatory();
	
	String getVersion();
	
	String toPlainForm();
	

}
