/*
 * Downloads content_sag.jar from a repository's location into a local directory over an ECF file
 * transfer, and blocks the caller until the transfer ends. The constructor derives the remote URL
 * from the repository id and creates the directory. downloadFixContent sends the retrieve request
 * with a DownloadJob as listener, then polls a flag guarded by a shared lock. The listener
 * receives into a temporary file, swaps it in on success, then sets the flag and wakes the waiting
 * thread.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.File;
import java.net.URL;

import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.filetransfer.FileTransferJob;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.identity.IFileID;

@SuppressWarnings({ "restriction" })
public class FixContentWorker {

	private static final Logger logger = LoggerFactory
			.getLogger(FixContentWorker.class);

	private static final String sagContentName = "content_sag.jar";

	private static final String sagContentTempName = "content_sag_temp.jar";

	private String destPath;

	private URL p2URL;

	private Object lock;

	// Set only by the receive-done event. downloadFixContent keeps looping until it is true.
	private boolean isDone = false;

	private FixServiceFacade fixService;

	private FixRepoDesc repo;

	public FixContentWorker(FixServiceFacade fixService, FixRepoDesc repo,
			String destPath) {
		this.fixService = fixService;
		this.destPath = destPath;
		lock = new Object();
		this.repo = repo;
		// A failure converting the id or creating the directory is only logged at debug level.
		// p2URL then stays null, so the later getRemoteURL call throws, and downloadFixContent
		// catches and logs that.
		try {
			this.p2URL = repo.getId().toURL();

			if (!getParentDir().exists()) {
				getParentDir().mkdirs();
			}
		} catch (Exception ex) {
			logger.debug(
					"Cannot convert repository path " + ex.getMessage(), ex);
		}
	}

	private URL getRemoteURL() throws Exception {
		String remoteSpec = p2URL.getFile();

		// Makes sure the path ends in a slash so the file name is appended to it. For example, a
		// path of /repo becomes /repo/, giving /repo/content_sag.jar. An empty path is left as it
		// is, so the name resolves against the host root.
		if (!remoteSpec.isEmpty() && !remoteSpec.endsWith("/")) {
			remoteSpec += '/';
		}

		URL fixContentDownloadURL = null;
		if ("http".equals(p2URL.getProtocol())
				|| "https".equals(p2URL.getProtocol())) {
			fixContentDownloadURL = new URL(p2URL, remoteSpec + sagContentName);
		} else if (p2URL.getProtocol().equals("jar")) {
			fixContentDownloadURL = new URL(p2URL, sagContentName);
		}
		return fixContentDownloadURL;
	}

	private File getParentDir() {
		return new File(destPath);
	}

	public File getLocalFile() {
		return new File(getParentDir(), sagContentName);
	}

	private File getLocalFileTemp() {
		File parentDir = new File(destPath);
		return new File(parentDir, sagContentTempName);
	}

	public void downloadFixContent() {
		try {
			IRetrieveFileTransferContainerAdapter adapter = null;

			IContainer container = ContainerFactory.getDefault()
					.createContainer("ecf.base");
			adapter = container
					.getAdapter(IRetrieveFileTransferContainerAdapter.class);

			BaseUtil.setAdapterContextForAuthentication(repo, fixService,
					adapter);

			FileIDFactory fileIDFactory = FileIDFactory.getDefault();
			URL dwnUrl = getRemoteURL();

			logger.debug("Download File: " + dwnUrl);

			IFileID id = fileIDFactory.createFileID(
					adapter.getRetrieveNamespace(), dwnUrl);

			DownloadJob job = new DownloadJob();
			adapter.sendRetrieveRequest(id, job, null);

			// Wait until the transfer listener reports completion
			while (!isDone) {
				synchronized (lock) {
					try {
						lock.wait(50);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					}
				}
			}
		} catch (Exception ex) {
			logger.warn("Error occured in downloadFixContent "
					+ ex.getMessage(), ex);
		}
	}

	private class DownloadJob extends FileTransferJob implements
			IFileTransferListener {

		public DownloadJob() {
			super("");
		}

		public void handleTransferEvent(IFileTransferEvent event) {
			synchronized (lock) {
				if (event instanceof IIncomingFileTransferReceiveStartEvent) {
					IIncomingFileTransferReceiveStartEvent receiveEvent = (IIncomingFileTransferReceiveStartEvent) event;
					try {
						// Streams the body into the temporary file, so an existing content_sag.jar
						// is left untouched while the transfer runs.
						receiveEvent.receive(getLocalFileTemp(), this);
					} catch (Exception ex) {
						logger.warn("Failed to download " + ex.getMessage(), ex);
					}

				} else if (event instanceof IIncomingFileTransferReceiveDoneEvent) {
					IIncomingFileTransferReceiveDoneEvent receiveEvent = (IIncomingFileTransferReceiveDoneEvent) event;
					try {
						if (receiveEvent.getException() != null) {
							logger.warn(
									"Cannot download fix content file. Reason:"
											+ receiveEvent.getException()
													.getMessage(),
									receiveEvent.getException());
						} else {
							// Only a transfer without an exception replaces the old file: the old
							// file is deleted first, then the temporary file is renamed onto its
							// name.
							if (getLocalFile().exists()) {
								FileUtil.delete(getLocalFile());
							}

							FileUtil.rename(getLocalFileTemp(), getLocalFile());
						}
					} catch (Exception ex) {
						logger.warn("Failed to download " + ex.getMessage(), ex);
					} finally {
						// Runs on both success and failure, so the waiting loop in
						// downloadFixContent ends once a done event arrives.
						isDone = true;
						lock.notifyAll();
					}
				}
			}
		}
	}
}
