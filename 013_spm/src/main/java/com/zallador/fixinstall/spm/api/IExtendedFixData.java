/*
 * Exposes extra naming and version data about a fix, plus a super-fix flag.
 */
package com.zallador.fixinstall.spm.api;

public interface IExtendedFixData {
	String getFixName();
	String getName();
	String getVesion();
    boolean isSuperFix();
}
