/*
 * Stand-in for the platform manager's web repository service (outside code no registry serves;
 * the platform manager hands an implementation to the spm library): serves a local repository
 * folder under a web context.
 */
package com.zallador.plm.sd.web.repository;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface WebRepositoryService {

    /** Serves the folder under the context and returns the URL it is reached at. */
    URL publishRepository(String contextName, File repository) throws WebRepositoryException;

    /** Serves the folder under the context and returns every URL it is reached at. */
    List<URL> publishWebRepository(String contextName, File repository) throws WebRepositoryException;

    /** Stops serving the context (named with a leading '/'). */
    void tearDownWebContext(String contextName) throws WebRepositoryException;
}
