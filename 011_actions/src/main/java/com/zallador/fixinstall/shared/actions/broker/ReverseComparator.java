/*
 * Orders strings in descending natural order by comparing the second argument to the first.
 */
package com.zallador.fixinstall.shared.actions.broker;

import java.io.Serializable;
import java.util.Comparator;

class ReverseComparator implements Comparator<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Object arg0, Object arg1) {
		return ((String)arg1).compareTo((String)arg0);
	}


}
