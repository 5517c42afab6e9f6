/*
 * Fetches a readme text file for each fix unit from the fix repository into a local "readme"
 * directory, then reads those files back as strings keyed by fix. The constructor works out the
 * repository URL and creates the directory. downloadReadme sends one asynchronous ECF retrieve
 * request for each readme not already on disk, then blocks on a latch sized to the unit count.
 * Each ReadmeDownloadJob counts that latch down when its transfer reports done. A transfer writes
 * to a "_temp" file that is renamed to the final name only when no exception is reported, so
 * getReadmes reads finished downloads or files already on disk. The CountDownLatch cannot be
 * reset, so a second downloadReadme call on the same instance does not wait for its transfers.
 */
package com.zallador.fixinstall.spm.internal.provision;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.internal.util.BaseUtil;
import com.zallador.fixinstall.spm.internal.util.FileUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.filetransfer.FileTransferJob;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.identity.IFileID;

public class FixReadmeWorker {
    private static final Logger logger = LoggerFactory.getLogger(FixReadmeWorker.class);
    /**
     * Stays null if the repository id cannot be converted, in which case building a remote URL
     * throws and downloadReadme returns an error status.
     */
    private java.net.URL p2URL;
    private FixServiceFacade fixService;
    private File readmeDir;
    private Collection<IFixUnit> ius;
    /**
     * Shared by all jobs so their transfer events, including the rename and latch countdown, are
     * handled one at a time.
     */
    private Object lock;
    private CountDownLatch latch;
    private FixRepoDesc repo;

    public FixReadmeWorker(FixServiceFacade fixService, FixRepoDesc repo, Collection<IFixUnit> ius, String destPath) {
        this.fixService = fixService;
        this.readmeDir = new File(destPath, "readme");
        this.ius = ius;
        // One count per unit. Each unit must count down exactly once, either skipped in
        // downloadReadme or in its job's done event, or latch.await never returns.
        this.latch = new CountDownLatch(ius.size());
        this.lock = new Object();
        this.repo = repo;

        // Failure to convert the URL or create the directory is only logged, so construction
        // always succeeds.
        try {
            this.p2URL = repo.getId().toURL();
            FileUtil.create(this.readmeDir);
        } catch (Exception ex) {
            logger.warn("Cannot convert URL " + ex.getMessage(), ex);
        }
    }

    private URL getReadmeRemoteURL(String fixName, String fixVersion) throws Exception {
        String readmeName = getReadmeFileName(fixName, fixVersion);
        String existingSpec = p2URL.getFile();
        if (existingSpec.endsWith("/")) {
            existingSpec = existingSpec.substring(0, existingSpec.length()-1);
        }
        URL readmeURL = null;
        if (p2URL.getProtocol().equals("http") || p2URL.getProtocol().equals("https")) {
            readmeURL = new URL(p2URL, existingSpec + "/readme/"+readmeName);
        }
        else if (p2URL.getProtocol().equals("jar")) {
            // For jar URLs the path "/readme/<name>" is resolved against p2URL itself rather than
            // appended to its file part.
            readmeURL = new URL(p2URL, "/readme/"+readmeName);
        }
        else {
            // Any other protocol, such as file, leaves readmeURL null and only logs an error.
            logger.error(String.format("Unknown protocol of source repository '%s'. Readme download will fails", p2URL));
        }
        return readmeURL;
    }
    private String getReadmeFileName(String fixName, String fixVersion) {
        // Example: fix "a", version "1.0" gives "a_1.0_readme.txt".
        return fixName + "_" + fixVersion + "_readme.txt";
    }

    public File getReadmeFile(String fixName, String fixVersion) {
        return new File(readmeDir, getReadmeFileName(fixName, fixVersion));
    }
    private File getReadmeFileTemp(String fixName, String fixVersion) {
        // Downloads land here first, e.g. "a_1.0_readme.txt_temp", so the final name holds only a
        // completed transfer.
        return new File(readmeDir, getReadmeFileName(fixName, fixVersion)+"_temp");
    }
    public IStatus downloadReadme() {
        IStatus status;
        try {
            IRetrieveFileTransferContainerAdapter adapter = null;
            IContainer container = ContainerFactory.getDefault()
                    .createContainer("ecf.base");
            adapter = container
                    .getAdapter(IRetrieveFileTransferContainerAdapter.class);

            // Authentication context must be on the adapter before any retrieve request is sent.
            BaseUtil.setAdapterContextForAuthentication(repo, fixService, adapter);

            FileIDFactory fileIDFactory = FileIDFactory.getDefault();

            for (IFixUnit iu:ius) {
                ReadmeDownloadRequest request = new ReadmeDownloadRequest(iu.getP2Unit().getId(), iu.getVersion().toString());
                File readmeFile = request.getLocalFile();
                // A readme already on disk is not fetched again and its latch count is released at
                // once.
                if (!readmeFile.exists()) {
                    IFileID id = fileIDFactory.createFileID(adapter.getRetrieveNamespace(),
                            request.getRemoteURL());
                    ReadmeDownloadJob job = new ReadmeDownloadJob(request);
                    // Returns before the transfer finishes. The job receives the start and done
                    // events and releases the latch.
                    adapter.sendRetrieveRequest(id, job, null);
                }
                else {
                    latch.countDown();
                }
            }
            // Blocks until every unit is accounted for. OK is returned even when single downloads
            // failed, since jobs only log their failures.
            latch.await();
            status = Status.OK_STATUS;
        } catch (FileNotFoundException fnf) {
            status = new Status(IStatus.ERROR, getClass().getName(),
                    "Failed to download readme texts. Reason: " + fnf.getMessage(), fnf);
            logger.error("Cannot download readme file. Reason {}", fnf.toString());
        } catch (Exception ex) {
            status = new Status(IStatus.ERROR, getClass().getName(), "Failed to download readme texts. Reason: " + ex.getMessage(), ex);
            logger.error("Cannot download readme file.", ex);
        }
        return status;
    }

    private class ReadmeDownloadRequest {
        String fixName;
        String fixVersion;
        public ReadmeDownloadRequest(String fixName, String fixVersion) {
            this.fixName = fixName;
            this.fixVersion = fixVersion;
        }
        public File getLocalFile() {
            return getReadmeFile(fixName, fixVersion);
        }

        public URL getRemoteURL() throws Exception {
            return getReadmeRemoteURL(fixName, fixVersion);
        }
        public String getJobIdentifier() {
            return fixName+"_"+fixVersion+"readme_job";
        }

        public File getLocalFileTemp() {
            return getReadmeFileTemp(fixName, fixVersion);
        }
    }
    /**
     * Serves both as the transfer job passed to receive and as the listener for its request's
     * events.
     */
    private class ReadmeDownloadJob extends FileTransferJob implements IFileTransferListener {
        ReadmeDownloadRequest request;
        public ReadmeDownloadJob(ReadmeDownloadRequest request) {
            super(request.getJobIdentifier());
            this.request = request;
        }

        @Override
        public void handleTransferEvent(IFileTransferEvent event) {
            synchronized (lock) {
                if (event instanceof IIncomingFileTransferReceiveStartEvent) {
                    IIncomingFileTransferReceiveStartEvent receiveEvent = (IIncomingFileTransferReceiveStartEvent) event;
                    try {
                        // Starts writing the incoming body into the temp file, with this object as
                        // the job running the transfer.
                        receiveEvent.receive(request.getLocalFileTemp(), this);
                    } catch (Exception ex) {
                        logger.warn("Failed to download " + ex.getMessage(), ex);
                    }
                } else if (event instanceof IIncomingFileTransferReceiveDoneEvent) {
                    IIncomingFileTransferReceiveDoneEvent receiveEvent = (IIncomingFileTransferReceiveDoneEvent) event;
                    try {
                        Exception exc = receiveEvent.getException();
                        if (exc != null) {
                            // A 404 is logged with the message only, other errors with the full
                            // exception. The temp file is not renamed in either case.
                            if ((exc instanceof IncomingFileTransferException) &&
                                    ((IncomingFileTransferException)exc).getErrorCode() == 404) {
                                logger.warn("Cannot download readme file. {}", receiveEvent.getException().getMessage());
                            }
                            else {
                                logger.warn("Cannot download readme file.", receiveEvent.getException());
                            }
                        }
                        else {
                            // The old final file is deleted first so the temp file can take its
                            // name.
                            if (request.getLocalFile().exists()) {
                                FileUtil.delete(request.getLocalFile());
                            }
                            FileUtil.rename(request.getLocalFileTemp(), request.getLocalFile());
                        }
                    } catch (Exception ex) {
                        logger.warn("Failed to download " + ex.getMessage(), ex);
                    } finally {
                        // Runs for every done event, even if the rename throws, so each started
                        // request releases its latch count exactly once.
                        latch.countDown();
                    }
                }
            }
        }
    }
    /**
     * Keys are "name_version". Units that share a key overwrite one another, and a missing file
     * maps to a "Readme not found" message instead of being left out.
     */
    public Map<String, String> getReadmes() throws IOException {
        HashMap<String, String> readmes = new HashMap<>();
        for(IFixUnit iu:ius) {
            String fixName = iu.getP2Unit().getId();
            String fixVersion = iu.getVersion().toString();
            String fixId = fixName + "_" + fixVersion;
            File readme = getReadmeFile(fixName, fixVersion);
            if (readme.exists()) {
                // Read errors propagate as IOException. Bytes are decoded with the platform
                // default charset.
                byte[] encoded = Files.readAllBytes(Paths.get(readme.toURI()));
                String readmeContent = new String(encoded, Charset.defaultCharset());
                readmes.put(fixId, readmeContent);
            }
            else {
                String noReadme = "Readme not found for fix: "+fixId;
                readmes.put(fixId, noReadme);
            }
        }
        return readmes;
    }
}
