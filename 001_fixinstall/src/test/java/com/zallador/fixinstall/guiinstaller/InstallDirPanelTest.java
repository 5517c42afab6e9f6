/*
 * Drives the landing window, InstallDirPanel, against an IFixApplication built as a dynamic proxy
 * whose answers are canned, then checks which Frame ends up showing. validateAction copies the
 * "action" input into the shared AppContext, and getFixTree places a one-entry tree there, so both
 * the test and the windows see one context object. Each test builds the application, sets its
 * inputs, opens the landing window on the event dispatch thread and either clicks next or lets a
 * silent run go on alone. closeWindows disposes every window and calls restart after each test.
 */
package com.zallador.fixinstall.guiinstaller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppArgs;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.UserInput;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IUserInput;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The landing window hands the chosen action on: to the fix tree once the first pass has fetched
 * it, or to the action's own window; a self update run with nothing to update ends there. The
 * application behind it answers the first pass with a small fix tree (the real one needs the OSGi
 * host). Needs a display (e.g. Xvfb); skipped when headless.
 */
class InstallDirPanelTest {

	/**
	 * Static, so one directory serves the whole class, both as SUM.HOME and as the install
	 * directory each test sets.
	 */
	@TempDir
	static Path sumHome;

	/**
	 * getContext on the proxy returns this same object, so whatever validateAction and getFixTree
	 * store here is what the test set up.
	 */
	private final AppContext context = new AppContext();
	/**
	 * Filled lazily by getUserInput, one UserInput per name, so a value the test sets is the one
	 * validateAction later reads back.
	 */
	private final Map<String, IUserInput> inputs = new HashMap<>();
	/** A run with -selfUpdate: silent, and the update manager is up to date. */
	private boolean selfUpdate;

	@BeforeAll
	static void useSumHome() throws Exception {
		System.setProperty("SUM.HOME", sumHome.toString());
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Creates the Application singleton for UpdateManagerApplication ahead of any window.
		Application.getInstance(UpdateManagerApplication.class);
		// The Synth look and feel is loaded from laf.xml, with UpdateManagerApplication as the
		// base class for resolving paths inside that file.
		SynthLookAndFeel laf = new SynthLookAndFeel();
		laf.load(UpdateManagerApplication.class.getResourceAsStream("/com/zallador/fixinstall/guiinstaller/laf.xml"),
				UpdateManagerApplication.class);
		UIManager.setLookAndFeel(laf);
	}

	@Test
	void nextOpensTheWindowOfTheChosenAction() throws Exception {
		context.setAppType(IFixApplication.TYPE_GUI);
		IFixApplication application = application(new AppArgs(new String[0]));
		application.getUserInput("installDir").setValue(sumHome.toString());

		// UNINSTALL needs the fix tree, so next should fetch it through getFixTree and show
		// FixesDisplayPage.
		openLandingAndGoOn(application, AppAction.UNINSTALL);
		assertTrue(showing(FixesDisplayPage.class), "the fix tree is shown");
		assertFalse(showing(InstallDirPanel.class), "the landing window is hidden");

		// A second landing window on the same application; REVERT goes to its own window rather
		// than the fix tree.
		openLandingAndGoOn(application, AppAction.REVERT);
		assertTrue(showing(RevertInstallDirPage.class), "the revert window is shown");
	}

	@Test
	void backWithNoEarlierPageOpensTheLandingWindow() throws Exception {
		context.setAppType(IFixApplication.TYPE_GUI);
		IFixApplication application = application(new AppArgs(new String[0]));
		application.getUserInput("installDir").setValue(sumHome.toString());
		openLandingAndGoOn(application, AppAction.UNINSTALL);
		UpdateManagerAbstractClass.restart();

		// The back handler is invoked directly on the event dispatch thread with a null event, on
		// whichever FixesDisplayPage is showing.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof FixesDisplayPage && frame.isShowing()) {
					((FixesDisplayPage) frame).backButtonActionPerformed(null);
				}
			}
		});
		assertTrue(showing(InstallDirPanel.class), "the landing window is shown again");
	}

	@Test
	void silentSelfUpdateWithNothingToUpdateEnds() throws Exception {
		// Makes both isSilentInstall and isSelfUpdate answer true.
		selfUpdate = true;
		context.setAppType(IFixApplication.TYPE_GUI);
		context.setSilentInstall(true);
		IFixApplication application = application(new AppArgs(new String[0]));
		// A silent run has no user picking from the combo, so the action input is set before the
		// window opens.
		application.getUserInput("action").setValue(AppAction.INSTALL_ONLINE.getActionName());
		application.getUserInput("installDir").setValue(sumHome.toString());

		// a silent run's landing window goes on by itself
		SwingUtilities.invokeAndWait(() -> new InstallDirPanel(application).setVisible(true));
		// Polls every 100 ms, up to 100 times (about 10 seconds), and stops as soon as shutdown
		// starts.
		for (int i = 0; i < 100 && !UpdateManagerApplication.isShuttingDown(); i++) {
			Thread.sleep(100);
		}
		assertTrue(UpdateManagerApplication.isShuttingDown(), "the program ends");
	}

	private void openLandingAndGoOn(IFixApplication application, AppAction action) throws Exception {
		// invokeAndWait returns only after the click handler has run on the event dispatch thread,
		// so callers can check the windows right away.
		SwingUtilities.invokeAndWait(() -> {
			InstallDirPanel landing = new InstallDirPanel(application);
			landing.setVisible(true);
			// The first JComboBox found in the window's component tree is taken as the action
			// chooser, and it is set by action name.
			findCombo(landing).setSelectedItem(action.getActionName());
			landing.nextButton.doClick();
		});
	}

	/**
	 * Disposes every window still open, including those opened by the application, so the next
	 * test starts with none showing.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
		UpdateManagerAbstractClass.restart();
	}

	private IFixApplication application(AppArgs args) {
		// Every logger call returns null, so logging goes nowhere.
		IFixLogger logger = (IFixLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFixLogger.class }, (proxy, method, a) -> null);
		return (IFixApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFixApplication.class }, (proxy, method, a) -> {
					// Dispatch is by method name only, so overloads of one name get the same
					// answer.
					switch (method.getName()) {
					case "getLogger":
						return logger;
					case "getContext":
						return context;
					case "getAppArgs":
						return args;
					case "getUserInput":
						return inputs.computeIfAbsent((String) a[0], name -> new UserInput(name, true));
					case "validateAction":
						// Maps the action input's value to an AppAction (null if no name matches),
						// stores it in the context and reports OK.
						context.setAction(actionNamed(inputs.get("action").getValue()));
						return new AppResponse(Status.OK_STATUS);
					case "getFixTree":
						// Each call stores a freshly built tree in the context and returns that
						// same tree with OK status.
						context.setFixTree(fixTree());
						AppResponse.Tree tree = new AppResponse.Tree();
						tree.setFixTree(context.getFixTree());
						tree.setStatus(Status.OK_STATUS);
						return tree;
					case "loginEmpower":
					case "checkForSumUpdate":
						// Builds the method's declared return type through its public no-argument
						// constructor, so each of these two calls gets an OK response of its own
						// subtype.
						AppResponse response = (AppResponse) method.getReturnType().getConstructor().newInstance();
						response.setStatus(Status.OK_STATUS);
						return response;
					case "isSilentInstall":
					case "isSelfUpdate":
						return selfUpdate;
					case "isExitNow":
					case "isRestart":
						return false;
					default:
						// Any other method gets an OK AppResponse when its return type is exactly
						// AppResponse, and null otherwise.
						return method.getReturnType() == AppResponse.class ? new AppResponse(Status.OK_STATUS) : null;
					}
				});
	}

	/**
	 * Linear search by action name; returns null when nothing matches.
	 */
	private static AppAction actionNamed(String name) {
		for (AppAction action : AppAction.values()) {
			if (action.getActionName().equals(name)) {
				return action;
			}
		}
		return null;
	}

	/**
	 * A single fix marked INSTALLED under a group root, with the index refreshed after the child
	 * is added.
	 */
	private static FixTree fixTree() {
		InstallableUnitDescription fix = new InstallableUnitDescription();
		fix.setId("wMPrt_10.5_Fix1");
		fix.setVersion(Version.create("10.5.0.0001-0001"));
		FixGroupNode root = new FixGroupNode("All fixes");
		root.addChild(new FixEntryNode(MetadataFactory.createInstallableUnit(fix), FixUnitState.INSTALLED));
		FixTree tree = new FixTree(root);
		tree.refreshIndex();
		return tree;
	}

	/**
	 * True if any Frame of the type (or a subtype) is currently showing.
	 */
	private static boolean showing(Class<?> type) {
		for (Frame frame : Frame.getFrames()) {
			if (type.isInstance(frame) && frame.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static JComboBox<String> findCombo(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JComboBox) {
				return (JComboBox<String>) component;
			}
			if (component instanceof Container) {
				JComboBox<String> combo = findCombo((Container) component);
				if (combo != null) {
					return combo;
				}
			}
		}
		return null;
	}
}
