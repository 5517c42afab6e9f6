/*
 * Checks whether an update of the tool itself is available, and applies it to its own profile
 * while reporting progress.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.core.ProvResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ISelfUpdateSession {

    ProvResponse.SelfUpdate isSelfUpdateAvailable();

    IStatus updateSelfProfile(IProgressMonitor progress);
}
