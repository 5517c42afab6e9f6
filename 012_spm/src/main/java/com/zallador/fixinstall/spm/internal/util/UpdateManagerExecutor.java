/*
 * Launches the Update Manager command-line script (UpdateManagerCMD .bat or .sh) as a child
 * process and turns its result into an UpdateManagerExitCodes value. A Builder collects the script
 * properties, home and install directories, an optional remote repository and the options. The
 * constructor derives the server string, SSL flag and session ID from the remote descriptor.
 * execute writes the properties to a temporary script file, builds the arguments and environment,
 * waits for the process and deletes the temporary files. startHeadless runs the same executable
 * with -headless and no script.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixProxyData;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.api.repo.FixRepoDescRemote;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.security.UserCredentials;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public final class UpdateManagerExecutor {
    private Properties propFile;
    private File sumHome;
    private File installDir;
    private String server;
    private boolean isShowAll;
    /**
     * Set only when the remote repository uses TRUSTED credentials. It is passed to the child as
     * an environment variable outside REST mode.
     */
    private String spmSessionID;
    private FixRepoDesc remoteDesc;
    /**
     * Starts as options.isSsl(). initSourceServer replaces it with the remote repository's SSL
     * setting when that repository is not local.
     */
    private boolean useSSL;
    private ProvisionOptions options;

    private final static Logger logger = LoggerFactory.getLogger(UpdateManagerExecutor.class);

    private UpdateManagerExecutor(Properties propFile, File sumHome, File installDir, FixRepoDesc remoteDesc, ProvisionOptions options) {
        // A null options argument falls back to a default ProvisionOptions, so later calls on
        // options need no null checks.
        this.options = options != null ? options : new ProvisionOptions();
        this.propFile = propFile;
        this.sumHome = sumHome;
        this.installDir = installDir;
        this.isShowAll = this.options.isShowAll();
        this.remoteDesc = remoteDesc;
        this.useSSL = this.options.isSsl();
        // Must run last, because it reads remoteDesc and options and may overwrite useSSL.
        initSourceServer();
    }

    /**
     * Each setter is optional and defaults to null. propFile and installDir must be set before
     * execute, because they are dereferenced without a check.
     */
    public static class Builder {
        private Properties propFile;
        private File sumHome;
        private File installDir;
        private FixRepoDesc remoteDesc;
        private ProvisionOptions options;

        public Builder setPropertyFile(Properties propFile) {
            this.propFile = propFile;
            return this;
        }

        public Builder setUpdateManagerHome(File sumHomeDir) {
            this.sumHome = sumHomeDir;
            return this;
        }

        public Builder setInstallDirectory(File installDir) {
            this.installDir = installDir;
            return this;
        }

        public Builder setRemoteDescriptor(FixRepoDesc remoteDesc) {
            this.remoteDesc = remoteDesc;
            return this;
        }

        public Builder setOptions(ProvisionOptions options) {
            this.options = options;
            return this;
        }

        public UpdateManagerExecutor build() {
            return new UpdateManagerExecutor(propFile, sumHome, installDir, remoteDesc, options);
        }
    }

    /**
     * Requires an existing sumHome and an existing bin/UpdateManagerCMD script under it; otherwise
     * it throws FixServiceException. The script file is created before the executable check, so it
     * is left for deleteOnExit if that check fails.
     */
    public UpdateManagerExitCodes execute() throws FixServiceException {
        
        if (sumHome != null && sumHome.exists()) {
            File scriptFile = createScriptFile();
            String sumScriptExt = EnvironmentUtil.isWindows() ? ".bat" : ".sh";
            File sumExec = new File(sumHome, "bin/UpdateManagerCMD" + sumScriptExt);
            if (!sumExec.exists()) {
                throw new FixServiceException("Unable to execute Update Manager: executeable [" + sumExec.getAbsolutePath() + "] does not exist!");
            }
            dumpProxyData();
            List<String> params = constructParams(sumExec, scriptFile);
            File outputFile = constructTempOutFile();
            ProcessBuilder pb = constructProcessBuilder(params, outputFile);
            UpdateManagerExitCodes result;
            try {
                // deleteOnExit is a backup; the finally block deletes both files as soon as the
                // process ends or fails.
                outputFile.deleteOnExit();
                scriptFile.deleteOnExit();
                Process p = pb.start();
                int exitVal = p.waitFor();
                logger.info("Exit code after installation: " + exitVal);
                Optional<UpdateManagerExitCodes> exitCodeLauncher = UpdateManagerExitCodes.getExitCode(sumExec.getParentFile());
                // The exit code recorded by the launcher in bin wins when it reports an error, or
                // when the process itself exited with 0. Otherwise the process exit value is
                // mapped. For example, launcher 0 with process exit 3 gives getByErrorCode(3);
                // launcher 5 with process exit 0 gives the launcher's code 5.
                result = exitCodeLauncher.isPresent() && (exitCodeLauncher.get().getErrorCode() != 0 || exitVal == 0) ? exitCodeLauncher.get() : UpdateManagerExitCodes.getByErrorCode(exitVal);
            } catch (Exception e) {
                throw new FixServiceException("Unexpected error while starting Update Manager!", e);
            } finally {
                FileUtil.delete(outputFile);
                FileUtil.delete(scriptFile);
            }
            
            return result;
        }
        throw new FixServiceException("Unable to install selected fixes: Cannot locate Update Manager!");
    }

    /**
     * Unlike execute, this does not check that sumHome or the executable exists, and it passes no
     * script or server arguments. A missing file surfaces as a FixServiceException from
     * pb.start().
     */
    public UpdateManagerExitCodes startHeadless() throws FixServiceException {
        
        String sumScriptExt = EnvironmentUtil.isWindows() ? ".bat" : ".sh";
        File updateManagerFile = new File(sumHome, File.separator + "bin" + File.separator + "UpdateManagerCMD" + sumScriptExt);
        File outputFile = constructTempOutFile();
        List<String> headlessParams = new ArrayList<>();
        headlessParams.add(updateManagerFile.getAbsolutePath());
        headlessParams.add("-headless");

        ProcessBuilder pb = constructProcessBuilder(headlessParams, outputFile);
        
        UpdateManagerExitCodes result;
        try {
            outputFile.deleteOnExit();
            Process p = pb.start();
            int exitVal = p.waitFor();
            logger.info("Exit code after installation: " + exitVal);
            Optional<UpdateManagerExitCodes> exitCodeLauncher = UpdateManagerExitCodes.getExitCode(updateManagerFile.getParentFile());
            // Uses the same exit-code choice as execute.
            result = exitCodeLauncher.isPresent() && (exitCodeLauncher.get().getErrorCode() != 0 || exitVal == 0) ? exitCodeLauncher.get() : UpdateManagerExitCodes.getByErrorCode(exitVal);
        } catch (Exception e) {
            throw new FixServiceException("Unexpected error while starting Update Manager!", e);
        } finally {
            FileUtil.delete(outputFile);
        }
        
        return result;
    }

    /**
     * The file lives in java.io.tmpdir and is named after the install directory plus a millisecond
     * timestamp, so installDir must be non-null.
     */
    File constructTempOutFile() {
        return new File(new File(System.getProperty("java.io.tmpdir")), installDir.getName() + "_stdout_" + System.currentTimeMillis() + ".txt");
    }

    /**
     * Always sets spmMode, the install root and the SUM API version. A remote descriptor adds
     * proxy JAVA_OPTIONS and, when a custom truststore is configured, JAVA_TOOL_OPTIONS. SSL to a
     * MIRROR repository adds SUM_SSL_CONF. Non-REST mode adds the log correlation ID, the
     * patch-uninstall flag and any session ID.
     */
    ProcessBuilder constructProcessBuilder(List<String> params, File outputFile) {
        ProcessBuilder pb = new ProcessBuilder(params);
        pb.environment().put("spmMode", "true");
        pb.environment().put("COM_ZALLADOR_INSTALL_ROOT", installDir.getAbsolutePath());
        pb.environment().put("sumApiVersion", InstallationUtil.getSUMApiVersion(getClass()));
        if (remoteDesc != null) {
            pb.environment().put("JAVA_OPTIONS", LauncherParameterConstruct.getProxyParameters(options.getProxyData()));
            String customTruststorePath = LauncherParameterConstruct.getCustomTruststorePath();
            if (!"".equals(customTruststorePath)) {
                pb.environment().put("JAVA_TOOL_OPTIONS", customTruststorePath);
            }
        }
        if (useSSL && remoteDesc != null && remoteDesc.getRepoType() == FixRepoDesc.FixRepoType.MIRROR) {
            File sslConf = BaseUtil.storeSSLConfiguration();
            // SUM_SSL_CONF is exported only when the SSL configuration file was actually written.
            // Otherwise the variable is left unset.
            if(sslConf != null && sslConf.exists()) {             
                logger.debug("SUM_SSL_CONF file is created and set in process enviroment.");
                pb.environment().put("SUM_SSL_CONF", sslConf.getAbsolutePath());
            }
        }
        if (!Settings.isRest()) {
            pb.environment().put("spmLogCorrelationID", LoggerFactory.getCorrelationId());
            pb.environment().put("specialHandleForPatches", String.valueOf(options.isUninstallPatchesAuto()));
            if (spmSessionID != null) {
                pb.environment().put("spmSessionID", spmSessionID);
            }
        }
        // Runs from sumHome/bin. stderr is merged into stdout and both go to outputFile, so the
        // child cannot block on a full pipe.
        pb.directory(new File(sumHome, "bin"));
        pb.redirectErrorStream(true);
        pb.redirectOutput(outputFile);
        return pb;
    }

    List<String> constructParams(File sumExec, File scriptFile) {
        List<String> params = new ArrayList<>();
        params.add(sumExec.getAbsolutePath());
        params.add("-readScript");
        params.add(scriptFile.getAbsolutePath());
        
        if (server != null && !server.isEmpty()) {
            params.add("-server");
            params.add(server);
        }
        if (remoteDesc != null) {
            params.addAll(LauncherParameterConstruct.getInstance(remoteDesc, DistManUtils.pkgString()).getParameters());
        }
        if (isShowAll) {
            params.add("-showAll");
            params.add(String.valueOf(isShowAll));
        }
        // server is never null after initSourceServer; it is empty for a local or missing
        // repository. So -useSSL is sent whenever SSL is on or a remote server is named, even with
        // the value "false".
        if (useSSL || !server.isEmpty()) {
            params.add("-useSSL");
            params.add(String.valueOf(useSSL));
        }
        // The diagnoser key is read from the script properties and also repeated on the command
        // line when it is present.
        String spKey = propFile.getProperty(SUMScriptConstants.SCRIPT_DIAGNOSER_KEY);
        if (spKey != null) {
            params.add("-spKey");
            params.add(spKey);
        }
        
        return params;
    }

    void dumpProxyData() {
        FixProxyData proxyData = options.getProxyData(remoteDesc);
        if (proxyData != null) {
            logger.debug(proxyData.toString());
        }
    }

    /**
     * Writes propFile in java.util.Properties format to a timestamped file in java.io.tmpdir that
     * is named after sumHome. An IOException becomes FixServiceException.
     */
    File createScriptFile() throws FixServiceException {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        File scriptFile = new File(tmpDir, sumHome.getName() + "_script_" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream fos = new FileOutputStream(scriptFile)) {
            propFile.store(fos, null);
        } catch (IOException e) {
            throw new FixServiceException("Unable to generate install-script!", e);
        }
        return scriptFile;
    }

    /**
     * Initialize the source server string
     */
    private void initSourceServer() {
        StringBuilder sourceServer = new StringBuilder();
        // Only non-local descriptors are cast to FixRepoDescRemote. Local or missing descriptors
        // leave the server string empty.
        if (remoteDesc != null && !remoteDesc.isLocal()) {
            FixRepoDescRemote srcRemoteRepo = (FixRepoDescRemote) remoteDesc;
            sourceServer.append(srcRemoteRepo.getServerName());
            // The result is "server:repo", or "server:port:repo" when the repository is
            // web-published, for example "host:8080:fixes".
            if (srcRemoteRepo.isWebPublished()) {
                sourceServer.append(':').append(srcRemoteRepo.getId().getPort());
            }
            sourceServer.append(':').append(srcRemoteRepo.getRepoName());
            UserCredentials uc = srcRemoteRepo.getUserCredentials();
            if (UserCredentials.AuthType.TRUSTED == uc.getType()) {
                spmSessionID = (String) uc.getMetadata("spmSessionID");
            }
            // Overwrites the shared options object's SSL flag with the repository's setting, so
            // the caller's ProvisionOptions is changed as well.
            options.setSsl(remoteDesc.isSslEnabled());
            useSSL = options.isSsl();
        }
        this.server = sourceServer.toString();
    }

}
