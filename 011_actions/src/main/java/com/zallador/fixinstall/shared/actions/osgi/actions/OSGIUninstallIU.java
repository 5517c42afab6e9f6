package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.Repository;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Version;

/**
 * Fix action that uninstalls IUs from one or more profiles. For each affected profile it records
 * an osgiInstallIU instruction that reverses the change.
 */
public class OSGIUninstallIU implements IFixAction {
	private static final String ACTION_NAME = "osgiUninstallIU";
	private static final String ARG_UNINSTALLIU = "uninstallIU";
	private static final String ARG_PROFILE = "profile";
	private static final String ARG_REPOSITORY = "repository";
	private static final String ARG_VALIDATE = "validate";

	private IFixActionContext context = null;
	private File repositoryDir = null;
	private String uninstallIUs = null;
	private Collection<String> profileNames = null;
	private IFixActionResponse response = null;
	private Map<String, String> actionArguments = null;
	/**
	 * Validation runs by default. Only the exact argument value "false" turns it off.
	 */
	private boolean validate = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#execute(com.zallador
	 * .fixinstall .framework.IFixActionContext, java.util.Map)
	 */
	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		if (!init(args, context)) {
			return response;
		}
		updateProfiles();
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * Iterates the profiles and invokes the p2 director to perform
	 * uninstallation of the specified IUs.
	 * 
	 * @throws OSGiActionException if the p2 director call or the validation
	 *                             fails; the profile is reverted before.
	 * @throws ProvisionException  if querying a profile fails
	 */
	private void updateProfiles() throws OSGiActionException, ProvisionException {
		OSGiUtils.printDebug(OSGIUninstallIU.class, "updateProfiles: ENTER", context);
		// The agent flag is computed once for the whole list. It is true only if one of the names
		// is exactly "*agent*", and it then applies to every profile in the loop.
		boolean isAgentProfile = profileNames.contains("*agent*");
		Long oldProfileTimestamp = null;
		for (String profileName : profileNames) {
			File profileDir = OSGiUtils.getProfileDir(profileName, isAgentProfile, context);
			String p2ProfileID = OSGiUtils.getP2ProfileId(context, profileName, isAgentProfile);
			Repository profileRepository = OSGiUtils.getRepository(context, repositoryDir, p2ProfileID);
			IProfile p2Profile = OSGiUtils.getP2Profile(p2ProfileID, profileDir);
			IQuery<IInstallableUnit> iusQuerry = OSGiUtils.createIUSelectQuery(uninstallIUs);
			IQueryResult<IInstallableUnit> iusQuerryResult = p2Profile.query(iusQuerry, null);
			// Profiles that have none of the requested units are skipped with a warning. They get
			// no reverse instruction.
			if(iusQuerryResult.isEmpty()) {
				context.getLogger().warn(String.format(
					"The \'%s\' are not installed on profile \'%s\' at \'%s\' for, skipping uninstall.",
					uninstallIUs, p2ProfileID, profileDir.getAbsolutePath()));
				continue;
			}
			// Only the units actually found in this profile, with their versions, are passed to
			// the director. Each profile can therefore uninstall a different subset.
			String iusRequestedForUninstall = OSGiUtils.getVersionedInstallableUnits(iusQuerryResult);
			// The timestamp is taken before the director runs, so revertP2Profile can restore this
			// profile's state from just before the change.
			oldProfileTimestamp = p2Profile.getTimestamp();

			try {
				OSGiUtils.invokeP2Director(context, profileDir, p2ProfileID, null, iusRequestedForUninstall,
						new File[] { profileRepository.getMetadataRepository() },
						new File[] { profileRepository.getArtifactRepository() }, !isAgentProfile);
			} catch (OSGiActionException e) {
				// Uninstall has failed somewhere in the OSGI profile directories
				// hence we need to revert all the changes until this moment.
				OSGiUtils.revertP2Profile(context, profileDir, p2ProfileID, oldProfileTimestamp, repositoryDir);
				// The revert covers only the current profile. Profiles already processed earlier
				// in the loop stay uninstalled, and their reverse instructions stay in the
				// response.
				throw e;
			}

			if (validate) {
				boolean isValid = validateUninstallOperation(iusRequestedForUninstall, profileDir, p2ProfileID,
						profileRepository, isAgentProfile, iusQuerry);
				if (!isValid) {
					// Revert all the changes until this moment
					OSGiUtils.revertP2Profile(context, profileDir, p2ProfileID, oldProfileTimestamp, repositoryDir);
					throw new OSGiActionException(
							String.format("The uninstallation of \'%s\' on \'%s\' failed.",
									iusRequestedForUninstall, profileDir));
				}
			}
			
			// The reverse instruction uses the versioned unit list and this profile's name, so
			// undoing reinstalls exactly what was removed here.
			addInstallAction(iusRequestedForUninstall, isAgentProfile, p2ProfileID, profileName);

		}
		OSGiUtils.printDebug(OSGIUninstallIU.class, "updateProfiles: EXIT", context);
	}

	/**
	 * Double checks that the installable units were really uninstalled by querying
	 * the profile for them.
	 * 
	 * @return true if query result is empty, false otherwise along with the log
	 *         report for failed IUs
	 * 
	 * @throws OSGiActionException     if the p2 profile cannot be obtained
	 * @throws ProvisionException      if querying the profile fails
	 */
	private boolean validateUninstallOperation(String allIUsRequestedForUninstall, File profileDir, String p2ProfileID,
			Repository repository, boolean isAgentProfile, IQuery<IInstallableUnit> query) throws OSGiActionException, ProvisionException {

		// The profile is loaded again so that the query sees the state after the director ran.
		IProfile p2Profile = OSGiUtils.getP2Profile(p2ProfileID, profileDir);
		IQueryResult<IInstallableUnit> queryResult = p2Profile.query(query,	null);

		if (queryResult.isEmpty()) {
			return true;
		}

		logFailureDetails( queryResult, p2Profile, profileDir );

		return false;
	}

	/**
	 * Logs the failed Installable Units along with those that are dependent on them if any
	 *  
	 * @param queryResult
	 * @param p2Profile
	 * @param profileDir
	 */
	private void logFailureDetails(IQueryResult<IInstallableUnit> queryResult, IProfile p2Profile, File profileDir) {
		
		StringBuilder errorMessageLog = new StringBuilder("\n\n"
				+ "###########################################################################################################\n");
		errorMessageLog.append("The Installable Units at ").append(profileDir).append(" were unable to be uninstalled due to dependency reason.\nFailed Installable Units are:");
		
		for (IInstallableUnit iu : queryResult) {
			errorMessageLog.append("\n\t# ").append(iu.getId());
			// Finds the non-fragment units in the profile that have a requirement satisfied by the
			// unit that remained, to explain why it could not be removed. The unit id is inserted
			// into the query text without escaping.
			IQuery<IInstallableUnit> dependentIUsQuery = QueryUtil.createQuery("select(parent | parent.properties['org.eclipse.equinox.p2.type.fragment'] != true && parent.requirements.exists(rc | everything.exists(iu | iu.id == '"
							+ iu.getId() + "' && iu ~= rc)))");
			
			IQueryResult<IInstallableUnit> dependentIUsQueryResult = p2Profile.query(dependentIUsQuery, null);
			if(!dependentIUsQueryResult.isEmpty()) {
				errorMessageLog.append(", units depending on it are:\n");
				
				for(IInstallableUnit dependentIU : dependentIUsQueryResult) {
					errorMessageLog.append("\t\t-").append(dependentIU.getId()).append("\n");
				}
			}
		}
		errorMessageLog.append("###########################################################################################################\n");
		
		// The report is logged at info level. The caller then reverts the profile and throws.
		context.getLogger().info(errorMessageLog.toString());
	}
	
	/**
	 * Adds an install instruction for the uninstalled installable units as
	 * uninstall instruction of the response.
	 * 
	 * @param uninstallIU         the list of installable units that were uninstalled
	 * @param isAgentProfile      true if the profile is agent, false otherwise
	 * @param p2Profile           the id of the p2 profile
	 * @param profileName         the name of the profile
	 */
	private void addInstallAction(String uninstallIU, boolean isAgentProfile, String p2Profile, String profileName) {

		IInstruction uninstallInstruction = FixFrameworkUtil.createInstruction(OSGIInstallIU.ACTION_NAME);
		uninstallInstruction.addArg(OSGIInstallIU.ARG_INSTALLIU, uninstallIU);
		// The repository argument is copied unchanged from this action's arguments, so the reverse
		// install resolves the same relative path.
		uninstallInstruction.addArg(ARG_REPOSITORY, actionArguments.get(ARG_REPOSITORY));
		uninstallInstruction.addArg(OSGIInstallIU.ARG_PROFILE_NAME, profileName);
		response.addUnInstallInstruction(uninstallInstruction);
	}

	/**
	 * Initializes the instance variables for further profiles update operation on
	 * them.
	 * 
	 * @param args    the map containing arguments of the action
	 * @param context the action context
	 * 
	 * @return true if valid uninstall parameters are provided and corresponding
	 *         instance variables to action argument values are instantiated.
	 * 
	 * @throws OSGiActionException in case argument values contain invalid values or
	 *                             are empty
	 */
	private boolean init(Map<String, String> args, IFixActionContext context) throws OSGiActionException {
		this.context = context;
		actionArguments = args;
		response = FixFrameworkUtil.createFixActionResponse();

		Version osgiVersion = OSGiUtils.getOSGiProductVersion(context);
		if (osgiVersion == null) {
			context.getLogger()
					.warn(String.format("Skipping '%s' action execution. \nIt requires '%s' product"
							+ " which is not available in installation: '%s'.", getName(), "OSGI",
							context.getTargetInstallDir().getAbsolutePath()));
			response.setStatus(Status.OK_STATUS);
			return false;

		}
		if ( ! OSGiProduct.hasInstalledProfiles( context ) )
	    {
	      context.getLogger().warn( "The action will not be executed, because no OSGI profile is installed." );
	      response.setStatus( Status.OK_STATUS );
	      return false;
	    }

		uninstallIUs = actionArguments.get(ARG_UNINSTALLIU);
		if (uninstallIUs == null || uninstallIUs.trim().length() == 0) {
			throw new OSGiActionException(
					String.format("The %s action requires a non-empty \'%s\' argument"
							+ " that represents a \'|\'-separated list of installable units.", getName(),
							ARG_UNINSTALLIU));
		}
		// '|' is turned into ',' so the list can be used by createIUSelectQuery and the warning
		// messages. For example, "a|b" becomes "a,b".
		uninstallIUs = uninstallIUs.replace('|', ',');

		String profiles = actionArguments.get(ARG_PROFILE);
		if (profiles == null || profiles.trim().length() == 0) {
			throw new OSGiActionException(String.format(
					"Missing required \'%s\' argument specifying the profile name(s), cannot proceed.", ARG_PROFILE));
		}
		profileNames = OSGiUtils.getProfileNames(profiles, this.context);

		String repository = actionArguments.get(ARG_REPOSITORY);
		if (repository == null || repository.trim().length() == 0) {
			throw new OSGiActionException(
					String.format("The %s action requires a non-empty \'%s\' argument that specifies the path to the product p2 repository.", getName(), ARG_REPOSITORY));
		}
		File installDir = context.getTargetInstallation().getBaseDirectory().getAbsoluteFile();
		repositoryDir = new File(installDir, OSGiUtils.fixFileSeparators(actionArguments.get(ARG_REPOSITORY)));
		// Unlike OSGIInstallIU, this action checks that the repository exists before any profile
		// is touched.
		if (!repositoryDir.exists()) {
			throw new OSGiActionException(
					String.format("The path \'%s\' of the p2 repository specified with \'%s\' does not exist. Can not proceed.",
							actionArguments.get(ARG_REPOSITORY), ARG_REPOSITORY));
		}
		
		String validateArg = actionArguments.get(ARG_VALIDATE);
		if (validateArg != null && validateArg.equals("false")) {
			context.getLogger().info("Validation of uninstall operation will be skipped. This is highly discoraged.");
			validate = false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#isSingleton()
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#getName()
	 */
	@Override
	public String getName() {
		return ACTION_NAME;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.fixinstall.framework.IFixAction#getActionMessage(com.
	 * zallador.fixinstall.framework.IFixActionContext, java.util.Map)
	 */
	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
