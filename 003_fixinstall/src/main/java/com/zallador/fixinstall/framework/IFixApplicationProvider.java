/*
 * Factory that builds an application response for a requested type string.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.AppResponse;

public interface IFixApplicationProvider {
	public AppResponse.Application createApplication(String type);
}
