/*
 * Static helpers for fix actions: factories that return core implementations behind framework
 * interfaces, a lookup of the shared context, and p2 repository queries. Each repository method
 * fetches the provisioning agent from the bundle context on every call, gets the metadata
 * repository manager from it, loads the repository at the given URI and runs installable unit
 * queries against it. Removal also uses the artifact repository manager, so that metadata and
 * artifact entries leave the backup repository together. A private constructor keeps the class
 * from being instantiated.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.FixActionResponseImpl;
import com.zallador.fixinstall.core.InstructionImpl;
import com.zallador.fixinstall.core.ProductInput;
import com.zallador.fixinstall.core.StartProfileInstruction;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.ui.CheckBox;
import com.zallador.fixinstall.core.ui.ComboBox;
import com.zallador.fixinstall.core.ui.PasswordBox;
import com.zallador.fixinstall.core.ui.TextBox;
import com.zallador.fixinstall.framework.ui.IUIControl;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class FixFrameworkUtil {

	static Map<String, IProductPanel> panelsMap = null;
	/**
	 * One logger shared by every static method and handed out by getLogger.
	 */
	private final static IFixLogger logger = LoggerFactory.getLogger(FixFrameworkUtil.class);

	public static IInstruction createInstruction(String uniqueId) {
		return new InstructionImpl(uniqueId);
	}

	public static IInstruction createInstruction(String uniqueId, String unitId) {
		return new InstructionImpl(uniqueId, unitId);
	}

	public static IFixActionResponse createFixActionResponse() {
		return new FixActionResponseImpl();
	}

	public static IFixActionResponse createFixActionResponse(IStatus status) {
		return new FixActionResponseImpl(status);
	}

	public static IFixActionResponse createFixActionResponse(IStatus status, Collection<IInstruction> unInstallInst) {
		return new FixActionResponseImpl(status, unInstallInst);
	}

	/**
	 * Maps each of the four handled control types to a new control; for any other type, including
	 * null, it returns null.
	 */
	public static IUIControl createUIControl(String displayLabel, IUIControl.Type type) {
		IUIControl control = null;
		if (type == IUIControl.Type.TEXTBOX)
			control = new TextBox();
		else if (type == IUIControl.Type.COMBOBOX)
			control = new ComboBox();
		else if (type == IUIControl.Type.PASSWORDBOX)
			control = new PasswordBox();
		else if (type == IUIControl.Type.CHECKBOX)
			control = new CheckBox();
		return control;
	}

	public static IProductInput createProductInput(String token) {
		return new ProductInput(token);
	}

	public static IProductInput createProductInput(String token, boolean isNew) {
		return new ProductInput(token, isNew);
	}

	/**
	 * The agent returns null when nothing is registered under that service name, so callers
	 * receive null in that case.
	 */
	public static ISharedContext getSharedContext() {
		BundleContext context = Activator.getContext();
		ServiceReference<?> serviceReference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(serviceReference);
		ISharedContext sharedContext = (ISharedContext) agent.getService("com.zallador.fixinstall.framework.ISharedContext");
		return sharedContext;
	}

	public static IFixLogger getLogger() {
		return logger;
	}

	/**
	 * Collects the distinct version strings of every unit with the given id in the repository at
	 * source. When none exist it throws a plain Exception instead of returning, so a returned set
	 * is never empty.
	 */
	public static Set<String> getUnitVersions(URI source, String unitID) throws Exception {

		logger.info("FixFrameworkUtil.getUnitVersions()source =" + source + ", unitId=" + unitID);
		Set<String> setVersions = new HashSet<>();
		BundleContext context = Activator.getContext();
		ServiceReference<?> serviceReference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(serviceReference);
		IMetadataRepositoryManager mgm = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		// Removing the repository from the manager first means the load below does not reuse a
		// copy the manager already holds, so it reads the current contents at source.
		mgm.removeRepository(source);
		NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
		IMetadataRepository repository = mgm.loadRepository(source, nullProgressMonitor);
		IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(unitID);
		// An id-only query matches every version; for example, units at 1.0.0 and 1.0.1 give two
		// entries and a set of two strings.
		IInstallableUnit[] units = repository.query(query, nullProgressMonitor).toArray(IInstallableUnit.class);
		logger.info("FixFrameworkUtil.getUnitVersions()units.length =" + units.length);
		if (units.length > 0) {
			for (IInstallableUnit installableUnit : units) {
				setVersions.add(installableUnit.getVersion().toString());
			}
		} else {
			logger.info("FixFrameworkUtil.getUnitVersions()There is no such feature installed.");
			throw new Exception("There is no such feature installed.");
		}
		return setVersions;
	}

	/**
	 *
	 * @param source
	 *            Repository URI
	 * @param featureId
	 *            Unit Id whose existence to be checked
	 * @return true if unit exists at the given repo else false
	 */
	public static boolean isUnitAvailable(URI source, String featureId) throws Exception {

		// featureId must have the form "id/version": with no slash, index 1 throws
		// ArrayIndexOutOfBoundsException, and Version.create rejects a malformed version. For
		// example, "a.b.feature/1.2.0" queries id a.b.feature at exactly 1.2.0.
		BundleContext context = Activator.getContext();
		ServiceReference<?> serviceReference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(serviceReference);
		IMetadataRepositoryManager mgm = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		IMetadataRepository repository = mgm.loadRepository(source, new NullProgressMonitor());
		// Refreshing replaces the loaded instance with one re-read from source, so units added
		// since the manager last loaded it are found.
		repository = mgm.refreshRepository(source, new NullProgressMonitor());
		IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(featureId.split("/")[0],
				Version.create(featureId.split("/")[1]));
		IInstallableUnit[] units = repository.query(query, new NullProgressMonitor())
				.toArray(IInstallableUnit.class);
		// A query on an exact id and version yields either that unit or nothing, so any count
		// other than one returns false.
		if (units.length == 1) {
			// unit is present in the repo
			return true;
		}
		// unit is not present in the repo
		return false;
	}

	/**
	 * Wraps the profile name and install directory in an instruction that starts that OSGi
	 * profile.
	 */
	public static IInstruction createOSGIProfileStartInstruction(String profile, File installDir) {
		return new StartProfileInstruction(profile, installDir);
	}

	/**
	 * @param source : repo url
	 * @param strUninstalledIUId_ver: unit Id and version of backup iu to remove
	 * @param strUninstalledIUVersion: version of backup iu to remove
	 * @return true if the iu is not in the backup repo or was removed from it
	 * @throws ProvisionException
	 */
	public static boolean removeUinstalledIUFromBackupRepo(URI source, String strUninstalledIUId_ver, String strUninstalledIUVersion)
			throws ProvisionException {

		// Only the part before the first slash is used as the id; the version always comes from
		// the third argument. For example, "x.y/1.0" with "2.0" targets x.y at 2.0.
		String[] arrIU = strUninstalledIUId_ver.split("/");
		String strUninstalledIUId = arrIU[0];

		BundleContext context = Activator.getContext();
		ServiceReference<?> serviceReference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(serviceReference);
		IMetadataRepositoryManager mgm = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);

		// load backup repo
		NullProgressMonitor nullProgressMonitor = new NullProgressMonitor();
		IMetadataRepository repository = mgm.loadRepository(source, nullProgressMonitor);
		// Refreshed so the query below sees the backup repository's current contents rather than a
		// cached view.
		repository = mgm.refreshRepository(source, nullProgressMonitor);

		// query backup metadata to get installed uninstalled iu object
		Version ver = Version.create(strUninstalledIUVersion);
		IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(strUninstalledIUId, ver);
		IInstallableUnit[] arrIUs = repository.query(query, nullProgressMonitor)
				.toArray(IInstallableUnit.class);

		// if iu does not exist at script temp location (backup repo), return true!
		if (arrIUs.length <= 0)
			return true;

		ArrayList<IInstallableUnit> lst = new ArrayList<IInstallableUnit>();

		// The exact id and version query yields at most one unit, which becomes the seed passed as
		// $0 to the traversal query.
		IInstallableUnit iuToRemove = arrIUs[0];
		lst.add(iuToRemove);

		// query backup metadata to get all level transitive requirements of iu
		String strQ = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )"
				+ ".traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu ~= rc)).flatten()})";
		// The expression first selects the repository units that match a seed in lst by id and
		// version. It then traverses from them: for each unit it collects every repository unit
		// that satisfies one of its requirements, with rqCache so each requirement is evaluated
		// only once. The result is the seed plus its whole transitive requirement closure.
		query = QueryUtil.createQuery(strQ, lst);
		IQueryResult<IInstallableUnit> qres = repository.query(query, nullProgressMonitor);
		// A set keeps each unit once, even when several requirement paths reach it.
		Set<IInstallableUnit> lstAllIus = qres.toSet();

		// this list will have all the iu's (all level transitive requirements)
		// which needs to be actually deleted from the backup repo
		ArrayList<IInstallableUnit> lstIusToRemove = new ArrayList<IInstallableUnit>();

		// load backup artifact repo
		IArtifactRepositoryManager artManager = (IArtifactRepositoryManager) agent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
		// The artifact repository at the same URI holds the files described by the metadata units,
		// so their descriptors are removed alongside.
		IArtifactRepository artRepo = artManager.loadRepository(source, nullProgressMonitor);

		for (IInstallableUnit iu : lstAllIus) {
			// Only units whose version equals the removed unit's version are deleted. For example,
			// removing 2.0 of a unit that requires a library at 1.5 keeps the library, while a
			// required unit also at 2.0 is removed.
			Version verReqIU = iu.getVersion();

			//delete iu from backupRepo if version matches
			if (verReqIU.equals(ver)) {
				lstIusToRemove.add(iu);

				Collection<IArtifactKey> artifacts = iu.getArtifacts();
				for (IArtifactKey artKey : artifacts) {
					// Each artifact descriptor of a matched unit is dropped so that no artifact
					// entry stays behind for a unit removed from the metadata.
					artRepo.removeDescriptor(artKey, new NullProgressMonitor());
				}
			}
		}

		// The seed itself matches ver, so the list is never empty; the result reports whether the
		// metadata repository changed.
		return repository.removeInstallableUnits(lstIusToRemove);
	}

	private FixFrameworkUtil() {
	}

}
