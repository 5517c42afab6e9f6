package com.zallador.fixinstall.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CipherSessionTest {

	@Test
	void scriptPasswordsRoundTripAndPlainTextIsRefused() {
		CipherSession cipher = new CipherSession();
		cipher.initialize(null);

		assertEquals("p\u00e4ss:word", cipher.decrypt(cipher.encrypt("p\u00e4ss:word")));
		assertNull(cipher.decrypt("p\u00e4ss:word"));
	}
}
