package com.zallador.fixinstall.shared.actions.csp.comm;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for stYesNo simple type: YES or NO.
 */
@XmlType(name = "stYesNo")
@XmlEnum
public enum StYesNo {

	/**
	 * With no explicit XML values, JAXB writes these constants by their names, YES and NO.
	 */
	YES, NO;
}
