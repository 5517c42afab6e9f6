/*
 * Runs an update-manager command-line script as a child process and maps how it finished to an
 * `UpdateManagerExitCodes` value, retrying while that value is recoverable. Subclasses supply the
 * install directory, extra parameters, credentials and platform name. `execute()` first calls
 * `init()`, which resolves the launcher directory name and the java binary, then calls
 * `startLauncher()`. `startLauncher()` builds the command with `constructParams()` and the
 * environment with `constructBuilder()`, sends the process output to a temp file and reads back
 * the exit code. `remoteDesc` must be set before `execute()`, because `constructBuilder`
 * dereferences it without a null check.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.FixProxyData;
import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.internal.Settings;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.provision.UpdateManagerExitCodes;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Abstract updatemanager installation logic implementation
 *
 */
public abstract class AbstractUpdateManagerLauncher {
  
  /**
   * System property that, when set, replaces any launcher directory name given through the setter
   * when `initLauncherDirName` runs.
   */
  private static final String LAUNCHER_DIR_NAME = "com.zallador.fixinstall.spm.launcher.directory";
  /**
   * System property holding a java executable path; when it is absent, `initJava` looks under the
   * install directory instead.
   */
  private static final String JAVA_BIN_DIR = "com.zallador.fixinstall.spm.launcher.javabin";
  private String launcherDirName;

  /** java.exe/java */
  protected File javaBin;
  /** Remote repo descriptor */
  protected FixRepoDesc remoteDesc;
  protected Logger logger = LoggerFactory.getLogger(AbstractUpdateManagerLauncher.class);
  /** Proxy configuration data */
  protected FixProxyData proxyData;

  /**
   * Sets specific Software AG update manager name - e.g. SAGUpdateManager
   */
  public void setSUMLauncherDir(String launcherDirName) {
    // A value set here still loses to the `LAUNCHER_DIR_NAME` system property once `init()` runs.
    this.launcherDirName = launcherDirName;
  }

  /**
   * Sets remote repo descriptor
   */
  public void setRemoteRepoDesc(FixRepoDesc remoteDesc) {
    this.remoteDesc = remoteDesc;
  }

  /**
   * Encodes logic to start up update manager launcher on different OS and cater error codes.
   * It waits until the process is finished.
   */
  public UpdateManagerExitCodes execute() throws FixServiceException {
    // The temp file is created outside the try so the finally block can always delete it.
    File tempFile = constructTempOutFile();
    // With N retry attempts the launcher runs at most N+1 times; for N=2 and every run
    // recoverable, it runs three times and sleeps 10 seconds after each of the two retry runs.
    int retryAttempt = Settings.getLauncherRetryAttempts();
    UpdateManagerExitCodes launcherExitCode;
    try {
      init();
      launcherExitCode = startLauncher(tempFile);
      // The loop stops at the first non-recoverable code or when retries run out, and the last
      // code is returned either way.
      while(launcherExitCode.isRecoverable() && (retryAttempt > 0)) {
        launcherExitCode = startLauncher(tempFile);
        retryAttempt --;
        waitForRetry();
      }
    } catch (Exception e) {
      // Failures from `init()` (missing java or script) and from process start or wait all end up
      // here, and the collected output is logged before being wrapped.
      logger.error("Failed to update launcher", e);
      dumpLauncherOutput(tempFile);
      throw new FixServiceException("Failed to update launcher. Reason " + e, e);
    } finally {
      // Runs on success and failure; `deleteOnExit` in `constructTempOutFile` only covers a JVM
      // that exits before this point.
      FileUtil.delete(tempFile);
    }
    return launcherExitCode;
  }

  UpdateManagerExitCodes startLauncher(File tempFile) throws IOException, InterruptedException {
    ProcessBuilder pb = constructBuilder(constructParams(), tempFile);
    List<String>cmdParams = pb.command();
    List<String>cmdParamsToLog = new ArrayList<>();
    // Set on seeing "-password" or "-p" so the next argument is logged as asterisks:
    // ["-p","secret","-debug"] logs as ["-p","*****","-debug"]; the real command is not changed.
    boolean passArgumentFound = false;
    for (String argument: cmdParams) {
      if (passArgumentFound) {
        cmdParamsToLog.add("*****");
        passArgumentFound=false;
      } else {
        cmdParamsToLog.add(argument);
      }
      if ("-password".equals(argument) || "-p".equals(argument)) {
        passArgumentFound = true;
      }
    }
    logger.debug("Start launcher with following arguments"+ cmdParamsToLog);
    Process process = pb.start();
    int exitCode = process.waitFor();
    // A code found in the launcher's bin directory takes precedence, and the raw process exit code
    // is mapped only when none is found there.
    UpdateManagerExitCodes launcherExitCode = UpdateManagerExitCodes.getExitCode(new File(getLauncherHomeDir(),
            "bin")).orElse(UpdateManagerExitCodes.getByErrorCode(exitCode));
    logger.info("Exit code after execution of launcher: " + launcherExitCode.getErrorCode() + " ("+exitCode+")");
    // The manager file is generated only if the mapped code is OK and the raw exit code is also 0;
    // any other result logs the whole output file instead.
    if((UpdateManagerExitCodes.OK == launcherExitCode) && (exitCode == 0)) {
      InstallationUtil.generateManagerFile(getInstallDir(), getLauncherHomeDir());
    } else {
      logger.error("Output from launcher {}", new String(Files.readAllBytes(tempFile.toPath()), StandardCharsets.UTF_8));
    }
    return launcherExitCode;
  }

  /**
   * Returns internal input parameters to start/update update manager
   * @return input parameters
   */
  public abstract List<String> getParams();

  /**
   * Gets installation path of the installed Update Manager
   * @return install dir
   */
  public abstract File getInstallDir();

  /**
   * Returns user credentials
   */
  protected abstract UserCredentials getUserCredentials();

  /**
   * Basic initial configuration
   */
  protected void init() throws IOException {
    // Both steps must run before `constructParams`, which needs `launcherDirName`, and before the
    // java binary is used.
    initLauncherDirName();
    initJava();
  }

  void dumpLauncherOutput(File outputFile) {
    try{
      // The file may not exist if the process never started; a read failure is only logged, so the
      // caller's original exception still propagates.
      if (outputFile.exists()) {
        String launcherOutput = Files.readAllLines(outputFile.toPath()).stream()
                .collect(Collectors.joining(System.lineSeparator()));
        logger.warn(launcherOutput);
      }
    } catch (IOException e) {
      logger.error("Cannot dump output from launcer", e);
    }
  }

  /**
   * Constructs the launcher process builder
   */
  ProcessBuilder constructBuilder(List<String> command, File file) {
    ProcessBuilder pb = constructBuilderParameters(command);
    // The SSL configuration variable is passed only for SSL-enabled mirror repositories, and only
    // when the stored configuration file exists.
    if (remoteDesc.isSslEnabled() && remoteDesc.getRepoType() == FixRepoDesc.FixRepoType.MIRROR) {
      File sslConf = BaseUtil.storeSSLConfiguration();
      if (sslConf != null && sslConf.exists()) {
        logger.debug("SUM_SSL_CONF file is created and set in process enviroment.");
        pb.environment().put("SUM_SSL_CONF", sslConf.getAbsolutePath());
      }
    }
    pb.environment().put("sumApiVersion", InstallationUtil.getSUMApiVersion(getClass()));
    // stderr is merged into stdout and both go to the temp file; `redirectOutput(File)` truncates
    // it, so each retry overwrites the previous run's output.
    return pb.directory(getInstallDir()).redirectErrorStream(true).redirectOutput(file);
  }

  /**
   * Constructs process builder parameters
   */
  protected ProcessBuilder constructBuilderParameters(List<String> command) {
    ProcessBuilder pb = new ProcessBuilder(command);
    pb.environment().put("spmLogCorrelationID", LoggerFactory.getCorrelationId());
    pb.environment().put("COM_ZALLADOR_INSTALL_ROOT", getInstallDir().getAbsolutePath());
    UserCredentials uc = getUserCredentials();
    // Proxy settings reach the child JVM through `JAVA_OPTIONS` only for EMPOWER repositories.
    if (remoteDesc != null && remoteDesc.getRepoType() == FixRepoDesc.FixRepoType.EMPOWER) {
      pb.environment().put("JAVA_OPTIONS", LauncherParameterConstruct.getProxyParameters(proxyData));
    }
    String customTruststorePath = LauncherParameterConstruct.getCustomTruststorePath();
    // An empty path means no custom truststore, and `JAVA_TOOL_OPTIONS` is then left untouched.
    if(! "".equals(customTruststorePath)) {
      pb.environment().put("JAVA_TOOL_OPTIONS", customTruststorePath);
    }
    // For trusted authentication, the session ID stored in the credential metadata is forwarded
    // instead of a password.
    if ((uc != null)  && (UserCredentials.AuthType.TRUSTED == uc.getType())) {
      String spmSessionID = (String)uc.getMetadata("spmSessionID");
      pb.environment().put("spmSessionID", spmSessionID);
    }
    return pb;
  }

  /**
   * Constructs input parameters
   */
  List<String> constructParams() throws FileNotFoundException {
    // Argument order is the start script, then the repository parameters, then `-sumHome` with its
    // path, then `-debug true`, and finally the subclass parameters from `getParams()`.
    List<String> params = new ArrayList<>();
    params.addAll(getStartCommand());
    params.addAll(LauncherParameterConstruct.getInstance(remoteDesc, getPlatform()).getParameters());
    params.add("-sumHome");
    params.add(new File(getInstallDir(), launcherDirName).getAbsolutePath());
    params.add("-debug");
    params.add("true");
    params.addAll(getParams());
    return params;
  }

  /**
   * Returns platform name
   */
  abstract String getPlatform();

  /**
   * Constructs temp file for storing out stream from update manager launcher
   * @return temp file
   */
  File constructTempOutFile() {
    // For install directory "/opt/app" and a current time of 123 ms, the file is
    // "applauncher_123.txt" in the JVM temp directory.
    File tempFile = new File(new File(System.getProperty("java.io.tmpdir")), getInstallDir().getName() + "launcher_"+System.currentTimeMillis() + ".txt"  );
    tempFile.deleteOnExit();
    return tempFile;
  }

  /**
   * It represents if credentials should be applied to launcher
   * @return true if the repository is a mirror and basic auth is used
   */
  protected boolean isApplyCredentialsRequired() {
    UserCredentials uc = getUserCredentials();
    // True only for a mirror repository with non-null BASIC credentials; any other auth type or
    // repository type gives false.
    return ((remoteDesc.getRepoType() == FixRepoDesc.FixRepoType.MIRROR) && (uc != null ) && (uc.getType() == UserCredentials.AuthType.BASIC));
  }

  void initJava() throws FileNotFoundException {
    String javaBinPath = System.getProperty(JAVA_BIN_DIR);
    // Without the property, the path is "jvm/jvm/bin/java" under the install directory, with
    // ".exe" appended on Windows.
    if (javaBinPath == null) {
      String ext = "";
      if (EnvironmentUtil.isWindows()) {
        ext = ".exe";
      }
      this.javaBin = FileUtil.resolveFilePath(new File(getInstallDir(), "jvm/jvm/bin/java" + ext));
    } else {
      javaBin = new File(javaBinPath);
    }     
    // Whichever path was chosen, a missing file stops `init()` with `FileNotFoundException`.
    if (!javaBin.exists()) {
      throw new FileNotFoundException("Cannot locate java at: " + javaBin);
    }
  }

  File getLauncherHomeDir() {
    return new File(getInstallDir(), this.launcherDirName);
  }

  List<String> getStartCommand() throws FileNotFoundException {
    List<String>startParams = new ArrayList<>();
    File launcherHome = getLauncherHomeDir();
    // With the default directory name on Windows, this resolves to
    // <install>/SAGUpdateManager/bin/UpdateManagerCMD.bat.
    File startScript = new File(launcherHome, "bin" + "/" + getUpdateManagerScript());
    if (startScript.exists()) {
      startParams.add(startScript.getAbsolutePath());
    } else {
      throw new FileNotFoundException("Update Manager does not exists at " + startScript.getAbsolutePath());
    }
    return startParams;
  }
  
  /**
   * Resolves launcher directory name
   */
  void initLauncherDirName() {
    // Precedence is the system property, then any value from `setSUMLauncherDir`, then the default
    // "SAGUpdateManager".
    String launcherDir = System.getProperty(LAUNCHER_DIR_NAME);
    if (launcherDir != null) {
      this.launcherDirName = launcherDir;
    } else if (launcherDirName == null) {
      launcherDirName = "SAGUpdateManager";
    }
  }

  /**
   * Gets Update Manager launcher script name based on the os
   */
  protected String getUpdateManagerScript() {
    return "UpdateManagerCMD." + (EnvironmentUtil.isWindows() ? "bat" : "sh");
  }

  /**
   * Validates whether update manager is already installed on the filsystem
   * @param sumHome base update manager dir from fix installation request
   * @return true if sumHome and sumCMD exists otherwise false
   */
  protected boolean isUpdateManagerInstalled(File sumHome)  throws FixServiceException {
      boolean isInstalled = true;
      try {
        // `init()` must run first so `getLauncherHomeDir()` has a resolved directory name; an I/O
        // failure becomes error code 4001.
        init();
      } catch (IOException io) {
        logger.error("Failed to initialize components", io);
        throw new FixServiceException(io.getMessage(), 4001, io);
      }
      if ((sumHome == null || (!sumHome.exists()))) {
        logger.debug("Installing Update Manager at {}", this.getLauncherHomeDir());
        isInstalled = false;
      } else {
        // The script is looked for under the launcher home directory, not under `sumHome`; if it
        // is missing, `sumHome` is deleted so a fresh install can follow.
        File sumCMD = new File(getLauncherHomeDir() + File.separator + "bin" + File.separator + getUpdateManagerScript());
        if (!sumCMD.exists()) {
          logger.debug("Directory {} exists but the Update Manager at {} does not. Delete it and retry installation", sumHome, sumCMD);
          FileUtil.delete(sumHome);
          isInstalled = false;
        }
      }
      return isInstalled;
  }

  /**
   * Sets proxy configuration
   * @param proxyData proxy configuration
   */
  public void setProxyData(FixProxyData proxyData) {
    this.proxyData = proxyData;
  }

  private void waitForRetry(){
    try {
      // Fixed 10-second pause; on interrupt the flag is restored and the retry loop in `execute`
      // carries on.
      Thread.sleep(10000L);
    } catch (InterruptedException ie) {
      logger.warn("Sleep retry interrupted", ie);
      Thread.currentThread().interrupt();
    }
  }
}
