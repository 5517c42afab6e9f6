package com.zallador.fixinstall.core.utils;

/**
 * Enum class used as a Singleton for the 'saveList' flag
 */
public enum SaveListFlag {

	/**
	 * One shared mutable flag for the whole program, starting as false.
	 */
	SAVE_LIST_FLAG(false);

	private boolean flag;

	private SaveListFlag(boolean initialFlag) {
		this.flag = initialFlag;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

}
