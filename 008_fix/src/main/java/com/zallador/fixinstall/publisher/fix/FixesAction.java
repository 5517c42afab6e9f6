package com.zallador.fixinstall.publisher.fix;

import com.zallador.fixinstall.publisher.api.BinaryAction;
import com.zallador.fixinstall.publisher.fix.internal.DescriptionFactory;
import com.zallador.fixinstall.publisher.fix.internal.FixDescription;
import com.zallador.fixinstall.publisher.fix.internal.tools.manifest.FixManifest;
import com.zallador.fixinstall.publisher.fix.internal.tools.manifest.FixManifestParserException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.IPublisherResult;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.spi.p2.publisher.PublisherHelper;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleException;

/**
 * Action that performs the creation of fixes metadata and artifacts. Given an
 * array of locations, this action generates:
 * <ul>
 * <li>an IInstallableUnit for each fix: includes basic information for
 * the fix,</li>
 * <li>an IArtifactDescriptor for each fix, with the fix content published
 * as its artifact.</li>
 * </ul>
 */
public class FixesAction extends BinaryAction {

    /**
     * Private copy of the constructor argument, so later changes to the caller's array do not
     * change which locations are published. The File objects themselves are shared.
     */
    private File[] locations;

    /**
     * Parsed descriptions for the current run. performCustom fills this when it is null and sets
     * it back to null after publishing, so each run parses the locations again.
     */
    private FixDescription[] fixes;

    /**
     * Create an action for publishing the metadata of the fixes found at given
     * locations.
     * 
     * @param locations
     *            specify the locations of the fixes to publish.
     */
    public FixesAction(File[] locations) {
        super(locations);
        this.locations = locations.clone();
    }

    /**
     * Publishes one IU and one artifact per fix found under the expanded locations. If the monitor
     * is cancelled, OperationCanceledException is thrown partway through, and fixes handled before
     * that point stay in the result.
     */
    public void performCustom(IPublisherInfo info, IPublisherResult result,
            IProgressMonitor monitor) {
        if (this.fixes == null) {
            this.fixes = getFixDescriptions(expandLocations(this.locations),
                    monitor);
        }
        generateFixesIUs(this.fixes, info, result, monitor);
        // Cleared after a completed run so the next call reads the manifests again instead of
        // reusing descriptions from this one.
        this.fixes = null;
    }

    /**
     * Create IInstallableUnits for the fixes described with explicit
     * description.
     * 
     * @param fixesDescriptions
     *            the descriptions
     * @param info
     *            the IPublisherInfo
     * @param result
     *            the IPublisherResult
     * @param monitor
     *            the IProgressMonitor
     */
    private void generateFixesIUs(FixDescription[] fixesDescriptions,
            IPublisherInfo info, IPublisherResult result,
            IProgressMonitor monitor) {
        // Cancellation is checked before each fix, so a cancelled run can leave IUs and artifacts
        // for the earlier fixes already added.
        for (int i = 0; i < fixesDescriptions.length; i += 1) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            FixDescription fd = fixesDescriptions[i];
            // A null description, or one without a name or version, is skipped with no status
            // entry. Both values are needed for the IU id, the IU version and the artifact key.
            if (fd != null && fd.getName() != null && fd.getVersion() != null) {
                // An IU with the same id and version already in the result is reused rather than
                // created again. Its artifact is still published, and the IU is added to ROOT
                // again.
                IInstallableUnit fixIU = queryForIU(result,
                        fixesDescriptions[i].getName(), fd.getVersion());
                IArtifactKey key = createFixArtifactKey(fd.getName(), fd
                        .getVersion());
                if (fixIU == null) {
                    fixIU = doCreateFixIU(fd, key);
                }
                // add artifact
                File location = new File(fd.getLocation());
                IArtifactDescriptor ad = PublisherHelper.createArtifactDescriptor(
                        info, key, location);
                File fixLocation = new File(fd.getLocation());
                // A directory is published file by file with its own path as the root prefix.
                // Anything else is published as a single file.
                if (fixLocation.isDirectory()) {
                    // Exploded fix
                    publishArtifact(ad, fixLocation, fixLocation.listFiles(),
                            info);
                } else {
                    // Zipped fix
                    publishArtifact(ad, fixLocation, info);
                }
                // add IU
                result.addIU(fixIU, IPublisherResult.ROOT);

            }
        }
    }

    /**
     * Create the actual IU for the fix.
     * 
     * @param fd
     *            the fix description.
     * @param key
     *            the fix artifact key.
     * @return the fix IU.
     */
    private IInstallableUnit doCreateFixIU(FixDescription fd, IArtifactKey key) {
        // The IU carries only the id, the version, the single artifact key and the OSGi
        // touchpoint. No capabilities or requirements are set here.
        IInstallableUnit fixIU;
        MetadataFactory.InstallableUnitDescription iu = new MetadataFactory.InstallableUnitDescription();
        iu.setId(fd.getName());
        iu.setVersion(fd.getVersion());
        iu.setArtifacts(new IArtifactKey[] { key });
        iu.setTouchpointType(PublisherHelper.TOUCHPOINT_OSGI);
        fixIU = MetadataFactory.createInstallableUnit(iu);
        return fixIU;
    }

    /**
     * Do publish the files of an exploded fix to the artifact repository of
     * the given info. Nothing is published when there is no descriptor or no
     * destination repository.
     * 
     * @param ad
     *            the descriptor to use.
     * @param bundleLocation
     *            the location of the fix.
     * @param listOfFiles
     *            the files to include in the artifact.
     * @param info
     *            the IPublisherInfo
     */
    private void publishArtifact(IArtifactDescriptor ad, File bundleLocation,
            File[] listOfFiles, IPublisherInfo info) {
        IArtifactRepository destination = info.getArtifactRepository();
        // With no descriptor or no destination repository, the method returns without publishing,
        // and no status is recorded.
        if (ad == null || destination == null) {
            return;
        }
        publishArtifact(ad, listOfFiles, null, info,
                createRootPrefixComputer(bundleLocation));
    }

    /**
     * Computes the artifact key for a given fix.
     * 
     * @param name
     *            the fix Identifier.
     * @param version
     *            the fix version.
     * @return the fix artifact key.
     */
    private IArtifactKey createFixArtifactKey(String name, Version version) {
        // The classifier is always "binary". For example, fix name F with version 1.0.0 gives the
        // key binary/F/1.0.0.
        return new ArtifactKey("binary", name, version);
    }

    /**
     * Create the descriptions of the fixes at the given locations. Locations
     * that fail to parse are reported in the final status and skipped.
     * 
     * @param expandLocations
     *            the fix locations.
     * @param monitor
     *            the IProgressMonitor
     * @return the fix descriptions.
     */
    private FixDescription[] getFixDescriptions(File[] expandLocations,
            IProgressMonitor monitor) {
        // A null array yields an empty result, so the run publishes nothing.
        if (expandLocations == null) {
            return new FixDescription[0];
        }
        // The capacity is an upper bound. Locations that fail or have no manifest are dropped, so
        // the returned array can be shorter than the input.
        List<FixDescription> result = new ArrayList<FixDescription>(expandLocations.length);
        for (int i = 0; i < expandLocations.length; i += 1) {
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            FixDescription description = null;
            try {
                description = createFixDescription(expandLocations[i]);
            } catch (IOException e) {
                addPublishingErrorToFinalStatus(e, expandLocations[i]);
            } catch (BundleException | FixManifestParserException e) {
                addPublishingErrorToFinalStatus(e, expandLocations[i]);
            }
            if (description != null) {
                result.add(description);
            }
        }
        return result.toArray(new FixDescription[0]);
    }

    /**
     * Add an error message for the final status of the publisher, based on the
     * given fix location and the throwable.
     * 
     * @param t
     *            the error that occurred.
     * @param fixLocation
     *            the location of the fix.
     */
    private void addPublishingErrorToFinalStatus(Throwable t, File fixLocation) {
        // For example, the message is "An error occurred while publishing fix /x/f: <message>",
        // with the plugin id "publisher-fix".
        finalStatus.add(new Status(IStatus.ERROR, "publisher-fix", NLS.bind(
                "An error occurred while publishing fix {0}: {1}", fixLocation,
                t.getMessage()), t));
    }

    /**
     * Create a FixDescription for the fix that is located in the
     * folder provided.
     * 
     * @param file
     *            the folder where the fix is installed.
     * @return a FixDescription as defined by the fix manifest.
     * @throws IOException
     *             thrown on corrupted MANIFEST.
     * @throws BundleException
     */
    private FixDescription createFixDescription(File file) throws IOException,
            BundleException {
        Dictionary<String, String> manifest = FixManifest.parse(file);
        // A null manifest means the location is skipped with no status entry.
        if (manifest == null) {
            return null;
        }
        return createFixDescription(manifest, file);
    }

    private FixDescription createFixDescription(
            Dictionary<String, String> manifest, File file) {
        FixDescription fixDescription;
        try {
            // A BundleException at this step gives null with no status entry. This differs from a
            // failure in the parse step, which is recorded.
            fixDescription = DescriptionFactory.createFixDescription(manifest, file);
        } catch (BundleException e) {
            return null;
        }
        return fixDescription;
    }
}
