/*
 * Replaces tokens using an action context: a plain token yields one string and a repeat token
 * yields a collection of strings.
 */
package com.zallador.fixinstall.framework;

import java.util.Collection;

public interface IFixActionTokenProcessor {

	public String getId();

	public Collection<String> getTokensAllowed();

	public Collection<String> getRepeatTokensAllowed();

	public String substitute(String token, IFixActionContext context);

	public Collection<String> substituteRepeatToken(String token, IFixActionContext context);
}
