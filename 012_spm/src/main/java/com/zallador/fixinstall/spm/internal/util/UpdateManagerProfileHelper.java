/*
 * Finds Update Manager self-update patch units in a p2 metadata repository and the Update Manager
 * unit installed in the fix manager profile. Feature IDs and the list of supported versions come
 * from system properties, with defaults. For each base version, a pipe query selects the latest
 * patch unit within that version's qualifier range. The results are mapped to fix units, summed as
 * download sizes or reduced to the newest one. The query methods require the metadata repository,
 * and fix-unit mapping and size calculation use the artifact repository.
 */
package com.zallador.fixinstall.spm.internal.util;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.internal.FixServiceFacade;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class UpdateManagerProfileHelper {

    private FixServiceFacade fixService;
    private IMetadataRepository metaRepository;
    private static final String SUM_FEATURE_NAME = "com.softwareg.plm.sum.cc.fixinstall.feature.name";
    private static final String SUM_FEATURE_PATCH_NAME = "com.softwareg.plm.sum.cc.fixinstall.feature.patch.name";
    private static final String SUM_FEATURE_PATCH_VERSION = "com.softwareg.plm.sum.cc.fixinstall.feature.patch.version";
    private static final Version MINIMAL_VERSION_FOR_LAUNCHER = Version.createOSGi(10, 0, 0);
    private static final Version SUM_821_VERSION = Version.createOSGi(8, 2, 1);
    private static final Version SUM_980_VERSION = Version.createOSGi(9, 8, 0);
    private static final Version SUM_100_VERSION = Version.createOSGi(10, 0, 0);
    Logger logger = LoggerFactory.getLogger(UpdateManagerProfileHelper.class);
    String featureName;
    String featurePatchName;
    private IArtifactRepository artRepository;

    public UpdateManagerProfileHelper(FixServiceFacade fixService, IMetadataRepository metaRepository, IArtifactRepository artRepository) {
        this.fixService = fixService;
        this.metaRepository = metaRepository;
        this.artRepository = artRepository;
        // Both feature IDs can be overridden with system properties; otherwise they fall back to
        // the fixinstall feature group IDs.
        this.featureName = System.getProperty(SUM_FEATURE_NAME, "com.zallador.fixinstall.feature.feature.group");
        this.featurePatchName = System.getProperty(SUM_FEATURE_PATCH_NAME, "com.zallador.fixinstall.feature.patch.feature.group");
    }

    /**
     * Combines the configured base versions with the installed unit's version, when one is found,
     * and looks up the latest patch for each. The results go into a set, so a patch found for two
     * versions appears once. Versions with no matching patch are dropped.
     */
    public Collection<IInstallableUnit> getAvailableSelfUpdatePatch() {
        Set<Version> additionalSUMUnits = getSumOSGiVersions();
        getInstalledSUM().map(IVersionedId::getVersion)
                .ifPresent(additionalSUMUnits::add);

        
        return additionalSUMUnits.stream()
                .map(this::getAvailableSelfUpdatePatch)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    public Set<IFixUnit> getUpdateManagerFixUnits() {
        return getAvailableSelfUpdatePatch().stream()
            .map(FixUnitUtil.mapIInstallableToFixUnit(artRepository, true))
            .collect(Collectors.toSet());
    
    }
    
   

    /**
     * The newest patch is chosen by version alone. The result is empty when no patch exists.
     */
    public Optional<IFixUnit> getLatestUpdateManagerFixUnit() {
        return getAvailableSelfUpdatePatch().stream()
                .max(Comparator.comparing(IVersionedId::getVersion))
                .map(FixUnitUtil.mapIInstallableToFixUnit(artRepository, true));
    }
    /**
     * Adds up the download sizes of all available patches. The result is 0 when there are none.
     */
    public long getTotalSizeForAvailableUpdatePatch() {
        return getAvailableSelfUpdatePatch()
                .stream()
                .map(iu->FixUnitUtil.getFixDownloadSize(iu, artRepository))
                .mapToLong(Long::longValue)
                .sum();
    }
    
    /**
     * Looks at every unit whose ID is the patch feature, regardless of version. It returns true
     * only if none lies strictly between 8.2.1 and 9.8.0 and at least one is strictly above
     * 10.0.0. Both bounds are exclusive: {10.5.0} gives true, {9.0.0, 10.5.0} gives false, and
     * exactly 10.0.0 does not count.
     */
    public boolean isLauncherComponentsAvailable() {
        Objects.requireNonNull(metaRepository, "Add metadata repository where to search for");
        IQuery<IInstallableUnit> q = QueryUtil.createQuery("select(x | x.id == $0)", new Object[] { featurePatchName });
        IQueryResult<IInstallableUnit> result = metaRepository.query(q, new NullProgressMonitor());

        Set<IInstallableUnit> foundUpdateUnits = result.toUnmodifiableSet();
        logger.debug("Found update units for '{}'", foundUpdateUnits);
        boolean has821sum = false;
        boolean has98sum = false;
        boolean has100sum = false;
        for (IInstallableUnit Iu : foundUpdateUnits) {
            Version version = Iu.getVersion();
            if (version.compareTo(SUM_821_VERSION) > 0 && version.compareTo(SUM_980_VERSION) < 0) {
                has821sum = true;
            }
            if (version.compareTo(SUM_980_VERSION) > 0 && version.compareTo(SUM_100_VERSION) < 0) {
                has98sum = true;
            }
            if (version.compareTo(SUM_100_VERSION) > 0) {
                has100sum = true;
            }
        }

        return !has821sum && has100sum;
    }

    /**
     * Pipe order matters: keep patch units only, narrow them to the patch feature within the base
     * version's range, then keep the latest per ID. The first remaining unit is returned. A null
     * metadata repository throws IllegalArgumentException; no match logs an error and returns
     * empty.
     */
    public Optional<IInstallableUnit> getAvailableSelfUpdatePatch(Version version) {
        if (this.metaRepository == null) {
            throw new IllegalArgumentException("Add metadata repository where to search for");
        }
        IInstallableUnit patch = null;
        VersionRange range = createPatchUnitRange(version);
        Collection<IQuery<IInstallableUnit>> queries = new ArrayList<>();
        queries.add(QueryUtil.createIUPatchQuery());
        queries.add(QueryUtil.createIUQuery(featurePatchName, range));
        queries.add(QueryUtil.createLatestIUQuery());
        IQuery<IInstallableUnit> query = QueryUtil.createPipeQuery(queries);
        IQueryResult<IInstallableUnit> result = metaRepository.query(query, null);

        if (result.isEmpty()) {
            logger.error("Cannot find Update Manager patch unit which satisfies {} {} in {}", featurePatchName, range, metaRepository.getLocation());

        } else {
            patch = result.iterator().next();
            logger.debug("Found Update Manager patch unit {}", patch);
        }
        return Optional.ofNullable(patch);
    }

    /**
     * Same lookup as getAvailableSelfUpdatePatch() but over the configured versions only, without
     * adding the installed version.
     */
    public Collection<IInstallableUnit> getAvailableSelfUpdatePatches() {
        return getSumOSGiVersions().stream()
        .map(this::getAvailableSelfUpdatePatch)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toSet());
    }
    
    /**
     * Prefers the installed patch feature and falls back to the base feature. A null profile or
     * any exception yields empty; exceptions are logged only as a warning.
     */
    public Optional<IInstallableUnit> getInstalledSUM() {
        Optional<IInstallableUnit> sum = Optional.ofNullable(null);
        try {
            IProfile fixProfile = fixService.getManagerProfile();
            if (fixProfile != null) {   
                sum = getInstalledSUM(fixProfile, featurePatchName)
                        .map(Optional::of)
                        .orElseGet(()->getInstalledSUM(fixProfile, featureName));
            }
            sum.ifPresent(iu->logger.info("Found installed Update Manager unit {}", iu));
        } catch (Exception e) {
            logger.warn("Unable to resolve latest Update Manager " +e.getMessage());
        }
        return sum;
    }

    /**
     * Returns the latest unit with the given ID in the profile, or empty.
     */
    Optional<IInstallableUnit> getInstalledSUM(IProfile fixProfile, String featureName) {
            IQuery<IInstallableUnit> query = QueryUtil.createPipeQuery(QueryUtil.createIUQuery(featureName), QueryUtil.createLatestIUQuery());
            IQueryResult<IInstallableUnit> result = fixProfile.query(query, null);
            return result.isEmpty() ? Optional.ofNullable(null) : Optional.of(result.iterator().next());  
    }

    /**
     * Keeps the first three dot-separated parts of the version and spans every qualifier between
     * fixed low and high bounds. For example, 10.0.0 becomes [10.0.0.0000-0000,10.0.0.9999-9999].
     * A version string with fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    VersionRange createPatchUnitRange(Version version) {
        String[] versionParts = version.toString().split("\\.");
        String baseVersion = versionParts[0] + '.' + versionParts[1] + '.' + versionParts[2];
        String rangeCriteria = '[' + baseVersion + ".0000-0000,";
        rangeCriteria += baseVersion + ".9999-9999]";
        return new VersionRange(rangeCriteria);
    }
    
    private Set<Version> getSumOSGiVersions() {
        // The property holds a comma-separated list. Each entry is parsed with Version.create, and
        // duplicates collapse in the set.
        String [] sumVersions = System.getProperty(SUM_FEATURE_PATCH_VERSION, "9.8.0, 10.0.0, 11.0.0").split(",");
        return Arrays.stream(sumVersions)
                .map(Version::create)
                .collect(Collectors.toSet());
    }
    
}
