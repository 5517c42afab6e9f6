package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IFixApplicationProvider;

/**
 * The service the front ends ask for their application (registered by core.Activator).
 */
public class FixApplicationProvider implements IFixApplicationProvider {

	@Override
	public AppResponse.Application createApplication(String type) {
		// Every call creates and initializes a new application of the type.
		return FixApplicationImpl.createApp(type);
	}
}
