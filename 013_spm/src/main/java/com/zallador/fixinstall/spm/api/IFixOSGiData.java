/*
 * Supplies a fix's OSGi data as maps from string keys to string collections.
 */
package com.zallador.fixinstall.spm.api;

import java.util.Collection;
import java.util.Map;

public interface IFixOSGiData {

	Map<String, Collection<String>> getOsgiProfilesTargeted(); 
	  
	Map<String, Collection<String>> getOsgiProfilesPatched();
	
	Map<String, Collection<String>> getOsgiIUsMatchingExpressions();
}
