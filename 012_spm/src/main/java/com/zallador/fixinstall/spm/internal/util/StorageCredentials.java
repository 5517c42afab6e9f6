/*
 * Removes cached p2 repository credentials from the default Equinox secure preferences store.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;

public class StorageCredentials {

    private static final Logger logger = LoggerFactory.getLogger(StorageCredentials.class);

    private StorageCredentials() {

    }

    public static ISecurePreferences getSecurePreferences() {
        return SecurePreferencesFactory.getDefault();
    }

    /**
     * Deletes the "org.eclipse.equinox.p2.repository" child node and flushes the root so the
     * removal is persisted. If the node is absent, nothing happens. Any failure is logged and
     * swallowed, so callers never see an exception.
     */
    public static void clearDefaultCredentials() {
        try {
            ISecurePreferences node = getSecurePreferences();
            if (node.nodeExists("org.eclipse.equinox.p2.repository")) {
                ISecurePreferences repositoryNode = node.node("org.eclipse.equinox.p2.repository");
                repositoryNode.removeNode();
                node.flush();
            }
        } catch (Exception ex) {
            logger.error("Cannot clear secure preferences cache", ex);
        }
    }
    
}
