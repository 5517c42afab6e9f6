package com.zallador.fixinstall.testsupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.spi.IAgentServiceFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.connect.ConnectContent;
import org.osgi.framework.connect.ConnectFrameworkFactory;
import org.osgi.framework.connect.ConnectModule;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.connect.ModuleConnector;
import org.osgi.framework.launch.Framework;

/**
 * p2 for tests, as in the real host: an embedded Equinox that runs the bundle jars of the test
 * class path (Felix SCR, the extension registry, the p2 bundles). The bundles are connected (OSGi
 * Connect): their classes come from the class path's loader, so the test and the bundles share
 * p2's types, and FrameworkUtil finds a class's bundle through {@link Bundles}. With
 * eclipse.p2.data.area set, p2 registers the current IProvisioningAgent as a service. No transport
 * bundle is on the class path, so the agent gets one that reads file:, jar: and http: locations.
 * <p>
 * {@link #startWithParts(Path)} runs the parts of the class path as bundles too: a part's class
 * folder (&lt;part&gt;/&lt;build folder&gt;/classes, where the root pom puts plugin.xml and
 * OSGI-INF) is connected with the manifest at the part's root, &lt;part&gt;/META-INF/MANIFEST.MF,
 * and every agent (also those made for other locations) gets that transport, unless p2's own
 * transport (org.eclipse.equinox.p2.transport.ecf) is on the class path.
 */
public final class P2TestAgent implements ModuleConnector {

	private final Framework framework;

	/**
	 * Each run starts from an empty OSGi storage ("onFirstInit" cleans it when the framework is
	 * first initialized). Setting eclipse.p2.data.area is what makes p2 register its current agent
	 * as a service, which agent() looks up.
	 */
	private P2TestAgent(Path dir, boolean parts) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", dir.resolve("osgi").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("eclipse.p2.data.area", dir.resolve("p2").toUri().toString());
		// The first ConnectFrameworkFactory on the class path makes the framework. next() throws
		// when there is none. Passing this object as the ModuleConnector routes every
		// installBundle location through connect().
		framework = ServiceLoader.load(ConnectFrameworkFactory.class).iterator().next().newFramework(config, this);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String jar : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Only class path jars with a Bundle-SymbolicName become bundles; other jars stay
			// plain class path. The framework's own jar is excluded because it already runs as the
			// system bundle. Keys are absolute paths because Bundles.getBundle looks classes up by
			// the absolute path of their code source.
			if (jar.endsWith(".jar") && !jar.contains("org.eclipse.osgi-") && isBundle(jar)) {
				Bundles.BY_JAR.put(new File(jar).getAbsolutePath(), context.installBundle(jar));
			} else if (parts && partManifest(jar) != null) {
				// A part is installed under its absolute class folder path, so connect() and the
				// BY_JAR key see the same string.
				Bundles.BY_JAR.put(new File(jar).getAbsolutePath(), context.installBundle(new File(jar).getAbsolutePath()));
			}
		}
		// The factory is registered before any bundle starts, so it is in place when p2 makes its
		// first agent. Each agent that asks for a Transport gets its own FileTransport.
		if (parts && !Bundles.BY_JAR.keySet().stream().anyMatch(jar -> jar.contains("org.eclipse.equinox.p2.transport.ecf"))) {
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put(IAgentServiceFactory.PROP_CREATED_SERVICE_NAME, Transport.SERVICE_NAME);
			context.registerService(IAgentServiceFactory.class, agent -> new FileTransport(), properties);
		}
		// The system bundle is among these and is already started. Only a BundleException is
		// swallowed; any other failure of a start ends the constructor.
		for (Bundle bundle : context.getBundles()) {
			try {
				bundle.start();
			} catch (BundleException e) {
				// a bundle whose requirements are not on the class path stays installed
			}
		}
	}

	public static P2TestAgent start(Path dir) throws Exception {
		return new P2TestAgent(dir, false);
	}

	/** As {@link #start(Path)}, with the parts' class folders of the class path as bundles. */
	public static P2TestAgent startWithParts(Path dir) throws Exception {
		return new P2TestAgent(dir, true);
	}

	/** The bundle context of the framework. */
	public BundleContext context() {
		return framework.getBundleContext();
	}

	public IProvisioningAgent agent() {
		BundleContext context = framework.getBundleContext();
		// The agent is the one p2 registered because of eclipse.p2.data.area. Without parts no
		// transport factory exists, so the transport is added here once per agent; later calls
		// find it and add nothing.
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
		if (agent.getService(Transport.SERVICE_NAME) == null) {
			agent.registerService(Transport.SERVICE_NAME, new FileTransport());
		}
		return agent;
	}

	public void stop() throws Exception {
		// Waits up to 10 seconds for the framework to stop.
		framework.stop();
		framework.waitForStop(10000);
		// BY_JAR is static and outlives the framework. Clearing it keeps a later framework in the
		// same JVM from being handed this run's stopped bundles.
		Bundles.BY_JAR.clear();
	}

	private static boolean isBundle(String jar) throws IOException {
		try (JarFile file = new JarFile(jar)) {
			// A jar without a manifest, or whose manifest lacks Bundle-SymbolicName, is not a
			// bundle. A class path entry ending in .jar that cannot be opened fails the start with
			// an IOException.
			return file.getManifest() != null && file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null;
		}
	}

	/** @return the root manifest of the part whose class folder this is, null if it is none */
	private static File partManifest(String location) {
		// For mod/target/classes the manifest looked for is mod/META-INF/MANIFEST.MF, two folders
		// above the class folder.
		File classes = new File(location);
		if (!classes.isDirectory() || !classes.getName().equals("classes") || classes.getParentFile() == null) {
			return null;
		}
		File manifest = new File(classes.getParentFile().getParentFile(), "META-INF/MANIFEST.MF");
		return manifest.isFile() ? manifest : null;
	}

	/**
	 * Nothing to prepare: classes come from the class path, and the storage and configuration are
	 * not needed.
	 */
	@Override
	public void initialize(File storage, Map<String, String> configuration) {
	}

	/** A location is a jar of the class path; its classes are the class path's. */
	@Override
	public Optional<ConnectModule> connect(String location) {
		// A part's class folder does not end in .jar, so it is checked first. Any location that is
		// neither a part nor a jar gives empty, and the framework installs it the ordinary way.
		File manifest = partManifest(location);
		if (manifest != null) {
			return Optional.of(() -> new PartContent(new File(location), manifest));
		}
		if (!location.endsWith(".jar")) {
			return Optional.empty();
		}
		return Optional.of(() -> new ConnectContent() {
			private JarFile jar;

			@Override
			public void open() throws IOException {
				jar = new JarFile(location);
			}

			@Override
			public void close() throws IOException {
				jar.close();
			}

			@Override
			public Optional<Map<String, String>> getHeaders() {
				// Empty headers make the framework read them from the jar's own
				// META-INF/MANIFEST.MF entry.
				return Optional.empty();
			}

			@Override
			public Iterable<String> getEntries() {
				// Iterates the JarFile opened in open(), so it is usable only between open() and
				// close().
				return () -> jar.stream().map(ZipEntry::getName).iterator();
			}

			@Override
			public Optional<ConnectEntry> getEntry(String path) {
				ZipEntry entry = jar.getEntry(path);
				return Optional.ofNullable(entry).map(e -> new ConnectEntry() {
					@Override
					public String getName() {
						return e.getName();
					}

					@Override
					public long getContentLength() {
						return e.getSize();
					}

					@Override
					public long getLastModified() {
						return e.getTime();
					}

					@Override
					public InputStream getInputStream() throws IOException {
						return jar.getInputStream(e);
					}
				});
			}

			@Override
			public Optional<ClassLoader> getClassLoader() {
				// Bundle classes come from the class path's loader, so the test and the bundles
				// see the same Class objects for p2 types.
				return Optional.of(P2TestAgent.class.getClassLoader());
			}
		});
	}

	@Override
	public Optional<BundleActivator> newBundleActivator() {
		return Optional.empty();
	}

	/** Tells FrameworkUtil the bundle of a class loaded from a connected jar (META-INF/services). */
	public static final class Bundles implements FrameworkUtilHelper {
		/**
		 * Static because FrameworkUtil creates this helper itself through META-INF/services and
		 * holds no reference to an agent. Keys are absolute jar or class folder paths.
		 */
		static final Map<String, Bundle> BY_JAR = new ConcurrentHashMap<>();

		@Override
		public Optional<Bundle> getBundle(Class<?> type) {
			CodeSource source = type.getProtectionDomain().getCodeSource();
			// Classes with no code source, such as JDK classes, have no bundle. An empty map means
			// no framework is running.
			if (source == null || BY_JAR.isEmpty()) {
				return Optional.empty();
			}
			// new File drops the trailing '/' of a class folder's URL path. For example,
			// file:/w/mod/target/classes/ becomes /w/mod/target/classes, the key the constructor
			// stored.
			return Optional.ofNullable(BY_JAR.get(new File(source.getLocation().getPath()).getAbsolutePath()));
		}
	}

	/** A part's class folder with the headers of the part's root manifest. */
	private static final class PartContent implements ConnectContent {
		/**
		 * Files are read on demand, so open() and close() have nothing to do.
		 */
		private final File classes;
		private final File manifest;

		PartContent(File classes, File manifest) {
			this.classes = classes;
			this.manifest = manifest;
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		@Override
		public Optional<Map<String, String>> getHeaders() {
			// The manifest is reread on each call. getHeaders cannot throw IOException, so a read
			// failure becomes an IllegalStateException.
			try (InputStream in = new FileInputStream(manifest)) {
				Map<String, String> headers = new HashMap<>();
				for (Map.Entry<Object, Object> header : new Manifest(in).getMainAttributes().entrySet()) {
					headers.put(((Attributes.Name) header.getKey()).toString(), (String) header.getValue());
				}
				return Optional.of(headers);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + manifest, e);
			}
		}

		@Override
		public Iterable<String> getEntries() throws IOException {
			Path root = classes.toPath();
			// The walk is collected into a list inside try-with-resources, which closes its
			// directory handles. Names are relative, use '/' and end in '/' for folders; for
			// example, classes/a/B.class gives "a/B.class" and the folder gives "a/". The class
			// folder itself is left out.
			try (java.util.stream.Stream<Path> paths = Files.walk(root)) {
				return paths.filter(p -> !p.equals(root))
						.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/') + (Files.isDirectory(p) ? "/" : ""))
						.collect(java.util.stream.Collectors.toList());
			}
		}

		@Override
		public Optional<ConnectEntry> getEntry(String path) {
			// A missing file gives empty. The entry keeps the path exactly as it was asked for.
			File file = new File(classes, path);
			if (!file.exists()) {
				return Optional.empty();
			}
			return Optional.of(new ConnectEntry() {
				@Override
				public String getName() {
					return path;
				}

				@Override
				public long getContentLength() {
					return file.length();
				}

				@Override
				public long getLastModified() {
					return file.lastModified();
				}

				@Override
				public InputStream getInputStream() throws IOException {
					return new FileInputStream(file);
				}
			});
		}

		@Override
		public Optional<ClassLoader> getClassLoader() {
			return Optional.of(P2TestAgent.class.getClassLoader());
		}
	}

	/** Reads file: locations, and any other location the JDK opens (jar:, http:). */
	private static final class FileTransport extends Transport {
		/**
		 * The monitor is not used. Any read failure, a missing file included, comes back as an
		 * error status instead of an exception.
		 */
		@Override
		public IStatus download(URI uri, OutputStream target, IProgressMonitor monitor) {
			try (InputStream in = stream(uri, monitor)) {
				in.transferTo(target);
				return Status.OK_STATUS;
			} catch (IOException e) {
				return Status.error("Cannot read " + uri, e);
			}
		}

		@Override
		public InputStream stream(URI uri, IProgressMonitor monitor) throws FileNotFoundException {
			// file: locations are read from disk directly; every other scheme goes through a
			// URLConnection. stream may only throw FileNotFoundException, so other IOExceptions
			// are wrapped in one, with the cause kept.
			if ("file".equals(uri.getScheme())) {
				return new FileInputStream(new File(uri));
			}
			try {
				return open(uri).getInputStream();
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw (FileNotFoundException) new FileNotFoundException(uri + ": " + e).initCause(e);
			}
		}

		@Override
		public long getLastModified(URI uri, IProgressMonitor monitor) throws FileNotFoundException {
			if (!"file".equals(uri.getScheme())) {
				// Opening and closing the stream makes an unreachable location throw here, not
				// return a time. URLConnection gives 0 when the time is unknown.
				try {
					URLConnection connection = open(uri);
					connection.getInputStream().close();
					return connection.getLastModified();
				} catch (FileNotFoundException e) {
					throw e;
				} catch (IOException e) {
					throw (FileNotFoundException) new FileNotFoundException(uri + ": " + e).initCause(e);
				}
			}
			File file = new File(uri);
			// File.lastModified gives 0 for a missing file, so absence is checked explicitly and
			// reported as FileNotFoundException.
			if (!file.exists()) {
				throw new FileNotFoundException(uri.toString());
			}
			return file.lastModified();
		}

		private static URLConnection open(URI uri) throws IOException {
			URLConnection connection = uri.toURL().openConnection();
			// Without this, a jar: location could be served from a cached JarFile and miss a jar
			// the test has rewritten since.
			connection.setUseCaches(false);
			return connection;
		}
	}
}
