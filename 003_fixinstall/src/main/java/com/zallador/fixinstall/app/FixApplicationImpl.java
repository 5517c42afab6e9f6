package com.zallador.fixinstall.app;

import org.eclipse.core.runtime.IStatus;

/**
 * The fix application of one front end type (IFixApplication.TYPE_GUI, TYPE_CMDLINE,
 * TYPE_HEADLESS). An application made with an original is one of its clones for a further
 * installation.
 */
public class FixApplicationImpl extends AbstractFixApplication {

	public FixApplicationImpl(AbstractFixApplication origApp, String appType) {
		super(origApp, appType);
	}

	/**
	 * Creates and initializes an application of the given type.
	 *
	 * @return the application with the status of its initialization
	 */
	public static AppResponse.Application createApp(String appType) {
		// A null original makes a new application rather than a clone.
		FixApplicationImpl application = new FixApplicationImpl(null, appType);
		IStatus status = application.initialize();
		AppResponse.Application response = new AppResponse.Application();
		response.setApplication(application);
		// The application is returned even when initialization fails, so callers must check the
		// status.
		response.setStatus(status);
		return response;
	}
}
