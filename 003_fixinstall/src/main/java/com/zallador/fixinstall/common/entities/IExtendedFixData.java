/*
 * Read-only extra fix data: names, version and super-fix flag.
 */
package com.zallador.fixinstall.common.entities;

public interface IExtendedFixData
{
	public String getName();

	public String getFixName();

	public boolean isSuperFix();

	public String getVesion();

}
