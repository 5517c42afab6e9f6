package com.zallador.fixinstall.headless.verticles;

import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * In the tests the core's classes come from the class path, not from its bundle: this tells
 * FrameworkUtil that they belong to the bundle the test installed for the core, as they do in
 * the host.
 */
public final class CoreBundle implements FrameworkUtilHelper {

	static volatile Bundle bundle;

	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		CodeSource core = com.zallador.fixinstall.core.Activator.class.getProtectionDomain().getCodeSource();
		if (bundle == null || source == null || core == null || !source.getLocation().equals(core.getLocation())) {
			return Optional.empty();
		}
		return Optional.of(bundle);
	}
}
