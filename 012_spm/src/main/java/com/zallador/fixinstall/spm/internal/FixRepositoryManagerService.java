/*
 * Reports, as a string, which platforms a fix repository targets. An injected IFixServiceProvider
 * supplies the fix service. The set/unset pair binds and clears it, and getRepositoryPlatforms
 * needs it bound because it calls it first. Empower repositories answer "ALL" without loading
 * metadata. Other repositories load their metadata repository and read its "platforms" property.
 * Image repositories fall back to reading the image location, and anything still undetermined is
 * reported as "UNKNOWN" with a warning.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.IFixRepositoryManagerService;
import com.zallador.fixinstall.spm.api.IFixService;
import com.zallador.fixinstall.spm.api.IFixServiceProvider;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.util.ImageUtils;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;
import com.zallador.plm.sd.common.StringUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class FixRepositoryManagerService implements IFixRepositoryManagerService {
    private static final String ALL = "ALL";
    private static final String UNKNOWN = "UNKNOWN";
    static final Logger logger = LoggerFactory.getLogger(FixRepositoryManagerService.class);
    private IFixServiceProvider fixServiceProvider;

    public void setFixServiceProvider(IFixServiceProvider fixServiceProvider) {
        this.fixServiceProvider = fixServiceProvider;
    }

    /**
     * Ignores its argument and clears the field whichever provider is being unbound.
     */
    public void unsetFixServiceProvider(IFixServiceProvider fixServiceProvider) {
        this.fixServiceProvider = null;
    }

    @Override
    public String getRepositoryPlatforms(FixRepoDesc srcRepo) throws FixServiceException, ProvisionException {
        // Runs before the Empower check, so a provider must be bound for every repository type;
        // with the field null this call throws NullPointerException.
        IFixService fixService = fixServiceProvider.createFixService();

        if (FixRepoDesc.FixRepoType.EMPOWER == srcRepo.getRepoType()) {
            // Empower is available for all platforms.
            return ALL;
        }

        ProvisionOptions options = new ProvisionOptions();
        options.setShowAll(false);

        // The cast requires the provider to return a FixServiceFacade; any other IFixService
        // implementation throws ClassCastException here.
        IMetadataRepository metadataRepository = ((FixServiceFacade) fixService).loadMetadataRepository(srcRepo, options);

        String metadataPlatforms = metadataRepository.getProperty("platforms");
        // A property that fails the isNotNullAndEmpty check becomes UNKNOWN, so both checks below
        // compare against one marker.
        String platforms = StringUtils.isNotNullAndEmpty(metadataPlatforms) ? metadataPlatforms : UNKNOWN;
        // equalsIgnoreCase means a metadata value of "unknown" in any letter case also triggers
        // the image fallback.
        if (UNKNOWN.equalsIgnoreCase(platforms) && FixRepoDesc.FixRepoType.IMAGE == srcRepo.getRepoType()) {
            File imageLocation = srcRepo.getLocation();
            try {
                platforms = ImageUtils.getImagePlatform(imageLocation);
                platforms = StringUtils.isNotNullAndEmpty(platforms) ? platforms : UNKNOWN;
            } catch (IOException e) {
                logger.warn("Cannot determine platform for repository : " + imageLocation);
            }
        }

        if (UNKNOWN.equalsIgnoreCase(platforms)) {
            logger.warn("Cannot determine platform for repository :" + srcRepo.getDisplayName());
        }

        return platforms;
    }

}
