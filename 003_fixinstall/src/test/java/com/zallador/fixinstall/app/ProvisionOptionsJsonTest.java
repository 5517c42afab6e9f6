package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The headless server reads the provision options the platform manager's client writes.
 */
class ProvisionOptionsJsonTest {

	@Test
	void readsTheClientsNamesOfOverInstallAndSsl() throws Exception {
		ProvisionOptions options = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue("{\"overInstall\":true,\"ssl\":true}", ProvisionOptions.class);

		assertTrue(options.isOverinstall());
		assertTrue(options.isSslEnabled());
	}
}
