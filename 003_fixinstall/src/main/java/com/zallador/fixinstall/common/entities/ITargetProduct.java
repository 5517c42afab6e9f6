package com.zallador.fixinstall.common.entities;

/**
 * One product a fix targets, with whether it is mandatory.
 */
public interface ITargetProduct
{

	public String getName();

	public boolean isMandatory();

	public String getVersion();
	
	/**
	 * @return Form like: MyProduct & !MyProduct2:1.6
	 */
	public String toPlainForm();
	
}
