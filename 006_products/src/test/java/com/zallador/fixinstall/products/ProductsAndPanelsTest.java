/*
 * Builds an extension registry from the products part's plugin.xml, then checks product lookup by
 * id and version and the validation of the server input panel. A local HttpServer on a free port
 * answers 200 only to the Basic credentials Administrator and manage, and 401 to anything else.
 * This lets a panel's login check pass or fail without a real server.
 */
package com.zallador.fixinstall.products;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.core.FixProductsAccess;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.products.adapters.JDBC910Product;
import com.zallador.fixinstall.products.common.panels.ISUtil;
import com.zallador.fixinstall.products.is.IntegrationServerProduct;
import com.zallador.fixinstall.products.mws.products.ManagerUI;
import com.zallador.fixinstall.products.mws.utils.MWSXMLUtil;
import com.zallador.fixinstall.products.resources.Messages;
import com.zallador.fixinstall.testsupport.TestFixes;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the products and panels of this part's plugin.xml from an extension registry (fed with 003's
 * extension points, as the bundles hold them) and validates the Integration Server panel against a
 * local server that accepts one user.
 */
class ProductsAndPanelsTest {

	@TempDir
	static Path sumHome;

	static IExtensionRegistry registry;
	static HttpServer server;

	@BeforeAll
	static void registryAndServer() throws Exception {
		// The log home is set before the registry is built.
		System.setProperty("SUM.HOME", sumHome.toString());
		registry = TestFixes.registry("com.zallador.fixinstall.products", "plugin.xml");

		// The header value the handler compares against: Basic followed by the Base64 of
		// Administrator:manage.
		String accepted = "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, and the tests read it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends no body, so the status code alone tells the panel whether the
			// login was accepted.
			exchange.sendResponseHeaders(accepted.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
		// Resets ISUtil's static SSL setting once the class is done.
		ISUtil.setSSL(false);
	}

	@Test
	void productsAreFoundByIdAndVersion() {
		FixProductsAccess products = FixProductsAccess.getInstance();

		// Products are found by id and version. The jdbc adapter is also found with a null
		// version, and an unknown id gives null.
		assertInstanceOf(IntegrationServerProduct.class, products.get("integrationServer", "10.5"));
		assertInstanceOf(ManagerUI.class, products.get("managerUI", "7.1.2"));
		assertInstanceOf(JDBC910Product.class, products.get("jdbcAdapter", null));
		assertEquals(null, products.get("noSuchProduct", "1.0"));
	}

	@Test
	void isPanelAcceptsGoodInputAndRejectsBadInput() {
		IFixProduct product = FixProductsAccess.getInstance().get("integrationServer", null);
		// The panel is the one whose name matches the product's input panel, looked up in the
		// registry.
		IProductPanel panel = panel(product.getInputPanel());
		List<IFixProduct> targets = Collections.singletonList(product);

		fill(panel, "127.0.0.1", String.valueOf(server.getAddress().getPort()), "Administrator", "manage");
		// The right host, the server's port and the accepted user pass, and the host input is then
		// marked validated.
		assertTrue(panel.validatePanel(targets, targets, null, null, null).isOK());
		assertTrue(panel.getProductInput("isHost").isValidated());

		// 65536 is one past the largest TCP port, 65535, so the port check fails.
		fill(panel, "127.0.0.1", "65536", "Administrator", "manage");
		IStatus status = panel.validatePanel(targets, targets, null, null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Messages.ISBasePanel_PORT_VALIDATION, status.getMessage());

		// An empty host is rejected with its own message.
		fill(panel, "", "5555", "Administrator", "manage");
		assertEquals(Messages.ISBasePanel_ENTER_IS_HOST, panel.validatePanel(targets, targets, null, null, null).getMessage());

		// The wrong password gets a 401 from the server. The panel reports it with the
		// invalid-user code and leaves the password input unvalidated.
		fill(panel, "127.0.0.1", String.valueOf(server.getAddress().getPort()), "Administrator", "wrong");
		status = panel.validatePanel(targets, targets, null, null, null);
		assertEquals(ISUtil.StatusIS.CODE_INVALIDUSER, status.getCode());
		assertFalse(panel.getProductInput("isPassword").isValidated());
	}

	@Test
	void recoveringPackagesFromAMissingListFails() {
		// The package list file was never written, so recovery throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> ISUtil.recoverPackage(sumHome.resolve("packages.txt").toFile(),
				"127.0.0.1:" + server.getAddress().getPort(), "Administrator", "manage"));
	}

	/** The panel registered under the name, created as SAGProvContext creates the panels. */
	private static IProductPanel panel(String name) {
		// Each fixPanels element's class is instantiated, and the first panel with a matching name
		// is returned; a failure to create any of them fails the test.
		for (IConfigurationElement element : registry.getConfigurationElementsFor("com.zallador.fixinstall.core", "fixPanels")) {
			try {
				IProductPanel panel = (IProductPanel) element.createExecutableExtension("class");
				if (panel.getPanelName().equals(name)) {
					return panel;
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no panel " + name);
	}

	private static void fill(IProductPanel panel, String host, String port, String user, String password) {
		// All five inputs are set before validation, so the unspecified iteration order of Map.of
		// does not matter. SSL is always N, to match the plain-HTTP test server.
		for (Map.Entry<String, String> input : Map.of("isHost", host, "isPort", port, "isUsername", user, "isPassword", password,
				"isSSL", "N").entrySet()) {
			panel.getProductInput(input.getKey()).setValue(input.getValue());
		}
	}

	@Test
	void mwsCopyOfAMissingFileFails() {
		// The source file does not exist, so copyFile must throw IOException.
		assertThrows(IOException.class,
				() -> MWSXMLUtil.copyFile(sumHome.resolve("missing.xml").toFile(), sumHome.resolve("copy.xml").toFile()));
	}
}
