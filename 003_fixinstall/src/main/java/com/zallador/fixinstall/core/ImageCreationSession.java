/*
 * Builds and runs fix-image creation in three stages. getFixTree fills fixTree with the units
 * found in the existing image, custom diagnosers and units from the source repository, grouped
 * into display paths. resolveFixTree turns the selected nodes, or an explicit list of fixes or
 * products, into a p2 plan and copies the plan's units into resolvedFixTree. processFixTree then
 * runs that plan through the launcher, repository and post-image or post-mirror phases and fills
 * provisionedFixTree. The fields fixTree, resolvedFixTree, provisionedFixTree, plan and
 * mirrorPlatforms carry state from one stage to the next. So getFixTree must run before a resolve
 * without a list, and resolve must succeed before processing.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.app.FixRepoImage;
import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.app.ProvisionStats;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.phases.SAGImageLauncherPhase;
import com.zallador.fixinstall.core.phases.SAGPostImagePhase;
import com.zallador.fixinstall.core.phases.SAGPostMirrorPhase;
import com.zallador.fixinstall.core.phases.SAGProvPhase;
import com.zallador.fixinstall.core.phases.SAGRepositoryPhase;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.DependencyException;
import com.zallador.fixinstall.core.utils.EnvironmentUtil;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.InstallationUtil;
import com.zallador.fixinstall.core.utils.RepositoryFactory;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixMatchChecker;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixProvisionSession;
import com.zallador.fixinstall.framework.IInstalledProduct;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Provisioning session for image and mirror creation. It keeps three trees: the browsable tree,
 * the resolved tree and the provisioned tree. It reuses the plan, engine, repositories and stats
 * inherited from SUMSession.
 */
public class ImageCreationSession extends SUMSession
{
    private final static IFixLogger                logger                   = LoggerFactory.getLogger(ImageCreationSession.class);

    private final static String                    SUM_INFO_ADDING_TO_PLAN_IU= "SUM_INFO>Adding to plan IU:";
    /**
     * Full tree built by getFixTree. A resolve without an explicit list takes its entry nodes from
     * here. It is also the fallback lookup for dependency units and the tree whose select modes
     * checkIfMultipleVersionsSelected rewrites.
     */
    private FixTree                                fixTree                   = null;
    /**
     * Created empty by processFixTreeStep1 and filled by processFixTreeStep3 with clones of the
     * resolved and dependant nodes; processFixTree returns it.
     */
    private FixTree                                provisionedFixTree  = null;
    FixActionParser                                actionParser = null;
    /**
     * Every session produced by cloneSession is appended here and kept for the lifetime of this
     * session.
     */
    List<ImageCreationSession>                       clonedSessions = new ArrayList<>();
    /**
     * Platform filter for explicit-list resolves and for the launcher phase. It is filled by the
     * private setMirrorPlatforms() at the start of an explicit resolve, or by the public setter.
     * getMirrorPlatforms copies it, so it must be set before that getter is called.
     */
    private Set<String> mirrorPlatforms;
    /**
     * Options for explicit resolves, such as showAll, installation-specific filtering and
     * platforms. They must be set through setProvisionOptions before a resolve with a list,
     * because setMirrorPlatforms and filterInstallableUnitsByProducts dereference them.
     */
    private ProvisionOptions provisionOptions;

    public ImageCreationSession(AppContext appContext)
    {
        super(appContext);
    }

    /**
     * A null list makes the resolver take its nodes and their select modes from fixTree instead of
     * a caller-supplied list.
     */
    @Override
    public ProvResponse.ResolvedTree resolveFixTree()
    {
        return resolveFixTree(null);
    }

    /**
     * Resolves the selection into a p2 plan, lets FixDependencyManager add the dependencies, and
     * checks the outcome. It then classifies each plan unit as RESOLVED or DEPENDANT and each
     * selected node missing from the plan as UNRESOLVED, and checks the free disk space. Each
     * failure path returns early with a status and no tree. Any exception, including the
     * missing-fix and disk-space ones, is turned into an ERROR status by the catch at the end.
     */
    @Override
    public ProvResponse.ResolvedTree resolveFixTree(Set<String> fixesOrProducts)
    {
        logger.debug("->resolveFixTree");

        // Stats, admin-rights units and the plan are cleared first, so a repeated resolve does not
        // carry over additions from an earlier call.
        appContext.getProvisionStats().reset();
        appContext.resetIUsWithAdminRights();
        plan = null;

        ProvResponse.ResolvedTree response = new ProvResponse.ResolvedTree();

        // A fresh resolvedFixTree is made on each call; only the clones added below end up in it.
        IFixGroupNode root = new FixGroupNode("root");
        resolvedFixTree = new FixTree(root);

        // Emptied here so that the check after resolution reports only the fixes that went missing
        // during this call.
        appContext.setMissingFixesFromRepo(new TreeSet<String>());

        StringBuilder unResolvedMessage = new StringBuilder();
        try {
            String provisioningPath = "install in: " + appContext.getImageFileName();

            logger.info("SUM_INFO>InstallDir Resolving the selected fixes for " + provisioningPath);

            List<FixEntryNode> nodes = null;
            // Explicit list: the platform filter is computed first, because
            // filterInstallableUnitsByFixes and filterInstallableUnitsByProducts both use it. The
            // source repository is then refreshed so that its current units are matched. Every
            // unit that survives the filter becomes an AVAILABLE, selectable node that is already
            // SELECTED.
            if(fixesOrProducts != null) {
                setMirrorPlatforms();
                // Only the first element of the set decides whether the whole list is treated as
                // fix ids or as product ids.
                boolean isFixes = isFixes(fixesOrProducts);
                metadataManager.addRepository(fixRepo.getURI());
                IMetadataRepository sourceRepo = metadataManager.refreshRepository(fixRepo.getURI(), null);
                Set<IInstallableUnit> allInstallableUnits = EquinoxUtils
                        .getFixesAndDiagnosers(sourceRepo);
                Set<IInstallableUnit> filteredInstallableUnits = new HashSet<>();
                if (isFixes) {
                    filteredInstallableUnits = filterInstallableUnitsByFixes(fixesOrProducts,
                            allInstallableUnits, sourceRepo);
                } else {
                    filteredInstallableUnits = filterInstallableUnitsByProducts(fixesOrProducts,
                            allInstallableUnits);
                }
                nodes = filteredInstallableUnits
                        .stream()
                        .map(fu -> initFixEntryNode(fu, FixUnitState.AVAILABLE))
                        .collect(Collectors.toList());
                nodes.forEach(n -> n.setSelectMode(SelectMode.SELECTED));
            }
            else {
                // Without a list, every entry node in the indexed fixTree is considered, with
                // whatever select mode the user set. Group nodes are left out because they carry
                // no unit.
                nodes = fixTree.getIndexedNodes()
                        .stream()
                        .filter(n -> !(n instanceof IFixGroupNode))
                        .map(n -> (FixEntryNode) n)
                        .collect(Collectors.toList());
            }
            logger.info("SUM_INFO>Resolving the selected fixes: " + nodes);

            boolean selected = false;

            // Both counts are taken before any plan work. They decide which status is reported if
            // no unit is added to the plan.
            int selectableCount = (int) nodes.stream().filter(IFixNode::isSelectable).count();
            int selectedCount = (int) nodes.stream().filter(n -> n.getSelectMode() == SelectMode.SELECTED).count();

            plan = engine.createPlan(profile, context);
            for (FixEntryNode node : nodes)
            {
                IInstallableUnit iu = node.getIU();
                if (node.getSelectMode() == SelectMode.SELECTED)
                {
                    logger.info("SUM_INFO>Selected fix:" + node + " " + CoreUtil.getFixEmpowerIdName(iu) + " "+ node.getFixName() + " " + node.getFixVersion());
                }

                // A unit enters the plan only when its node is both available and selected; a
                // SELECTED node in any other state is logged but left out.
                if (node.isAvailable() && node.isSelected())
                {
                    logger.info("SUM_INFO>Adding to plan IU:" + iu);

                    plan.addInstallableUnit(iu);
                    selected = true;
                }
            }

            // No plan additions leads to one of three outcomes. With zero selectable nodes, the
            // result is CANCEL and the application error flag is cleared. With selectable nodes
            // but none selected, the result is INFO when a launcher image is configured, since
            // only the launcher is built. Otherwise the result is ERROR.
            if (!selected)
            {
                IStatus status = null;
                if (selectableCount == 0)
                {
                    status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core",
                            1, Messages.Core_FixNodes_Not_Selected, null);
                    CoreUtil.clearApplicationErrorFlag();
                }
                else if (selectedCount == 0)
                {
                    if(appContext.getLauncherImage() != null) {
                        status = new Status(IStatus.INFO, "com.zallador.fixinstall.core",
                                "By not selecting any fix Software AG Update Manager will create only launcher image");
                    }
                    else {
                        status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                                Messages.Core_FixNodes_NoSelection);
                    }
                }
                response.setStatus(status);
                return response;
            }

            // The manager receives the plan and the full tree, so it can add dependencies of the
            // selected units to the plan. A DependencyException stops the resolve with its message
            // as an ERROR status.
            FixDependencyManager fdm = new FixDependencyManager(appContext,dependencyMap, plan, fixTree);

            try {

                fdm.initilizeManager();

            } catch (DependencyException e) {
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", e.getMessage()));
                return response;
            }

            // selectedFixes is inherited state; it receives every plan addition, the dependencies
            // included.
            selectedFixes.addAll(plan.getAdditions().query(QueryUtil.createIUAnyQuery(), null).toSet());

            inspectPlan();

            // On Windows collect the fixes requiring admin rights, elsewhere decide whether the sudo page is needed.
            if (appContext.isWindows()) {
                Collection<IInstallableUnit> adminRights = appContext.getIUsWithAdminRights();
                adminRights.addAll(getIUsRequiringAdminRights());
                appContext.setIUsWithAdminRights(adminRights);
            } else {
                appContext.setSudoPageRequired(isSudoPageRequired());
            }

            // Sum of the download sizes of the selected nodes, compared below against the free
            // space of the image file's parent directory.
            long totalSelectedFixSize = 0;

            unResolvedMessage.append("One or more fixes selected not resolved\n");


            // The additions are queried again after the dependency manager ran, so this set holds
            // the selected units plus any units it pulled in.
            IQueryResult<IInstallableUnit> finalResult = plan.getAdditions().query(QueryUtil.createIUAnyQuery(),
                    null);
            Collection<IInstallableUnit> modifiedList = finalResult.toSet();

            // In show-all mode several versions of one id can be in the plan; only the highest
            // version is kept and fixTree is updated to match.
            if (appContext.isShowAll())
            {
                checkIfMultipleVersionsSelected(modifiedList);
            }

            ArrayList<String> lstMissingIUsInTree = new ArrayList<String>();
            // Maps each plan unit back to a tree node. A selected node is cloned as RESOLVED and
            // counted as a direct fix. A selectable but unselected node was pulled in as a
            // dependency, so it is cloned as DEPENDANT and counted with the dependant flag true.
            // Nodes in any other state are ignored.
            for (IInstallableUnit iu : modifiedList)
            {
                FixEntryNode node = null;
                if(fixesOrProducts != null) {
                    // A plan unit matches a node from the explicit list; a dependency added by
                    // the manager that is not in that list is taken from the fix tree.
                    node = nodes.stream()
                                .filter(n -> n.getIU().equals(iu))
                                .findFirst().orElseGet(() -> (FixEntryNode) fixTree.findNodeByIU(iu, FixUnitState.AVAILABLE));
                } else {
                    node = (FixEntryNode) fixTree.findNodeByIU(iu,FixUnitState.AVAILABLE);
                }

                // A plan unit with no matching AVAILABLE node cannot be shown; it is recorded as
                // "id version" and handled after the loop.
                if (node == null)
                {
                    lstMissingIUsInTree.add(iu.getId()  + " " + iu.getVersion());
                    continue;
                }

                if (node.isSelected() && node.isAvailable())
                {
                    FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
                    clone.setResolveStatus(ResolveStatus.RESOLVED);
                    appContext.getProvisionStats().addFix(iu.getId(),iu.getVersion().toString(),false);
                }
                else if (node.isSelectable() && node.isAvailable() && node.getSelectMode() == SelectMode.NOT_SELECTED)
                {
                    FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
                    clone.setResolveStatus(ResolveStatus.DEPENDANT);
                    appContext.getProvisionStats().addFix(iu.getId(),iu.getVersion().toString(),true);
                }
            }

            // Any plan unit without a node aborts with CANCEL, listing each of them and marking
            // the status with detail code 20.
            if (!lstMissingIUsInTree.isEmpty())
            {
                IStatus status = null;
                status = new Status(IStatus.CANCEL, "com.zallador.fixinstall.core",0, Messages.Core_MissingFixes_Install_From_Empower + " " + lstMissingIUsInTree,null);
                CoreUtil.markDetailedError(status,20);
                response.setStatus(status);
                return response;
            }


            // Second pass over the requested nodes. A selected, available node whose unit is not
            // among the plan additions did not resolve. Outside show-all mode it is cloned as
            // UNRESOLVED, the tree is marked unresolved and its display name is added to the
            // message.
            for (int i=0; i<nodes.size(); i++)
            {
                FixEntryNode node = nodes.get(i);
                if (node.isSelected() && node.isAvailable())
                {
                    if (!(modifiedList.contains(node.getIU())) && !appContext.isShowAll())
                    {
                        FixEntryNode clone = resolvedFixTree.addClonedFixEntry(node);
                        clone.setResolveStatus(ResolveStatus.UNRESOLVED);
                        resolvedFixTree.setResolved(false);
                        unResolvedMessage.append(CoreUtil.getFixDisplayName(clone.getIU()));
                    }

                    // Only the first artifact key of the unit is used, so the unit must declare at
                    // least one artifact, or next() throws. Only the first descriptor of that key
                    // is read. For example, selected fixes of 1000 and 2500 bytes give a total of
                    // 3500.
                    Collection<IArtifactKey> kesy = node.getIU().getArtifacts();
                    IArtifactDescriptor[] artifactDesc =  artifactRepo.getArtifactDescriptors(kesy.iterator().next());
                    if (artifactDesc != null && artifactDesc.length > 0)
                    {
                        String iuSize = artifactDesc[0].getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
                        // The download size is parsed as a long and summed across selected fixes;
                        // a missing size property is skipped.
                        if (iuSize != null)
                            totalSelectedFixSize += Long.parseLong(iuSize);
                    }
                }
            }

            // Check for the free disk space before continuing with the image creation
            File imageFile = appContext.getImageFile();
            File parentFile = imageFile.getParentFile();

            // The space check is skipped when a justResolve method is on the call stack, so a
            // resolve-only run never fails for lack of disk space.
            if (!isJustResolve() && parentFile.getFreeSpace() < totalSelectedFixSize) {
                throw new Exception("There is no enough disk space to create the fix image");
            }

            // An unresolved tree registers a dialog at index 0 that shows the accumulated message;
            // its silent-mode response is null. The same text is returned as an ERROR status.
            if (!resolvedFixTree.isResolved())
            {
                final CoreDialog dialog = new CoreDialog()
                {
                    @Override
                    public String getMessage()
                    {
                        return unResolvedMessage.toString();
                    }
                };
                dialog.setSilentModeResponse(null);
                appContext.addPostResolvedTreeDialog(0, dialog);
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", unResolvedMessage
                        .toString()));

                return response;
            }
            else if (resolvedFixTree.isResolved() && !appContext.getMissingFixesFromRepo().isEmpty())
            {

                StringBuilder buffer = new StringBuilder(24);
                if (appContext.isCreateEmpowerImage())
                {
                    buffer.append(Messages.Core_MissingFixes_Image_On_AllProducts);
                }
                else if (!appContext.isCreateEmpowerImage())
                {
                    buffer.append(Messages.Core_MissingFixes_Image_On_InstalledProducts);
                }
                else
                {
                    buffer.append(Messages.Core_MissingFixes_Install_From_Empower);

                }
                // One newline plus two more leave a blank gap between the intro text and the list
                // of fixes.
                buffer.append('\n').append("\n\n");
                for (String fix : appContext.getMissingFixesFromRepo())
                {
                    buffer.append(fix);
                    buffer.append('\n');
                }
                IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",	buffer.toString());
                CoreUtil.markDetailedError(status,15);
                response.setStatus(status);
                return response;
            }

            // The index is rebuilt so that lookups by later stages see the clones added above.
            resolvedFixTree.refreshIndex();

            response.setFixTree(resolvedFixTree);
            response.setStatus(Status.OK_STATUS);

        }
        catch (Exception ex)
        {
            logger.err(getClass(), "Exception in resolveFixTree: " + ex.getMessage(), ex);
            appContext.setErrorFlag(true);
            if(ex.getMessage() == null)
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,"Error occurred in resolveFixTree", ex));
            else
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,ex.getClass().getName() + " " + ex.getMessage(), ex));
        }
        finally
        {
            logger.debug("<-resolveFixTree");
        }

        return response;

    }

    /**
     * Keeps every unit that matches some requested entry by id_version, by diagnoser key or by the
     * id in the fix's own key property. When a platform filter is set, units whose target
     * platforms do not match it are then dropped. If any request is left unmatched, it throws an
     * IllegalStateException naming the repository and the missing entries; resolveFixTree turns
     * this into an ERROR status.
     */
    public Set<IInstallableUnit> filterInstallableUnitsByFixes(Set<String> fixes,
                                                               Set<IInstallableUnit> allInstallableUnits,
                                                               IMetadataRepository sourceRepo) {
        // Entries for the patch feature group are dropped before matching, so they are never
        // reported as missing.
        fixes = fixes.stream().filter(f -> !f.startsWith("com.zallador.fixinstall.feature.patch.feature.group")).collect(Collectors.toSet());
        Set<IInstallableUnit> filteredInstallableUnits = allInstallableUnits
                .stream()
                .filter(FixUnitUtil.filterByFixId_Version(fixes)
                        .or(FixUnitUtil.filterByDiagnoserKey(fixes))
                        .or(FixUnitUtil.filterByEmpowerFixId(fixes)))
                .collect(Collectors.toSet());
        // The platform check needs the fix-unit view of each unit, so each unit is wrapped as an
        // AVAILABLE fix unit and unwrapped again after the test.
        if (mirrorPlatforms != null) {
            filteredInstallableUnits = filteredInstallableUnits
                    .stream()
                    .map(iu -> FixUnitUtil.createFixUnit(iu, FixUnitState.AVAILABLE))
                    .filter(fix -> EnvironmentUtil.isPlatformMatch(fix.getTargetPlatforms(), mirrorPlatforms))
                    .map(fu -> fu.getIU())
                    .collect(Collectors.toSet());
        }
        // Completeness is judged per request: each requested entry must match at least one unit,
        // so a request that matches several versions cannot hide a missing one.
        Set<IInstallableUnit> matchedUnits = filteredInstallableUnits;
        // The missing-entry computation runs only when at least one request has no matching unit
        // in the platform-filtered set.
        if(!fixes.stream().allMatch(f -> isMatched(f, matchedUnits))) {
            // Unit "X" at version 1.0.0 contributes "X_1.0.0" to this set and "X" to the next, so
            // requesting either form counts as present.
            Set<String> allAvailableIdAndVersion = filteredInstallableUnits
                    .stream()
                    .map(fu -> fu.getId() + "_" + fu.getVersion())
                    .collect(Collectors.toSet());
            Set<String> allAvailableId = filteredInstallableUnits
                    .stream()
                    .map(fu -> fu.getId())
                    .collect(Collectors.toSet());

            // A requested entry counts as present if it matches either "id_version", the bare
            // id, or any rule used to select the units.
            Set<String> missingFixes = fixes.stream().
                    filter(f -> !allAvailableIdAndVersion.contains(f) && !allAvailableId.contains(f) && !isMatched(f, matchedUnits)).collect(Collectors.toSet());
            String errorMsg = "Source repository " + sourceRepo.getName() +
                    " does not contain following fixes: " + missingFixes.stream().collect(Collectors.joining(", "));
            throw new IllegalStateException(errorMsg);
        }
        return filteredInstallableUnits;
    }

    /**
     * Applies the three matching rules used by filterInstallableUnitsByFixes to a single requested
     * entry, by wrapping it in a one-element set; it is true as soon as any unit matches.
     */
    private static boolean isMatched(String fix, Set<IInstallableUnit> units) {
        Set<String> one = Collections.singleton(fix);
        return units.stream().anyMatch(FixUnitUtil.filterByFixId_Version(one)
                .or(FixUnitUtil.filterByDiagnoserKey(one))
                .or(FixUnitUtil.filterByEmpowerFixId(one)));
    }

    /**
     * Product-based selection: every unit becomes an AVAILABLE fix unit. Outside show-all mode
     * only the newest fix per category is kept. Platform and required-product filtering then
     * removes units from the set in place, and the surviving units are returned.
     */
    public Set<IInstallableUnit> filterInstallableUnitsByProducts(Set<String> products,
                                                                  Set<IInstallableUnit> allInstallableUnits) {
        Set<IFixUnit> fixUnits = allInstallableUnits.
                stream()
                .map(iu -> FixUnitUtil.createFixUnit(iu, FixUnitState.AVAILABLE))
                .collect(Collectors.toSet());

        if(!provisionOptions.isShowAll()) {
            fixUnits = filterLatestFixes(fixUnits);
        }

        filterPlatformSpecificFixes(fixUnits, products, mirrorPlatforms);
        allInstallableUnits = fixUnits
                .stream()
                .map(fu -> fu.getIU())
                .collect(Collectors.toSet());
        return allInstallableUnits;
    }

    /**
     * Removes, in place, each fix that fails the platform filter or whose required products are
     * not among the requested products. It also removes the 32-bit Java fix for 64-bit Windows
     * when no 32-bit Java exists under the install directory. Super fixes that survive are noted
     * so their sub-fixes can be dropped when the options ask for installation-specific content.
     */
    private void filterPlatformSpecificFixes(Set<IFixUnit> fixUnits, Set<String> productIdsVersions,
                                             Set<String> mirrorPlatforms) {
        boolean is32BitJavaInstalled = InstallationUtil.is32BitJavaInstalled(new File(Settings.getInstallDir()));
        // A null product list becomes an empty set, so the stream below cannot fail; the mapped
        // ids are then compared with each fix's required products.
        productIdsVersions = productIdsVersions == null ? new HashSet<>() : productIdsVersions;
        Set<String> installedProducts = productIdsVersions
                .stream()
                .map(InstallationUtil.mapInstallProductToFixFriendly())
                .collect(Collectors.toSet());

        Set<String> superFixes = new HashSet<>();

        // An explicit iterator is used so that fixes can be removed while the set is traversed.
        Iterator<IFixUnit> it = fixUnits.iterator();
        while (it.hasNext())
        {
            IFixUnit fix = it.next();

            boolean shouldRemove = false;
            //check platform
            if (EnvironmentUtil.isPlatformMatch(fix.getTargetPlatforms(), mirrorPlatforms))
            {
                if (FixUnitUtil.isRequiredProductsInstalled(fix, installedProducts))
                {
                    if (!is32BitJavaInstalled && fix.getIU().getId().equalsIgnoreCase("wMFix.SJP.Java32.W64")) {
                        shouldRemove = true;
                    }
                }
                else
                {
                    shouldRemove = true;
                }
            }
            else
            {
                shouldRemove = true;
            }

            if (shouldRemove)
            {
                it.remove();
                continue;
            }

            // Only fixes that passed every check are recorded as super fixes, so a removed super
            // fix never suppresses its sub-fixes.
            if (fix.isSuperFix()) {
                superFixes.add(fix.getInternalName());
            }
        } // filter loop

        if(provisionOptions.isInstallationSpecific()) {
            filterSubFixes(fixUnits, superFixes);
        }
    }

    /**
     * Drops each sub-fix whose fix name, read from its extended data, equals the internal name of
     * a surviving super fix.
     */
    private void filterSubFixes(Set<IFixUnit> fixUnits, Set<String> superFixes) {
        Iterator<IFixUnit> iter = fixUnits.iterator();
        while(iter.hasNext()) {
            IFixUnit fix = iter.next();
            if(fix.isSubFix() && superFixes.contains(fix.getExtendedFixData().getFixName())) {
                logger.info("Filtering sub-fix: " + fix.getInternalName());
                iter.remove();
            }
        }
    }

    /**
     * Keeps one fix per category: the highest version. The comparison is strict, so between equal
     * versions the first one met in the set's iteration order stays. For example, versions 1, 3
     * and 2 in one category leave only 3.
     */
    private Set<IFixUnit> filterLatestFixes(Set<IFixUnit> fixList) {
        HashMap<String, IFixUnit> latestFixes = new HashMap<>();
        for (IFixUnit fix : fixList) {
            String category = fix.getFixCategory();
            IFixUnit latest = latestFixes.get(category);
            if (latest == null || (fix.getVersion().compareTo(latest.getVersion()) > 0)) {
                latestFixes.put(category, fix);
            }
        }

        return new HashSet<IFixUnit>(latestFixes.values());
    }

    /**
     * The set must be non-empty, since get() on an empty result throws. The element that comes
     * first in the set's iteration order decides the answer for the whole set.
     */
    private boolean isFixes(Set<String> fixesOrProducts) {
        return fixesOrProducts
                .stream()
                .findFirst()
                .get()
                .startsWith("wMFix");
    }

    /**
     * For each pair of plan units with the same id, the lower version is queued for removal. In
     * fixTree the lower version's node is set to NOT_SELECTED and the higher one's to SELECTED.
     * For example, A 1.0 and A 2.0 leave A 2.0 selected. The passed collection itself is changed
     * by removeAll at the end.
     */
    private void checkIfMultipleVersionsSelected(Collection<IInstallableUnit> modifiedList)
    {
        if (modifiedList == null)
        {
            throw new RuntimeException("Problem occurred while checking selection of multiple versions of a fix");
        }
        ArrayList<IInstallableUnit> removeOlderIUs = new ArrayList<IInstallableUnit>();
        for (int i=0; i < modifiedList.size(); i++)
        {
            // toArray is rebuilt on every access. The collection is not changed until after both
            // loops, so index i refers to the same element each time.
            IInstallableUnit iu = (IInstallableUnit) modifiedList.toArray()[i];
            for (int j=0; j < modifiedList.size() - 1; j++)
            {
                IInstallableUnit nextIU = (IInstallableUnit) modifiedList.toArray()[j];

                if (iu.getId().equals(nextIU.getId()))
                {
                    if (iu.getVersion().compareTo(nextIU.getVersion()) > 0)
                    {
                        removeOlderIUs.add(nextIU);
                        manageNodeSelectMode(nextIU,iu);
                    }
                    else if (iu.getVersion().compareTo(nextIU.getVersion()) < 0)
                    {
                        manageNodeSelectMode(iu, nextIU);
                        removeOlderIUs.add(iu);
                    }
                }
            }
        }

        modifiedList.removeAll(removeOlderIUs);
    }

    /**
     * The first unit's node is deselected and the second's selected. Both units must have
     * AVAILABLE nodes in fixTree, because the lookups are used without a null check.
     */
    private void manageNodeSelectMode(IInstallableUnit iu, IInstallableUnit nextIU) {

        FixEntryNode node = (FixEntryNode) fixTree.findNodeByIU(iu, FixUnitState.AVAILABLE);
        node.setSelectMode(SelectMode.NOT_SELECTED);
        node = (FixEntryNode) fixTree.findNodeByIU(nextIU, FixUnitState.AVAILABLE);
        node.setSelectMode(SelectMode.SELECTED);
    }

    /**
     * Runs step 1 and then, except for script creation, steps 2 and 3, returning at the first
     * non-OK status. Progress gets 5 units after step 1 and 10 after step 2; step 3 reports its
     * own units. An IllegalStateException that signals concurrent update manager instances is
     * reported with the dedicated message; other exceptions go through processExc.
     */
    @Override
    public ProvResponse.ProcessedTree processFixTree(IProgressMonitor monitor)
    {
        logger.debug("->processFixTree");
        ProvResponse.ProcessedTree mainResponse = new ProvResponse.ProcessedTree();
        try
        {
            appContext.getProvisionStats().setProvisionType(appAction);

            IStatus status = processFixTreeStep1(monitor);
            monitor.worked(5);
            if (!status.isOK())
            {
                mainResponse.setStatus(status);
                return mainResponse;
            }

            // Script creation stops after step 1: no phases run, and the tree returned is the
            // empty provisioned tree created by step 1.
            if(appAction != AppAction.CREATE_SCRIPT)
            {
                status = processFixTreeStep2(monitor);
                monitor.worked(10);

                if (!status.isOK())
                {
                    mainResponse.setStatus(status);
                    return mainResponse;
                }

                status = processFixTreeStep3(monitor);

                if (!status.isOK())
                {
                    mainResponse.setStatus(status);
                    return mainResponse;
                }
            }
            mainResponse.setInstallDir(installDir);
            mainResponse.setFixTree(provisionedFixTree);
            mainResponse.setStatus(Status.OK_STATUS);
            return mainResponse;
        }
        catch(IllegalStateException ex)
        {
            String strMess = ex.getMessage();

            if ( CoreUtil.isConcurentSUMInstrancesDetected(strMess) )
            {
                mainResponse.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,Messages.Multiple_Instances_of_Update_Manager, ex));
                return mainResponse;
            }

            processExc(mainResponse,ex);
            return mainResponse;

        }
        catch (Exception ex)
        {
            processExc(mainResponse,ex);
            return mainResponse;

        }
        finally
        {
            logger.debug("<-processFixTree");
        }
    }

    /**
     * Refuses to run on an unresolved tree. Otherwise it turns off information display in the
     * progress monitor and starts a new, empty provisioned tree that step 3 fills.
     */
    private IStatus processFixTreeStep1(IProgressMonitor monitor)
    {
        monitor.subTask("Processing selected fixes");
        if (!resolvedFixTree.isResolved())
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core",
                    "GUI or cmdline not to request for processing tree when the tree status is unresolved");

        FixProgressMonitor.setShowInformation(false);

        logger.info("Start provisioning operation for the selected fixes");


        IFixGroupNode root = new FixGroupNode("root");
        provisionedFixTree = new FixTree(root);
        logger.info("Download completed successfully");
        return Status.OK_STATUS;
    }


    /**
     * Chooses the three phases run by the engine. A launcher-only image uses a launcher phase
     * without the platform filter. Image and mirror destinations use a filtered launcher phase and
     * the repository phase; image destinations end with the post-image phase, mirror destinations
     * with the post-mirror phase. Any other destination type returns null.
     */
    private SAGProvPhase[] getImagePhases() {
        SAGProvPhase[] sagPhases = null;
        if (appContext.isOnlyLauncherImage()) {
            sagPhases = new SAGProvPhase[3];
            sagPhases[0] = new SAGImageLauncherPhase(agent);
            sagPhases[1] = new SAGRepositoryPhase(agent);
            sagPhases[2] = new SAGPostImagePhase(agent);
        }
        else
        {
            if(appContext.getDestinationRepo().getRepoType() == FixRepo.RepoType.IMAGE)
            {
                sagPhases = new SAGProvPhase[3];
                sagPhases[0] = getSagImageLauncherPhase();
                sagPhases[1] = new SAGRepositoryPhase(agent);
                sagPhases[2] = new SAGPostImagePhase(agent);
            }

            if(appContext.getDestinationRepo().getRepoType() == FixRepo.RepoType.MIRROR)
            {
                sagPhases = new SAGProvPhase[3];
                sagPhases[0] = getSagImageLauncherPhase();
                sagPhases[1] = new SAGRepositoryPhase(agent);
                sagPhases[2] = new SAGPostMirrorPhase(agent);
            }
        }

        return sagPhases;
    }

    /**
     * Gives the launcher phase this session's mirror platforms, so that the launcher is built for
     * the platforms chosen at resolve time.
     */
    private SAGProvPhase getSagImageLauncherPhase() {
        SAGImageLauncherPhase silp = new SAGImageLauncherPhase(agent);
        silp.setMirrorPlatforms(mirrorPlatforms);
        return silp;
    }

    /**
     * Sends the resolved plan through the image phases. If the engine did not print a completion
     * line, a 100% line is printed here. Failures become ERROR statuses: concurrent instances get
     * their own message; a missing or locked file gets a message about the image file being in
     * use; anything else raises the error flag and restarts the SPM and CCE services when running
     * under SPM.
     */
    private IStatus processFixTreeStep2(IProgressMonitor monitor)
    {

        try
        {
            String actionMsg = null;
            String loggerMsg = null;
            SAGProvPhase[] sagPhases = null;
            actionMsg = "Start creating the image...";
            loggerMsg = "Send the p2 plan to SAG engine for creating image";
            sagPhases = getImagePhases();

            monitor.subTask(actionMsg);
            logger.console(actionMsg);
            logger.info(loggerMsg);

            sagProvEngine.execute(plan, sagPhases, sagContext, monitor);


            if(!sagContext.isCompleteMessagePrinted())
            {
                logger.console("Completed : 100% of 100%");
                monitor.subTask("Completed : 100% of 100%");
            }

            logger.console(" completed");
            monitor.subTask(" completed");

        }
        catch (IllegalStateException ex)
        {
            String strMess = ex.getMessage();
            if ( CoreUtil.isConcurentSUMInstrancesDetected(strMess) )
            {
                return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, Messages.Multiple_Instances_of_Update_Manager, ex);
            }

            return CoreUtil.processExc(ex, appContext);
        }
        catch (FileNotFoundException e)
        {
            String strMess = e.getMessage();
            String message = "Error occurred in processFixTreeStep2 (session image 1) ";
            // The hint about other instances replaces the default message only when the
            // locked-file phrase occurs after the first character of the exception message.
            int iIndexOf = strMess.indexOf("The process cannot access the file because it is being used by another process");
            if (iIndexOf > 0)
                message = "Please close all the other SUM instances and anything that might use the image file";
            appContext.setErrorFlag(true);
            logger.error(message, e);
            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, e);
        }
        catch (Exception ex)
        {
            if(Settings.isRunFromSPM())
                Settings.startSPMandCCE();
            appContext.setErrorFlag(true);
            String message = "Error occurred in processFixTreeStep2  (session image 2): "	+ ex.getMessage();
            logger.error(message, ex);

            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message, ex);
        }

        return Status.OK_STATUS;
    }

    /**
     * Records the outcome after the phases succeed. A launcher-only image returns at once with
     * nothing recorded. Otherwise each selectable, available node that resolved as RESOLVED or
     * DEPENDANT is cloned into the provisioned tree with an OK result, and every plan addition is
     * marked as passed in the stats.
     */
    private IStatus processFixTreeStep3(IProgressMonitor monitor)
    {
        // Holds the unit being processed when an exception occurs, so the error log can name it.
        IInstallableUnit iuLastUsed = null;
        try
        {

            Collection<IInstallableUnit> provisionIUs = plan.getAdditions().query(QueryUtil.createIUAnyQuery(),null).toSet();

            monitor.worked(10);

            IStatus status = Status.OK_STATUS;

            if (appContext.isOnlyLauncherImage())
                return status;

            List<IFixEntryNode> nodes = resolvedFixTree.getIndexedNodesWithoutGroups();

            logger.info("Completed provisioning operation for the selected fixes: " + nodes);

            for (int i=0; i<nodes.size(); i++)
            {
                IFixEntryNode node = nodes.get(i);
                ResolveStatus resolveStatus = node.getResolveStatus();
                if (node.isSelectable() && node.isAvailable() && (resolveStatus == ResolveStatus.RESOLVED || resolveStatus == ResolveStatus.DEPENDANT) )
                {
                    FixEntryNode clone = provisionedFixTree.addClonedFixEntry(node);
                    clone.setProvisionResult(Status.OK_STATUS);
                }
            }

            monitor.worked(20);
            ProvisionStats provisionStats = appContext.getProvisionStats();
            for (IInstallableUnit iu : provisionIUs) {
                iuLastUsed = iu;
                provisionStats.passProvision(iu.getId(), iu.getVersion().toString());
            }

            // An available self-patch unit is not part of the plan, so it is added to the stats
            // and marked as passed separately.
            if (appContext.getAvilableSelfPatchIU() != null) {
                String id = appContext.getAvilableSelfPatchIU().getId();
                String version = appContext.getAvilableSelfPatchIU().getVersion().toString();
                provisionStats.addFix(id,version,false);
                provisionStats.passProvision(id,version);
            }

            // The index is rebuilt so that the tree returned by processFixTree can be searched.
            provisionedFixTree.refreshIndex();

            monitor.worked(29);

            return status;
        }
        catch (IllegalStateException ex)
        {
            String strMess = ex.getMessage();
            if ( CoreUtil.isConcurentSUMInstrancesDetected(strMess) )
            {
                return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, Messages.Multiple_Instances_of_Update_Manager, ex);
            }
            return CoreUtil.processExc(ex, appContext);
        }
        catch (Exception ex)
        {
            if(Settings.isRunFromSPM())
                Settings.startSPMandCCE();
            // The exception message is appended with no separator after the fixed prefix.
            StringBuilder message = new StringBuilder(37);

            message.append("Error occurred in processFixTreeStep3");
            if(ex.getMessage() != null)
                message.append(ex.getMessage());

            appContext.setErrorFlag(true);
            if(iuLastUsed == null)
                logger.error(message.toString(), ex);
            else
                logger.error("Exception processing iu:" + iuLastUsed.getId() + " " + iuLastUsed.getVersion() + " . "+ message, ex);

            return new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0, message.toString(), ex);
        }
    }

    /**
     * This session reports no target products; each call returns a new, empty, mutable set.
     */
    @Override
    protected Set<IFixProduct> getFixesTargetProducts() {
        return new HashSet<>();
    }

    /**
     * No manifest panels are used for image creation; each call returns a new empty set.
     */
    @Override
    protected Set<String> getPanelsListFromManifest() {
        return new HashSet<>();
    }

    /**
     * No affected products are reported; each call returns a new empty set.
     */
    @Override
    protected Set<IFixProduct> getFixesAffectedProducts() {
        return new HashSet<>();
    }


    /**
     * Returns a copy, so callers cannot change the platforms used by this session.
     */
    public Set<String> getMirrorPlatforms() {
        return new HashSet<>(mirrorPlatforms);
    }

    public void setProvisionOptions(ProvisionOptions provisionOptions) {
        this.provisionOptions = provisionOptions;
    }

    /**
     * For an image destination, the launcher platforms are used, and more than one platform is
     * rejected because an image targets a single platform. Otherwise the explicit platforms are
     * used if non-empty, else the launcher platforms. If nothing is left, the current package
     * platform from DistManUtils is the fallback. For example, empty platforms and launcher
     * platforms {P1} give {P1}.
     */
    private void setMirrorPlatforms() {
        Set<String> mirrorPlatforms = null;
        if(appContext.getDestinationRepo() != null &&
                appContext.getDestinationRepo().getRepoType() == FixRepo.RepoType.IMAGE) {
            mirrorPlatforms = provisionOptions.getLauncherPlatforms();
            if(mirrorPlatforms != null && mirrorPlatforms.size() > 1) {
                throw new IllegalStateException("Image must be for only one platform! " +
                        "Passed mirror platforms are: " + mirrorPlatforms.stream().collect(Collectors.joining()));
            }
        } else {
            mirrorPlatforms = provisionOptions.getPlatforms() != null && !provisionOptions.getPlatforms().isEmpty() ? provisionOptions.getPlatforms() : provisionOptions.getLauncherPlatforms();
        }
        if(mirrorPlatforms == null || mirrorPlatforms.isEmpty()) {
            mirrorPlatforms = new HashSet<>(Arrays.asList(DistManUtils.pkgString()));
        }

        this.mirrorPlatforms = mirrorPlatforms;
    }


    /**
     * Clears the resolved tree, the provisioned tree and the plan, since they belong to the
     * previous tree, then builds a new tree under a selectable, unselected "All fixes" root.
     * fixTree is replaced and re-indexed only when the build returns OK. A failure keeps the old
     * fixTree and reports the exception message, or a generic text when there is none.
     */
    @Override
    public ProvResponse.Tree getFixTree(IProgressMonitor monitor)
    {
        logger.debug("->getFixTree");

        ProvResponse.Tree response = new ProvResponse.Tree();

        try {
            resolvedFixTree = null;
            provisionedFixTree = null;
            plan = null;

            monitor.subTask("Constructing fix tree");
            logger.info("Constructing fix tree");

            IStatus status = null;
            FixTree temp = null;
            IFixNode root = new FixGroupNode("All fixes");
            root.setSelectable(true);
            root.setSelectMode(SelectMode.NOT_SELECTED);
            temp = new FixTree(root);

            logger.console(Messages.Retrieving_Available_Fixes);

            status = constructTreeForImage(temp);


            if (status != null && status.isOK()) {
                fixTree = temp;
                fixTree.refreshIndex();
                fixTree.refreshRelation(appContext);
                fixTree.refreshGroupNodeSelectable();

                response.setFixTree(fixTree);
            }

            response.setStatus(status);
            logger.info("Completed constructing fix tree");
            return response;
        }
        catch (Exception e)
        {
            logger.err(getClass(), e.getMessage(), e);
            appContext.setErrorFlag(true);

            if(e.getMessage() == null)
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,"Error occurred in getFixTree" , e));
            else
                response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", 0,e.getMessage(), e));

            return response;
        }
        finally
        {
            logger.debug("<-getFixTree");
        }

    }


    /**
     * Creates a selectable node and sets its download size to the sum of the first descriptor's
     * size for each artifact in the source artifact repository. Artifacts without descriptors or
     * without a size property are skipped. For example, sizes 300 and 700 plus one missing size
     * give 1000. If the repository cannot be loaded, the error is logged and the size stays 0.
     */
    private FixEntryNode initFixEntryNode(IInstallableUnit unit, FixUnitState state)
    {
        FixEntryNode entryNode = new FixEntryNode(unit, state);
        entryNode.setSelectable(true);

        Collection<IArtifactKey> lstArtifacts = unit.getArtifacts();
        URI uriSrcRepo = srcMetaRepository.getLocation();
        int iDownBytes = 0;
        try
        {
            IArtifactRepository artRepo = artifactManager.loadRepository(uriSrcRepo, new NullProgressMonitor());
            for (IArtifactKey artKey : lstArtifacts)
            {
                IArtifactDescriptor[] arrDescs = artRepo.getArtifactDescriptors(artKey);
                if (arrDescs == null || arrDescs.length <= 0)
                    continue;
                IArtifactDescriptor desc = arrDescs[0];
                String strDownloadSize = desc.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
                if (strDownloadSize == null)
                {
                    logger.debug("Missing Download Size param for artifact: "
                            + artKey.getId() + " " + artKey.getVersion() + " "
                            + artKey.getClassifier());
                    continue;
                }

                int iSize = Integer.parseInt(strDownloadSize);
                iDownBytes += iSize;
            }
        } catch (ProvisionException e)
        {
            logger.error(e.getMessage(), e);
        }

        entryNode.setDownBytes(iDownBytes);

        // Target installed products are filled only when an installation exists, which
        // initializeProfile creates when installDir is set.
        if (installation != null)
        {
            Collection<IInstalledProduct> lstTargetInstalledProducts = installation.getTargetInstalledProducts(unit);
            entryNode.setTargetInstalledProducts(lstTargetInstalledProducts);
        }

        String strAffected = unit.getProperty("com.zallador.wm.fix.affectedProducts");

        if (strAffected != null){
            entryNode.setAffectedProducts(strAffected);
        }

        return entryNode;
    }

    /**
     * Unites the units already in the image, the available custom diagnosers and the available
     * units for the installed set into one deduplicated set. Any failure is logged and rethrown as
     * an IllegalStateException that keeps the cause.
     */
    private Set<IInstallableUnit> iuType(Collection<IInstallableUnit> existing) {

        Set<IInstallableUnit> all = new HashSet<>();
        try {
            all = Stream
                    .of(existing.stream(), getAvailableCustomDiagnosers().stream() , getAvailableIUs(installedIUs).stream())
                    .flatMap(s -> s).collect(Collectors.toSet());

        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }
        return all;

    }

    /**
     * Puts each candidate unit into the tree under its display group, or "UnAssociated" if it has
     * none. Without an install directory, units with fix suites are placed once per suite under a
     * "suite - release date" level. Internal sessions and units without suites go under
     * version-based levels instead. With an install directory, the plain group is used. The method
     * either returns OK or throws.
     */
    private IStatus constructTreeForImage(FixTree tree) throws Exception
    {
        logger.debug("->constructTreeForImage");

        IStatus status = null;
        try
        {
            Collection<IInstallableUnit> existingIUs = getExistingIUsFromImage();
            installedIUs = getInstalledIUs();
            HashMap<String,IInstallableUnit> installedIUsMap = new HashMap<>();
            // The key is id and version concatenated with no separator: id "F" with version 1.0.0
            // gives "F1.0.0". setEntyNode looks up the same key to mark already installed fixes.
            for(IInstallableUnit iu : installedIUs)
                installedIUsMap.put(iu.getId() + iu.getVersion(), iu);

            EmpowerSession empowerSession = appContext.getEmpowerSession();

            for (IInstallableUnit unit : iuType(existingIUs))
            {
                String iuGroup = unit.getProperty("com.zallador.wm.fix.displayGroupName");
                if (iuGroup == null)
                    iuGroup = "UnAssociated";

                if (installDir == null)
                {
                    // Internal sessions, and units without any suite, are placed under
                    // version-derived groups instead of suite groups.
                    if (empowerSession.isInternal() || empowerSession.getFixSuites(unit).isEmpty()) {
                        iuGroup = drawFullImageModeFixDisplayGroup(unit, iuGroup);
                        addUnitInTheFixTree(tree, existingIUs, installedIUsMap, unit, iuGroup);
                    } else {
                        // Dots in the suite name are escaped with a backslash, the escape
                        // character passed to getTokens in addUnitInTheFixTree, so the suite and
                        // its date form one tree level. For example, suite "S.1" with date "D" and
                        // group "G" gives "S\.1 - D.G".
                        for (String suite : empowerSession.getFixSuites(unit)) {
                            StringBuilder unitGroup = new StringBuilder();
                            String releaseDate = empowerSession.getSuiteReleaseDate(suite);
                            unitGroup.append(suite.replace(".", "\\."));
                            if (releaseDate != null && !releaseDate.isEmpty()) {
                                unitGroup.append(" - ").append(releaseDate);
                            }
                            unitGroup.append('.').append(iuGroup);
                            addUnitInTheFixTree(tree, existingIUs, installedIUsMap, unit, unitGroup.toString());
                        }
                    }
                }
                else
                {
                    addUnitInTheFixTree(tree, existingIUs, installedIUsMap, unit, iuGroup);
                }
            }

            status = Status.OK_STATUS;
        }
        finally
        {
            logger.debug("<-constructTreeForImage");
        }

        return status;
    }

    /**
     * Splits the group path on unescaped dots, using '.' as separator and '\\' as escape, gets the
     * matching group node from the tree and adds the unit's node under it.
     */
    private void addUnitInTheFixTree(FixTree tree, Collection<IInstallableUnit> existingIUs, HashMap<String, IInstallableUnit> installedIUsMap, IInstallableUnit unit, String iuGroup) {
        String[] groupsArray = CoreUtil.getTokens(iuGroup, '.', '\\');
        FixGroupNode parent = (FixGroupNode) tree.getGroupNode(groupsArray);
        parent.addChild(setEntyNode(unit, tree, existingIUs, installedIUsMap));
    }

    /**
     * Builds a three-level path from the parsed version parts a, b and c: "a\.b", then "a\.b\.c",
     * then the display group. Each level's inner dots are escaped so they stay within that level.
     */
    private String drawFullImageModeFixDisplayGroup(IInstallableUnit unit, String iuGroup) {

        Version version =  unit.getVersion();
        String [] versionParts = CoreUtil.parseVersion(version);
        String groupVersion = versionParts[0] + "\\." + versionParts[1];
        String baseVersion = versionParts[0] + "\\." + versionParts[1] + "\\." + versionParts[2];
        StringBuilder sb = new StringBuilder();
        sb.append(groupVersion).append('.').append(baseVersion).append('.')
                .append(iuGroup);
        return sb.toString();
    }

    /**
     * A unit already in the image gets a non-selectable IMAGED node. Otherwise a node already in
     * the tree for that unit is reused, so a unit listed under several suites can share one node.
     * A fresh AVAILABLE node is made when no such node exists, or when an image is being created
     * and the found node is installed. Every node starts NOT_SELECTED; installed units get an
     * "(Already Installed)" suffix.
     */
    private FixEntryNode setEntyNode(IInstallableUnit unit, FixTree tree, Collection<IInstallableUnit> existingIUs, HashMap<String, IInstallableUnit> installedIUsMap) {

        FixEntryNode node;

        if (existingIUs.contains(unit)) {
            node = initFixEntryNode(unit, FixUnitState.IMAGED);
            node.setSelectable(false);
        } else {
            node = (FixEntryNode) tree.findNodeByIU(unit);
            if (node == null || (appAction == AppAction.CREATE_IMAGE && node.isInstalled())) {
                node = initFixEntryNode(unit, FixUnitState.AVAILABLE);
            }
        }

        node.setSelectMode(SelectMode.NOT_SELECTED);
        if (installedIUsMap.containsKey(unit.getId() + unit.getVersion())) {
            node.setDisplayName(CoreUtil.getFixDisplayName(unit) + " (Already Installed)");
        }
        return node;
    }

    /**
     * Collects the source repository's fixes that the match checker accepts for the current
     * action. The collection keeps only the newest fixes unless show-all is set. The checker is
     * the update session when there is no install directory, the inventory file when one is used,
     * and otherwise the installation. Units that need several products at once get a second pass,
     * and a real installation also runs the tree processors' filters.
     */
    private Collection<IInstallableUnit> getAvailableIUs(Collection<IInstallableUnit> installedIUs) throws Exception
    {
        logger.debug("->getAvailableIUs");

        FixCollection ius = !appContext.isShowAll() ? new FixCollection(FixCollection.Mode.LATEST, installedIUs, appContext) :
                new FixCollection(FixCollection.Mode.ALL, installedIUs, appContext);

        try
        {

            IFixMatchChecker matchChecker = null;

            AppAction action = appAction;

            if (installDir == null)
                matchChecker = appContext.getEmpowerSession();
            else
            {
                if (appContext.isInventoryFile())
                    matchChecker = new InstallationImpl(appContext.getInventoryFile(), appContext);
                else
                    matchChecker = installation;
            }

            // Extended maintenance data is fetched only for non-mirror repositories. A failure is
            // logged as a warning or an error but does not stop the collection.
            if(fixRepo.getRepoType() != FixRepo.RepoType.MIRROR) {
                logger.info("Retrieving extended maintenance information.");
                IStatus status = appContext.getEmpowerSession().retrieveExtendedMaintenance();
                if (!status.isOK()) {
                    if (status.getException() == null) {
                        logger.warn(status.getMessage());
                    } else {
                        logger.error(status.getMessage(), status.getException());
                    }
                }
            }

            IQueryResult<IInstallableUnit> queryResult = srcMetaRepository.query(EquinoxUtils.createFixQuery(), null);
            for (IInstallableUnit iu : queryResult.toSet())
            {
                if (matchChecker.match(iu,action))
                    ius.add(iu);
            }

            processFixForMoreThenOneRequiredProductAtOnce(queryResult,	ius, matchChecker);

            if (installDir != null && !appContext.isInventoryFile())
                ius.filterFixes(treeProcessors, sharedContext);

            // The fix content download runs on a new thread that is started but not joined, so
            // this method returns without waiting for it.
            if(isDownloadFixContent(action)) {
                Runnable runnable = () -> localStore.downloadFixContent();
                new Thread(runnable).start();
            }
        }
        finally
        {
            logger.debug("<-getAvailableIUs");
        }

        return ius.getCollection();
    }

    /**
     * True only for online installation or image creation from a repository that is not a mirror.
     */
    private boolean isDownloadFixContent(AppAction action) {
        boolean isOnlineInstallation = action == AppAction.INSTALL_ONLINE || action == AppAction.CREATE_IMAGE;
        return isOnlineInstallation && fixRepo.getRepoType() != FixRepo.RepoType.MIRROR;
    }

    /**
     * Handles fixes whose target product name joins several products with '&'. Each part splits at
     * its last underscore into product and version. For example, "wMProduct.A_1&B_2" yields A with
     * version 1 and B with version 2. The unit is added only if every named product is matched, an
     * installation exists and the installation's platform check accepts the unit.
     */
    private void processFixForMoreThenOneRequiredProductAtOnce(IQueryResult<IInstallableUnit> queryResult,
                                                               FixCollection lstIus, IFixMatchChecker matchCheckers)
    {

        outer:for (IInstallableUnit iu : queryResult.toSet())
        {
            String productName = iu.getProperty("com.zallador.wm.fix.targetProductName");
            // Every unit must carry the target product property, since lastIndexOf is called on it
            // without a null check. Names without '&', or with '&' only at index 0, are skipped.
            int iLastIndexOf = productName.lastIndexOf('&');

            if (iLastIndexOf <= 0)
                continue;

            // the iu can only be installed if all required products are installed
            productName = productName.trim();
            // The prefix is removed by length alone; the text is not checked to start with it.
            productName = productName.substring("wMProduct.".length());
            String[] arrProductVers = productName.split("\\&");

            Collection<IInstalledProduct> products = new ArrayList<IInstalledProduct>();

            for (String strProductVer : arrProductVers)
            {
                int iIndexOf = strProductVer.lastIndexOf('_');
                String strProduct = strProductVer;
                String strVer = "";
                if (iIndexOf > 0)
                {
                    strProduct = strProductVer.substring(0, iIndexOf);
                    strVer = strProductVer.substring(iIndexOf + 1);
                }

                if (strProduct.equals(""))
                    continue;

                boolean bMatch = matchCheckers.findProductPerIu(products, strProduct, strVer);
                if (!bMatch)
                    continue outer;
            }
            if (installation != null && installation.isPlatformMatch(iu))
                lstIus.add(iu);
        }
    }

    /**
     * With an inventory file, these are the source repository fixes that the inventory reports as
     * installed. Otherwise they come from the profile: the "self" profile when an install
     * directory is set, returning an empty list if that profile is missing, else this session's
     * image profile.
     */
    @Override
    protected Collection<IInstallableUnit> getInstalledIUs()
    {
        logger.debug("->getInstalledIUs");

        if (appContext.isInventoryFile())
            return srcMetaRepository.query(EquinoxUtils.createFixQuery(), null).toSet()
                    .stream().filter(iu -> appContext.getInventoryFile().isIUsInstalled(iu))
                    .collect(Collectors.toList());

        IProfile profile = this.profile;
        if (installDir != null)
        {
            profile = registry.getProfile("self");
            if (profile == null)
                return new ArrayList<IInstallableUnit>();
        }

        Set<IInstallableUnit> installedFixes = EquinoxUtils.getInstalledFixesAndDiagnosers(profile);

        for (IInstallableUnit unit : installedFixes)
        {
            logger.info("Installed fix: " + unit.getId() + "_" + unit.getVersion());
        }

        return installedFixes;
    }

    /**
     * Reads the fixes and diagnosers already in the image at the image file path, keeping only the
     * latest versions unless show-all is set. A missing image location returns from inside the
     * try, so setAllIUsInImage is skipped on that path. A ProvisionException whose message
     * contains "No repository found at" is not logged; any other one is. Both continue with the
     * units collected so far.
     */
    private Collection<IInstallableUnit> getExistingIUsFromImage() throws Exception
    {
        logger.debug("->getExistingIUsFromImage");

        Collection<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();

        try
        {
            FixRepo imageRepo = RepositoryFactory.createFixRepo(FixRepo.RepoType.IMAGE,	appContext.getImageFile().getAbsolutePath());

            metadataManager.addRepository(imageRepo.getURI());
            IMetadataRepository imageRepository = metadataManager.refreshRepository(imageRepo.getURI(), null);

            File imageLocation = ((FixRepoImage)imageRepo).getLocation();

            if (!imageLocation.exists())
                return ius;

            logger.info("Using fix image: " + imageLocation);
            Set<IInstallableUnit> installedFixes =EquinoxUtils.createQuery(EquinoxUtils.createFixesAndDiagnosersQuery(), imageRepository);

            if (!appContext.isShowAll())
            {
                installedFixes = CoreUtil.filterLatestUnits(installedFixes);
            }

            for (IInstallableUnit unit : installedFixes)
            {
                logger.info("Fix found in image: " + unit.getId() + "_" + unit.getVersion());
                ius.add(unit);
            }

        }
        catch (ProvisionException e)
        {
            String strMessage = e.getMessage();
            if (strMessage.indexOf("No repository found at") < 0)
                logger.err(getClass(), strMessage, e);
        }
        finally
        {
            logger.debug("<-getExistingIUsFromImage");
        }

        appContext.setAllIUsInImage(ius);

        return ius;
    }

    /**
     * Looks up the readme in the local store by display name, id, version and the fix's own key
     * property.
     */
    @Override
    public ProvResponse.Readme getReadme(IFixEntryNode node)
    {
        logger.debug("->getReadme");
        ProvResponse.Readme readme = null;
        try
        {
            IInstallableUnit iu = node.getIU();
            String fixName = iu.getId();
            String fixVersion = iu.getVersion().toString();
            String strFixDisplayName = CoreUtil.getFixDisplayName(iu);

            String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
            readme = localStore.getReadme(strFixDisplayName, fixName, fixVersion, empowerFixId);

        }
        finally
        {
            logger.debug("<-getReadme");
        }

        return readme;

    }

    /**
     * Uses the registry's profile with id "image", adding it if none exists, and gives it to both
     * the engine context and the app context. When an install directory is set, it also creates
     * the installation that other methods check for null.
     */
    @Override
    protected void initializeProfile() throws ProvisionException
    {
        logger.debug("->intitializeProfile");
        try
        {
            IProfile[] profiles = registry.getProfiles();

            for (IProfile p : profiles)
            {
                if (p.getProfileId().equals("image"))
                {
                    profile = p;
                    break;
                }
            }

            if (profile == null)
                profile = registry.addProfile("image");

            sagContext.setProfile(profile);
            appContext.setProfile(profile);

            if (installDir != null)
            {
                installation = new InstallationImpl(installDir, profile, appContext);
                sagContext.setInstallation(installation);
            }
        }
        finally
        {
            logger.debug("<-intitializeProfile");
        }
    }

    /**
     * Image creation needs no shutdown of running products, so the dialog is always answered OK.
     */
    @Override
    public IFixDialog.Response openDialogForShutdown() {
        return IFixDialog.Response.OK;
    }

    @Override
    public ProvResponse.FixContent getFixContent(String fixName, String fixVersion)
    {
        return localStore.getFixContent(fixName, fixVersion);
    }

    /**
     * The new session is initialized with this session as its source and is kept in
     * clonedSessions.
     */
    @Override
    public IFixProvisionSession cloneSession(AppContext appContextNew) throws Exception
    {
        ImageCreationSession newSession = new ImageCreationSession(appContextNew);
        newSession.initialize(new NullProgressMonitor(),this);
        clonedSessions.add(newSession);
        return newSession;
    }

    /**
     * Walks the current thread's stack and returns true if any frame's method name starts with
     * "justResolve". It depends on the call chain, not on a flag. resolveFixTree uses it to skip
     * the disk-space check.
     */
    public boolean isJustResolve() {

        StackTraceElement[] arrStackTrace = Thread.currentThread().getStackTrace();

        for (StackTraceElement trc : arrStackTrace){
            if (trc.getMethodName().startsWith("justResolve"))
                return true;
        }

        return false;
    }

    /**
     * Stores a copy; a null argument throws from the HashSet constructor.
     */
    public void setMirrorPlatforms(Set<String> mirrorPlatforms) {
        this.mirrorPlatforms = new HashSet<>(mirrorPlatforms);
    }
}
