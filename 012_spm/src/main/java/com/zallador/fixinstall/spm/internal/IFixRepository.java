/*
 * Declares a fix repository: its URI id, display name, remote server and repository names, Empower
 * credentials, image file and temp directory, most with a matching setter. It also declares login,
 * listing of fixes, and mirroring of chosen fixes to a destination URI, each under a progress
 * monitor.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SecurityToken;

import java.io.File;
import java.net.URI;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IFixRepository {

    URI getId();

    String getDisplayName();

    boolean isRemote();

    String getRemoteServerName();

    String getRemoteRepoName();

    String getEmpowerUserId();

    String getEmpowerPasswordHandle();

    /**
     * The password is set as a String through setEmpowerPassword but read back as bytes here, or
     * through a handle.
     */
    byte[] getEmpowerPassword();

    File getImageFile();

    File getTempDir();

    SecurityToken login(String userId, char[] password, IProgressMonitor monitor) throws SdSecurityException;

    Collection<IFixUnit> listFixes(IProgressMonitor monitor);

    void mirror(URI destination, Collection<IFixUnit> fixes, IProgressMonitor monitor);

    void setId(URI id);

    void setDisplayName(String displayName);

    void setRemote(boolean isRemote);

    void setRemoteServerName(String remoteServerName);

    void setRemoteRepoName(String remoteRepoName);

    void setImageFile(File imageFile);

    void setTempDir(File tempDir);

    void setEmpowerUserId(String empowerUserId);

    void setEmpowerPassword(String empowerPassword);

}
