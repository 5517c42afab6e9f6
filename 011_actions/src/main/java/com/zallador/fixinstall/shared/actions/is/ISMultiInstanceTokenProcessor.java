/*
 * Supplies values for two repeat tokens, is.profiles and is.instances, by returning the profile or
 * server instance names from the multi-instance utility. It declares no single-value tokens, and
 * substitute always returns null.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionTokenProcessor;
import com.zallador.fixinstall.products.common.panels.ISMultiInstanceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ISMultiInstanceTokenProcessor implements IFixActionTokenProcessor {
	public String getId() {
		return "isMultiInstanceTokenProcessor";
	}

	public Collection<String> getTokensAllowed() {
		Collection<String> list = new ArrayList<>();
		return list;
	}

	public Collection<String> getRepeatTokensAllowed() {
		return Arrays.asList(new String[] { "is.profiles" , "is.instances"});
	}

	public String substitute(String token, IFixActionContext context) {
		return null;
	}

	/**
	 * The token is compared exactly and case-sensitively; any other token yields null.
	 */
	public Collection<String> substituteRepeatToken(String token, IFixActionContext context) {
		if (token.equals("is.profiles")) {
			return ISMultiInstanceUtil.getProfilesAllInstances(context);
		} else if (token.equals("is.instances")) return ISMultiInstanceUtil.getAllInstances(context);
		else return null;
	}
}
