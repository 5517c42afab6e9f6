/*
 * Turns a fix service's install directory and credentials, plus a caller-set destination and
 * optional platform, into launcher arguments for an image-only run. The factory captures the
 * service data once, then setDestination (required) and setPlatform (optional) must be called
 * before getParams builds the argument list.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.plm.sd.security.UserCredentials;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A convenience API for calling the Installer to create an image file
 *
 */
public class CreateInfrastructureImageOnly extends AbstractUpdateManagerLauncher {

  private File installDir;
  private File dstDesc;
  private String platform;
  private UserCredentials userCredentials;

  private CreateInfrastructureImageOnly(IFixService fixService) {
    this.installDir = fixService.getInstallDir();
    this.userCredentials = fixService.getUserCredentials();
  }

  public static CreateInfrastructureImageOnly getInstance(IFixService fixService) {
    return new CreateInfrastructureImageOnly(fixService);
  }

  @Override
  public List<String> getParams() {
    List<String> params = new ArrayList<>();
    params.add("-createImageOnly");
    // dstDesc is dereferenced without a check, so setDestination must run first or this throws a
    // NullPointerException.
    params.add(dstDesc.getAbsolutePath());
    // For example, setPlatform("LNX") yields "-createImageOnly <dest> -imagePlatform LNX"; left
    // unset, the flag pair is omitted entirely.
    if (this.platform != null) {
      params.add("-imagePlatform");
      params.add(this.platform);
    }

    return params;
  }

  public void setDestination(File dest) {
    this.dstDesc = dest;
  }

  /**
   * Sets the platform for the image. By default this is assumed to be the current platform unless given.
   *
   * @param platform
   */
  public void setPlatform(String platform) {
    this.platform = platform;
  }

  @Override
  public File getInstallDir() {
    return installDir;
  }

  @Override
  String getPlatform() {
    // Unlike getParams, which drops the platform when unset, this falls back to the host's package
    // string.
    return this.platform != null ? this.platform : DistManUtils.pkgString();
  }

  @Override
  protected UserCredentials getUserCredentials() {
    return this.userCredentials;
  }

}
