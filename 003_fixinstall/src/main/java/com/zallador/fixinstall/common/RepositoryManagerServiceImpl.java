/*
 * Loads the p2 metadata repository at a FixRepo's URI through the RepositoryUtil singleton. A
 * ProvisionException or OperationCanceledException is logged and rethrown as a
 * RepositoryException.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.exception.RepositoryException;
import com.zallador.fixinstall.framework.IFixLogger;

import java.net.URI;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class RepositoryManagerServiceImpl implements RepositoryManagerService {

  private static final IFixLogger logger = LoggerFactory.getLogger(RepositoryManagerServiceImpl.class);

    @Override
    public IMetadataRepository loadMetadataRepository(FixRepo fixRepo) throws RepositoryException {

      // Declared outside the try so the catch can name it; if the failure happens before
      // assignment, the message reads null.
      URI repoUri = null;
        try {
            repoUri = fixRepo.getURI();
            IMetadataRepository metadataRepository = RepositoryUtil.getInstance().loadMetadataRepository(repoUri);
          return metadataRepository;
        } catch (ProvisionException | OperationCanceledException e) {
          String errorMsg = "Cannot load metadata repository. URI is "+(repoUri!=null?repoUri.toString():"null");

          logger.error(errorMsg);

          // The caught exception is kept as the cause.
          throw new RepositoryException(errorMsg,e);
        }
    }
}
