package com.zallador.fixinstall.shared.actions.broker;

/**
 * Identifies target operating system and word size; each constant carries its platform in its own
 * doc comment.
 */
public enum Platform {
	/**
	 * Windows 32 bit.
	 */
	WIN32,
	/**
	 * Windows 64 bit.
	 */
	WIN64,
	/**
	 * Sparc 32 bit Solaris.
	 */
	SOL32,
	/**
	 * Sparc 64 bit Solaris.
	 */
	SOL64,
	/**
	 * Intel 86-64 bit Solaris.
	 */
	SOLAMD64,
	/**
	 * PA-RISC 32 bit HP-UX
	 */
	HP32,
	/**
	 * PA-RISC 64 bit HP-UX
	 */
	HP64,
	/**
	 * Intel IA-64 bit HP-UX
	 */
	HPIT64,
	/**
	 * RS/6000 32 bit AIX
	 */
	AIX32,
	/**
	 * PowerPC 64 bit AIX
	 */
	AIX64,
	/**
	 * Intel 32 bit Linux.
	 */
	LNX32,
	/**
	 * Intel 64 bit Linux.
	 */
	LNX64
}
