package com.zallador.fixinstall.shared.actions.osgi.util;

/**
 * Decides whether an Update is kept; true means accept.
 */
public interface UpdateFilter {

	boolean accept(Update update);

}
