/*
 * Runs one provisioning phase over a batch of installable units: for each unit, a subclass
 * supplies the ordered actions, and each action is filtered by its target product, platform, fix
 * and excluded-product arguments before it runs. Actions flagged as deferred are collected per
 * unit and run only after every unit's immediate actions have finished. Each run gets a fix action
 * context with numbered backup and temp stores. Its response is recorded on the shared
 * SAGProvContext, which also collects uninstall and post-provisioning instructions, OSGi profile
 * data and failed units. Units marked exit-on-failure skip their remaining actions. mirrorInternal
 * separately copies the artifacts and metadata of chosen units from one p2 repository into
 * another.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixProgressMonitor;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.core.FixActionContextImpl;
import com.zallador.fixinstall.core.FixActionResponseImpl;
import com.zallador.fixinstall.core.FixActionStatus;
import com.zallador.fixinstall.core.InstallationImpl;
import com.zallador.fixinstall.core.InstructionImpl;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.core.utils.TargetProductMatcher;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Subclasses supply the per-unit ordered actions through getActions and may add phase parameters
 * through initialize; filtering, context creation, execution and response handling are shared
 * here.
 */
public abstract class SAGProvPhase {
	private static final IFixLogger logger = LoggerFactory.getLogger(SAGProvPhase.class);
	
	/**
	 * The prefix for wMProduct
	 */
	public static final String WM_PRODUCT_PREFIX = "wMProduct.";

	/**
	 * Holds the phase id and agent from the constructor, then the context and the subclass's
	 * initialize results once execute runs; each unit's parameter map starts as a copy of it.
	 */
	protected Map<String, Object> phaseParams = null; //base params to be passed to action initialization
	String phaseId;
	/**
	 * Keyed by action name; matchesTargetProduct appends each product name it checks, and
	 * createFixActionContext hands that list to the action context and then clears it.
	 */
	Map<String, List<String>> targetProductsPerAction = new HashMap<String, List<String>>();
	
	// Common Keys for passing data between phases and actions 
	public static final String PHASE_ID = "phaseId";
	/**
	 * The keys under which execute and the constructor store the context, the agent and the
	 * current unit in the parameter maps passed to initialize and getActions.
	 */
	public static final String CONTEXT = "SAGProvContext";
	public static final String AGENT = "agent";
	public static final String IU = "iu";
	
	public static final CoreUtil CORE_UTIL = new CoreUtil();
	
	/**
	 * Seeds the shared parameter map, so that initialize and getActions can read the phase id and
	 * agent under PHASE_ID and AGENT.
	 */
	protected SAGProvPhase(String phaseId,  IProvisioningAgent agent){
		this.phaseParams = new HashMap<String, Object>();
		this.phaseParams.put(PHASE_ID, phaseId);
		this.phaseParams.put(AGENT, agent);
		this.phaseId = phaseId;
	}
	
	/**
	 * Get the phase id
	 * @return phase id
	 */
	public String getPhaseId(){
		return this.phaseId;
	}
	
	/**
	 * Execute the actions of the created phase. All the available actions are retrieved and each determined 
	 * if it should be executed. If so, then requested done
	 * @param ius
	 * @param context
	 * @param monitor
	 * @throws Exception
	 */
	public void execute(Collection<IInstallableUnit> ius, SAGProvContext context, IProgressMonitor monitor) throws Exception {
		logger.debug("->execute");
		// phaseParams is a field, so a later call to execute replaces the context stored here and
		// merges new initialize results over the old ones.
		phaseParams.put(SAGProvPhase.CONTEXT, context);
		// add more params for initialization
		phaseParams.putAll(initialize(Collections.unmodifiableMap(phaseParams)));
		// Deferred actions are grouped by unit and run after the main loop; substitution has
		// already been applied to them before they are stored.
		Map<IInstallableUnit, Collection<FixActionWrapper>> deferredActionsMap = new HashMap<IInstallableUnit, Collection<FixActionWrapper>>();
		Collection<FixActionWrapper> actions;
		// Local to this call; it holds the units taken from the context's exit-on-failure set,
		// which is re-read before each unit and before each action.
		Set<IInstallableUnit> failedIUs = new HashSet<IInstallableUnit>();
		//iterate over the ius
		for (IInstallableUnit iu : ius){
	       // Re-merged on every unit, because an action failing with exitOnFailure on an earlier
	       // unit adds to the context's set during this loop.
	       if (context.getExitOnFailureIus() != null) {
	          failedIUs.addAll(context.getExitOnFailureIus());   	   
	       }
	       if(failedIUs !=null && failedIUs.contains(iu)){
	          continue; // skip further execution
	       }
			// Each unit gets its own copy of the phase parameters plus the unit under IU, passed
			// read-only so getActions cannot change the shared map.
			Map<String, Object> paramsIU = new HashMap<String, Object>();
			paramsIU.putAll(phaseParams);
			paramsIU.put(IU, iu);
			actions = null;
			try {
			   actions = getActions(iu, Collections.unmodifiableMap(paramsIU));
			} catch (Exception e) {
			   // A failure to build the action list aborts the whole phase: the exception
			   // propagates, so neither later units nor deferred actions run.
			   logger.err(getClass(), e.getMessage(), e);
			   
			   // on online install, clean the cache of the unit when the failure concerns the cache
			   AppContext appContext = context.getAppContext();
			   // Only during an online install, and only when the message contains "cache" after
			   // its first character, the unit's cache is cleaned before rethrowing.
			   if (appContext.getAction() == AppAction.INSTALL_ONLINE && e.getMessage() != null && e.getMessage().indexOf("cache") > 0) {
				   CoreUtil.cleanCacheForIU(appContext, iu);
			   }
			   
			   throw e;
			}
			// Backup numbering continues past the highest existing backup store for an OSGi
			// reinstall and starts at 0 otherwise; temp numbering restarts at 0 for every unit.
			int actionBackupStoreNumber = getBackupStoreNumber(iu, context, (String)phaseParams.get(PHASE_ID)); 
			int actionTempStoreNumber = 0;
			//for each action
			for (FixActionWrapper action : actions) {
				if (context.getExitOnFailureIus() != null) {
				   failedIUs.addAll(context.getExitOnFailureIus());
				}
				String actionName = action.getAction().getName();
				logger.debug(String.format("Try to execute action '%s' for unit '%s_%s'", actionName, iu.getId(),
						iu.getVersion()));
				// Once a unit is marked failed, each of its remaining actions without the flag is
				// skipped. An action whose isStartItNoMatterWhat argument is "true" still runs.
				if (failedIUs != null && failedIUs.contains(iu) && !Boolean.parseBoolean(action.getArgs().get("isStartItNoMatterWhat"))) {
					logger.debug("Skip execution of " + actionName + " for " + iu.getId() + "_" + iu.getVersion()
							+ ", because one of it's actions has failed in previous execution!");
					continue;
				}
				// don't run actions for osgi repatch
				if ( (!context.isOSGIFixReinstall(iu) || Boolean.parseBoolean(action.getArgs().get("enableOnRepatch"))) && 
						!context.getExecutedActions().contains(action) ) {					
					// Reaching this block requires that the action has not already run in this
					// context and that the unit is not an OSGi repatch, unless the action sets
					// enableOnRepatch.
					try {
						//should the action be executed ?
						if(!this.matchesTargetProduct(action, context)) {
							// A filtered-out action still advances the progress count, so that
							// skipped and executed actions move the progress bar alike.
							context.updateActionProgress();
							continue;
						}						
						if(!this.matchesTargetPlatform(action, context)) {
							context.updateActionProgress();
							continue;
						}
						if(!this.matchesTargetFix(action, iu, context)) {
							context.updateActionProgress();
							continue;
						}
						if(this.matchesExcludeProduct(action, context)) {
							context.updateActionProgress();
							continue;
						}
					} catch (Exception ex) {
						// An exception thrown by a filter is recorded as an error status for this
						// action only; it bypasses processActionResponse, so the unit is not
						// marked failed here.
						logger.err(getClass(), ex.getMessage(), ex);
						IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error while trying to execute action", ex);
						IFixActionResponse response = FixFrameworkUtil.createFixActionResponse(status);
						FixActionContextImpl actionContext = new FixActionContextImpl(context.getSharedContext(), context, iu);						
						actionContext.setFixPackage(context.getFixPackage(iu));
						actionContext.setFixId(iu.getId());
						actionContext.setFixVersion(iu.getVersion().toString());
						FixActionStatus actionStatus = new FixActionStatus(action, actionContext, response);
						context.addActionStatus(iu, actionStatus);
						continue;
					}
					// Substitution runs before the deferral check, so a deferred action keeps its
					// resolved ${FIX_TEMP_DIR} paths when it runs later.
					this.substituteArgsValues(action, iu, context); 

					//is deferred action ?
					if(this.isDeferredAction(action)){
						// A deferred action takes no store numbers now; it is numbered when the
						// deferred loop below runs it.
						logger.debug("Deferring " + actionName + " action for " + iu);
						logger.console("Deferring " + actionName + " action for " + iu);
						//store it for later invocation
						Collection<FixActionWrapper> deferredActions = deferredActionsMap.get(iu);
						if(deferredActions == null){
							deferredActions = new ArrayList<FixActionWrapper>();
							deferredActionsMap.put(iu, deferredActions);
						}
						deferredActions.add(action);
						continue;
					}					
					// Both counters advance only for actions that actually execute; for example,
					// the third run action of a non-reinstall unit uses stores named
					// "<phaseId>_3".
					actionBackupStoreNumber++;
					actionTempStoreNumber++;
					FixActionContextImpl actionContext = createFixActionContext(iu, action, context, actionBackupStoreNumber, actionTempStoreNumber);
					IFixActionResponse response = null;				
					try {
						// Every outcome below leaves response non-null with a non-null status, so
						// the failure check after this block can read the status directly.
						response = action.execute(actionContext, monitor);
						if (response != null) {
							IStatus status = response.getStatus();
							// A non-null response without a status is given an error status, so it
							// counts as a failed action.
							if (null == status) {
								String strMess = "Error getting the response from action '"
										+ actionName + "' iu:" + iu.getId() + " " + iu.getVersion().toString()+ " response is null.";
								logger.error(strMess);
								logger.err(getClass(), "SUM_ERROR>"+strMess);
								IStatus stat = new Status(IStatus.ERROR, "com.zallador.fixinstall.core",strMess);
								CoreUtil.markDetailedError(stat, 40);
								response.setStatus(stat);
								status = stat;
							} 
						}else{
							// A null response is replaced by a new response carrying an error
							// status, so processActionResponse always records a result.
							String strMess = "Error getting the response from action '"
									+ actionName + "' iu:" + iu.getId() + " " + iu.getVersion().toString()+ " response is null.";
							logger.error(strMess);
							logger.err(getClass(), "SUM_ERROR>"+strMess);
							IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", strMess);
							CoreUtil.markDetailedError(status, 40);
							response = FixFrameworkUtil.createFixActionResponse(status);
						}
						//must handle the case where action execution failed
						IStatus status = response.getStatus();
						logger.info(getClass(), status);
						// Only a non-OK status reaches this point; an exitOnFailure action then
						// adds the unit to the context's exit set, so its remaining actions are
						// skipped unless flagged isStartItNoMatterWhat.
						if (!status.isOK()) {
							if((action.getArgs().get("exitOnFailure") != null) && action.getArgs().get("exitOnFailure").equals("true")){
 				              context.setExitOnFailureIus(iu);
 				              logger.debug("Found exitOnFailure in action: " + action.getName() + " for "+iu.toString());
							}
							CoreUtil.markDetailedError(status, 40);
							logger.error(getClass(), status);
						}			
					} catch (Exception ex) {
						// An exception from the action becomes an error status carrying the
						// cause's message when there is one, and otherwise the exception's own
						// message.
						IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error occurred in executing action " +
								((ex.getCause() == null) ? ex.getMessage() : ex.getCause().getMessage()), ex);
						logger.err(getClass(), status); 
						logger.err(getClass(), ex.getMessage(), ex);
						CoreUtil.markDetailedError(status, 40);
 				        response = FixFrameworkUtil.createFixActionResponse(status);						
					}
					try { 
						// The per-action temp store is removed after every run, whether it
						// succeeded or failed; a deletion failure is only logged, and the common
						// temp directory is left in place.
						delete(actionContext.getTempStore());
					} catch (Exception ex) {
						logger.error("Error when deleting temp store", ex);
					}
					// Processing runs before the action is marked executed, so the response is
					// always recorded even though this wrapper will not run again.
					processActionResponse(iu, action, actionContext, context, response);
					// Shared through the context, this mark stops the same wrapper from running
					// again later in this phase, in the deferred loop or in other phases that use
					// this context.
					context.addToExecutedActions(action);
				}
			}
		}
		// execute the deferred actions
		int actionBackupStoreNumber = 0;
        // The temp counter is not reset between units in the deferred loop; two units with two
        // deferred actions each use temp numbers 1, 2, 3 and 4.
        int actionTempStoreNumber = 0;
		for (Map.Entry<IInstallableUnit, Collection<FixActionWrapper>> entrs : deferredActionsMap.entrySet()) {
			IInstallableUnit iu = entrs.getKey();
 		    // During an install, deferred actions are dropped for units in failedIUs, which holds
 		    // only the exit-on-failure units gathered in the loop above.
 		    if (context.getProvisionAction() == ProvisionAction.INSTALL && failedIUs != null && failedIUs.contains(iu)) {
               continue;
            }
			actions = entrs.getValue();
			// As in the main loop, backup numbering for the unit restarts from its highest
			// existing backup store.
			actionBackupStoreNumber = getBackupStoreNumber(iu, context, (String)phaseParams.get(PHASE_ID));
			for (FixActionWrapper action : actions) {
				if (context.getExecutedActions().contains(action)) {
					continue;
				}
				actionBackupStoreNumber++;
                // Filters and substitution already ran when the action was deferred, so it is
                // executed directly here.
                actionTempStoreNumber++;
				//execute it now
				FixActionContextImpl actionContext = createFixActionContext(iu, action, context, actionBackupStoreNumber, actionTempStoreNumber);
				IFixActionResponse response = null;
				try {
					response = action.execute(actionContext, monitor);
					// Unlike the main loop, a missing response or status is turned into an
					// exception, so the catch below builds the error response.
					if(response == null || response.getStatus() == null){
						throw new Exception("Error while getting the response from action " + action.getAction().getName());
					}
				} catch (Exception ex) {
					IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Error occurred in executing action " +
								((ex.getCause() == null) ? ex.getMessage(): ex.getCause().getMessage()), ex);					
					response = FixFrameworkUtil.createFixActionResponse(status);
				}
				try { 
					delete(actionContext.getTempStore());
				} catch (Exception ex) {
					logger.error("Error when deleting temp store", ex);
				}
				processActionResponse(iu, action, actionContext, context, response);
				context.addToExecutedActions(action);
			}
		}
		// clear the failed IUs once installation phase 5 has ended
		if (phaseParams.get(PHASE_ID).equals("install.phase5") && failedIUs !=null) {
 		    logger.debug("Cleared the collection of failed ius, because it is phase: " + (String)phaseParams.get(PHASE_ID));
			failedIUs.clear();
		}
		logger.debug("<-execute");
	}
	
    /**
     * Marks, recursively, every unit listed under the failed unit in the rollback map as failed
     * too. A dependent that is already in failedIUs is not descended into again, while the
     * remaining siblings at this level are still marked. This is what stops cycles in
     * the map from recursing forever.
     */
    private void stopDependent(IInstallableUnit unit,   Map<IInstallableUnit, Collection<IInstallableUnit>> rollbackMap, Collection<IInstallableUnit> failedIUs) {
		if(rollbackMap == null){
			return;
		}
		Collection<IInstallableUnit> dependentFixes = rollbackMap.get(unit);
		if(dependentFixes == null || dependentFixes.isEmpty()){
			return;
		}
		for (IInstallableUnit nextFailed:dependentFixes) {
			//to avoid an infinite loop
			if(!failedIUs.add(nextFailed)){
				continue;
			}
			stopDependent(nextFailed, rollbackMap, failedIUs);
		}
		
	}
    
	/**
	 * An implementation must create an instance of an phase ordered list of {@link FixActionWrapper}s
	 * @param iu The iu
	 * @param params The parameters
	 * @return An ordered list of actions
	 * @throws Exception
	 */
	 protected abstract Collection<FixActionWrapper> getActions(IInstallableUnit iu, Map<String, Object> params) throws Exception;

	/**
	 * Called before the creation of the fix action wrappers
	 * @param params
	 * @return map of initialized params
	 */
	protected Map<String, Object> initialize(Map<String, Object> params){
		// The default adds nothing; overrides return extra entries that execute merges into the
		// phase parameters before any action list is built.
		return new HashMap<String, Object>();
	} 
	
	/**
	 * Deletes depth-first, emptying each directory before the directory itself is removed; a path
	 * that does not exist is ignored.
	 */
	private void delete(File file) throws Exception {
		if (file.exists() == false) {
			return;
		}
		if (file.isFile()) {
			CommonFileUtil.delete(file);
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
			CommonFileUtil.delete(file);
		}
	}

	private boolean matchesTargetProduct(FixActionWrapper action, SAGProvContext context){		
		logger.debug("->matchesTargetProduct");	
		// With no targetProduct argument, the action applies to every installation.
		String targetProductsRaw = action.getArgs().get("targetProduct");	
		if(targetProductsRaw == null){
			logger.debug("No targetProduct arg in the action " + action.getAction().getName());
			return true;
		}else{
			logger.debug("targetProduct arg found in the action " + action.getAction().getName());	
		}		
		logger.debug("targetProduct-->" + targetProductsRaw);				
		Collection<String> targetProducts = new ArrayList<String>();	
		String allRequiredArg = action.getArgs().get("allRequired");
		boolean allRequired = Boolean.parseBoolean(allRequiredArg);
		logger.debug("allRequired argument value in the action is: " + allRequiredArg);
		try {
			// The argument may name several products joined by '+', for example "A+B_10.5" becomes
			// the two entries "A" and "B_10.5".
			targetProducts = Arrays.asList(targetProductsRaw).stream().flatMap(str -> Arrays.stream(str.split("\\+")))
					.collect(Collectors.toList());
				
            if (allRequired) {
            	logger.debug("All required products for executing the action: " + targetProducts);               	
                // When allRequired is true, each trimmed entry must be an installed product id,
                // versions are not split off, and the per-action product list is not filled.
                return targetProducts.stream().allMatch(s -> context.getInstallation().getInstalledProduct(s.trim()) != null );            	
            }	         
	       
			boolean match = false;  
			for (String targetProduct : targetProducts) {
				// The text after the last underscore is the version pattern: "B_10.5" gives name
				// "B" and version "10.5", while an entry without '_' matches any version of that
				// product.
				int versionPos = targetProduct.lastIndexOf('_');
				String prodName = CoreUtil.cleanProductNamePrefix(versionPos != -1? targetProduct.substring(0, versionPos) : targetProduct);
				String prodVersion = (versionPos != -1 ? targetProduct.substring(versionPos + 1) : null);
				// Each checked name is recorded before the installation lookup, so the list handed
				// to the action context can include products that are not installed.
				List<String> prodNames = targetProductsPerAction.get(action.getName());
				if (prodNames == null) {
					prodNames = new ArrayList<String>();
				}
				prodNames.add(prodName);
				targetProductsPerAction.put(action.getName(), prodNames);
				logger.debug("Checking installation to match targetProduct:" + prodName);
				IInstalledProduct installedProduct = context.getInstallation().getInstalledProduct(prodName);
				if (installedProduct == null) {
					continue;
				}	
				if (prodVersion != null) {
				   // The version pattern is lowercased before it is matched against the installed
				   // product's version.
				   TargetProductMatcher wildMatcher = new TargetProductMatcher(prodVersion.toLowerCase());
				   match = wildMatcher.hasMatch(installedProduct.getVersion());
				}
				// An installed product passes when no version was given or its version matched the
				// pattern; the first entry that passes ends the search.
				if (installedProduct.getId().equals(prodName) && (prodVersion == null || match)) {
					logger.debug("Match found for targetProduct:" + prodName);
					return true;
				}
				logger.debug("No match for targetProduct:" + prodName);
			}
			// False when no listed product is installed in a matching version.
			return false;
		} catch (Exception ex) {
			logger.err(getClass(), ex.getMessage(), ex);
			throw ex;
		} finally {
			logger.debug("<-matchesTargetProduct");
		}
	}
	
	/**
    * The method used to determine if the action should execute for this configuration
    * Given the set of the desired target platforms of the action ,
    * it checks if the current platform matches one of them. If so, then the method returns true.
    * If no match is found, then it returns false
    * @param action The action descriptor
    * @param context The SUM context    
    *  
    */
    private boolean matchesTargetPlatform(FixActionWrapper action, SAGProvContext context)
    {
        logger.debug("->matchesTargetPlatform");
        String targetPlatformsRaw = action.getArgs().get("targetPlatform");
        if(targetPlatformsRaw == null){
            logger.debug("No targetPlatform arg in the action " + action.getAction().getName());
            return true;
        }else{
            logger.debug("targetPlatform arg found in the action " + action.getAction().getName());
        }
        logger.debug("targetPlatform-->" + targetPlatformsRaw);
        Collection<String> targetPlatforms = new ArrayList<String>();
        // Splits the argument on '+' and trims each part, for example "A + B" becomes "A" and "B";
        // an argument with no '+' gives one entry.
        int start = 0;
        int end = 0;
        do{
            end = targetPlatformsRaw.indexOf('+', start);
            String targetPlatform = null;
            if(end != -1){
                targetPlatform = targetPlatformsRaw.substring(start, end);
            }else{
                targetPlatform = targetPlatformsRaw.substring(start);
            }             
            targetPlatform = targetPlatform.trim();
            targetPlatforms.add(targetPlatform);
            start = end + 1;
        }while(end != -1);
        for (String targetPlatform : targetPlatforms) {		        		            		        
            // The installation is cast to InstallationImpl to reach its environment details, which
            // decide whether each listed platform matches.
            InstallationImpl impl = (InstallationImpl)context.getInstallation();	    
            if(impl.getEnvDetails().isPlatformMatch(targetPlatform)){
	            logger.debug("Match for targetPlatform:" +  targetPlatform); 
                return true;                    
            }            
        }        
        return false;

    }
	
	private boolean matchesTargetFix(FixActionWrapper action, IInstallableUnit iu, SAGProvContext context) throws Exception {
        logger.debug("->matchesTargetFix");
		// Without a targetFix argument every fix passes; otherwise the trimmed value is compared
		// with the unit id first.
		String targetFix = action.getArgs().get("targetFix");
		if(targetFix == null){
			logger.debug("No targetFix arg in the action " + action.getAction().getName());
			return true;
		}else{
			logger.debug("targetFix arg found in the action " + action.getAction().getName());
		}
		logger.debug("targetFix-->" + targetFix);
		targetFix = targetFix.trim();
		if(targetFix.equals(iu.getId())){			
			return true;
		}
		// A unit may carry a sub-fix name and version; the action also runs when targetFix names
		// that sub-fix and that version is not yet installed.
		String subFixName = CoreUtil.getSubFixNameProp(iu);
		String subFixVersion = CoreUtil.getSubFixVersionProp(iu);
		if(subFixName != null && subFixName.equals(targetFix)){				
			InstallationImpl targetInstall = (InstallationImpl)context.getInstallation();
			if(!targetInstall.isFixInstalled(subFixName, subFixVersion))
			    return true;
		}
		    return false;
		
	}
			
	private boolean matchesExcludeProduct(FixActionWrapper action, SAGProvContext context){
		logger.debug("->matchesExcludeProduct");
		// Returns true, meaning the action is skipped, only when the trimmed excludeProduct id is
		// an installed product.
		String excludeProduct = action.getArgs().get("excludeProduct");
		if(excludeProduct == null){
			logger.debug("No excludeProduct argument in the action " + action.getAction().getName());
			return false;
		}else{
			logger.debug("excludeProduct argument found in the action " + action.getAction().getName());
		}
		logger.debug("excludeProduct-->" + excludeProduct);
		excludeProduct = excludeProduct.trim();
		return context.getInstallation().getInstalledProduct(excludeProduct) != null;			
	}

	/**
	 * Rewrites argument values in the action's own map, so later reads of the arguments, including
	 * by the action itself, see absolute paths.
	 */
	private void substituteArgsValues(FixActionWrapper action, IInstallableUnit iu, SAGProvContext context) {
		//handle the fix temp directory tag
		String fixTempDir = "${FIX_TEMP_DIR}";
		Map<String, String> args = action.getArgs();
		for (Map.Entry<String, String> entry : args.entrySet()) {
			String value = entry.getValue();
			value = value.trim();
			if(value.indexOf(fixTempDir) == 0){
				File tempDir = new File(context.getTempLocation(iu), "common");
				// The one character after the tag is skipped as the separator:
				// "${FIX_TEMP_DIR}/lib/a.jar" becomes "<temp>/common/lib/a.jar", while the tag
				// alone maps to the common directory.
				if(value.length() > fixTempDir.length()+1){
					//means value is fixTempDir/...
					tempDir = new File(tempDir, value.substring(fixTempDir.length()+1));
				}
				// Only values starting with the tag are replaced; any other value, even after
				// trimming, is left untouched in the map.
				entry.setValue(tempDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns -1 when the uninstallOrdinalNo argument is absent or unusable, and otherwise its
	 * numeric value.
	 */
	private int getUnInstallOrdinalNo(FixActionWrapper wrapper) {
		int ordinalNo = -1;
		String ordinalArg = wrapper.getArgs().get("uninstallOrdinalNo");
		if (ordinalArg != null) {
			// Any character that is not a digit rejects the value, so "-3" and "2a" both give -1.
			char[] chars = ordinalArg.toCharArray();
			for (int i = 0; i < chars.length;i++) {
				if (!Character.isDigit(chars[i])) {
					return -1;
				}
			}
			// An empty value or one too large for an int, such as "99999999999", fails to parse
			// and also gives -1.
			try {
			   ordinalNo = Integer.valueOf(ordinalArg);
			} catch (Exception ex) {       
			   return -1;
	        }
		}
		return ordinalNo;
	}

	/**
	 * Only phase1 to phase5 are accepted, giving for example "uninstall.phase3"; any other value
	 * keeps the default, which is the current phase id.
	 */
	private String getUnInstallPahase(String defaultPhase, FixActionWrapper wrapper) {
		String phase = defaultPhase ;
		String phaseArg = wrapper.getArgs().get("uninstallPhase");
		if(phaseArg != null && (phaseArg.equals("phase1") || phaseArg.equals("phase2") || phaseArg.equals("phase3") || phaseArg.equals("phase4") || phaseArg.equals("phase5"))){
			phase = "uninstall." + phaseArg ;
		}
		return phase;
	}

	/**
	 * The result is the highest number suffix among the unit's existing backup store directories,
	 * and 0 when the unit is not an OSGi reinstall.
	 */
	private int getBackupStoreNumber(IInstallableUnit iu, SAGProvContext context, String phase){
		if (!context.isOSGIFixReinstall(iu)) {
           return 0;
		}
        int backupStoreNumber=0;
        try{
        	//find the maximum backup store number avaliable in the fix history location
        	File iuBackupStore = context.getBackupLocation(iu);
        	String strStoreName = ""; 
        	// listFiles returns null for a missing backup location, which leaves the result at 0.
        	File[] existingStores = iuBackupStore.listFiles();
        	if(existingStores != null){
        		for (File store : existingStores) {
        			if(store.isDirectory()) {
        				strStoreName = store.getName();
        				int indexOfUnderscore = strStoreName.lastIndexOf('_');
        				// The number follows the last underscore: stores "install.phase2_3" and
        				// "install.phase3_7" give 7, so the next action uses backup store 8.
        				String substring = strStoreName.substring(indexOfUnderscore+1);
        				int existingStoreNumber = 1;
        				try {
        					existingStoreNumber = Integer.valueOf(substring);
        				} catch (Exception e) {
        					context.getLogger().warn("Not found backup store number (assuming '1') in backup name:"+strStoreName+" for iu:"+iu.getId()+" "+iu.getVersion());
        					// A suffix that is not a number is logged and rethrown; the outer
        					// catch then returns the highest number found among the stores read
        					// before it.
        					throw e;
        				}
        				if(existingStoreNumber > backupStoreNumber){
        					backupStoreNumber=existingStoreNumber;
        				}
        			}
        		}
        	}
        } catch (Exception e) {
        	// Errors are not propagated; numbering continues from whatever maximum had been
        	// reached.
        	logger.warn("Error occurred when determining the next backup store number");
        }
        return backupStoreNumber;
	}

	/**
	 * Only the literal "true", in any letter case, defers the action; a missing or other value
	 * runs it immediately.
	 */
	private boolean isDeferredAction(FixActionWrapper action){
		boolean retVal = false;
		logger.debug("->isDeferredAction");
		String deferredFlag = action.getArgs().get("deferred");
		if(deferredFlag == null){
			logger.debug("No deferred arg in action " + action.getAction().getName());
			return false;
		}
		logger.debug("deferred-->" + deferredFlag);
		retVal = Boolean.parseBoolean(deferredFlag);
		logger.debug("<-isDeferredAction");
		return retVal;
	}

	/**
	 * Builds the context that the action and its token substitution read: fix identity, numbered
	 * stores, provisioning mode, phase id and target products.
	 */
	protected FixActionContextImpl createFixActionContext(IInstallableUnit iu, FixActionWrapper action, SAGProvContext context, int actionBackupStoreNumber, int actionTempStoreNumber) {
		FixActionContextImpl actionContext = new FixActionContextImpl(context.getSharedContext(), context, iu);
		File fixPackage = context.getFixPackage(iu);
		actionContext.setFixPackage(fixPackage);
		actionContext.setFixId(iu.getId());
		actionContext.setFixVersion(iu.getVersion().toString());		
		if(context.getProvisionAction() == ProvisionAction.INSTALL) {
			File iuBackupStore = context.getBackupLocation(iu);
			// Backup stores exist only when installing and are named "<phaseId>_<number>" under
			// the unit's backup location; uninstall contexts have none.
			File actionBackupStore = new File(iuBackupStore, phaseParams.get(PHASE_ID)+"_"+actionBackupStoreNumber);
			CommonFileUtil.create(actionBackupStore);
			actionContext.setBackupStore(actionBackupStore);
		}
		File iuTempStore = context.getTempLocation(iu);
		// The per-action temp store is created here and deleted by execute after the action runs.
		File actionTempStore = new File(iuTempStore, phaseParams.get(PHASE_ID)+"_"+actionTempStoreNumber);
		CommonFileUtil.create(actionTempStore);
		actionContext.setTempStore(actionTempStore);
		// The common directory is shared by all actions of the unit and is what ${FIX_TEMP_DIR}
		// resolves to, so files placed there outlive individual actions.
		File commonTempStore = new File(iuTempStore,"common");
		if(!commonTempStore.exists()){
		   CommonFileUtil.create(commonTempStore);
		}
		actionContext.setFixTempStore(commonTempStore);
		
		if (context.getProvisionAction() == ProvisionAction.INSTALL) {
			actionContext.setInstall(true);			
		}
		if (context.getProvisionAction() == ProvisionAction.UNINSTALL) {
			actionContext.setUnInstall(true);
		}	
		
		actionContext.setPhaseId((String)phaseParams.get(PHASE_ID));
		if (!action.isAffectedProductAction()) {
			// Expects the context to hold at least one target product for the unit; an empty
			// collection makes next() throw NoSuchElementException.
			actionContext.setTargetProduct(context.getTargetProducts(iu).iterator().next());
			actionContext.setTargetProducts(context.getTargetProducts(iu));
		} else {
			actionContext.setTargetProduct(action.getAffectedProduct());		
		}
		// Passes on the product names that matchesTargetProduct recorded for this action name,
		// then clears the list so the next action with the same name starts empty.
		if (!targetProductsPerAction.isEmpty()) {
			List<String> prodNames = targetProductsPerAction.get(action.getName());
			if(prodNames != null && !prodNames.isEmpty()) {
				actionContext.setTargetProductsFromAction(prodNames.toArray(new String[prodNames.size()]));
				logger.info("Setting targetProducts: " + prodNames.toString() +" in the fixActionContext for " + action.getAction().getName());
				prodNames.clear();
			}			
		}
		
		actionContext.setInputPanels(context.getInputPanels());
		//substitute any token values in action's arguments
		action.substituteTokens(actionContext, context);
		return actionContext;
	}		
	
	/**
     * Mirror a list of ius from a source directory location to a target
     * directory.  Only the ius indicated are mirrored.
     * @param srcRepoIdentifier source repository to lookup ius
     * @param targetRepoIndentifier target repository to mirror ius
     * @param requests container of ius to mirror
     * @param monitor passed to the mirror to allow for cancelability.
     * @return the status of mirror operation
     * @throws ProvisionException if there is a problem getting the artifacts
     */
    IStatus mirrorInternal(URI srcRepoIdentifier, URI targetRepoIndentifier,
            Collection<IInstallableUnit> requests, IProgressMonitor monitor)
            throws ProvisionException {
        // Mirrors artifacts first and adds a unit's metadata to the target only when all of that
        // unit's artifact requests succeeded.
        RepositoryUtil repositoryUtil = RepositoryUtil.getInstance();
        IMetadataRepository targetMetaRepo = null;
        HashMap<String, String> hmProps=new HashMap<String, String>();
        Map<String, String> addProps = new HashMap<String, String>();
        hmProps.put("p2.compressed", "true");
 		//load the already existing meta data
        boolean isLoadRepositoryFail = false;
 		// The target repository may not exist yet; a load failure is logged here and handled below
 		// instead of aborting.
 		try{
            targetMetaRepo = repositoryUtil.loadMetadataRepository(targetRepoIndentifier);
            // Stamps the target metadata with the installed SUM.Version.Installed system property,
            // or "Version not defined" when that property is unset.
            targetMetaRepo.setProperty("SUM.version",System.getProperty("SUM.Version.Installed") != null? System.getProperty("SUM.Version.Installed") : "Version not defined" );
        } catch (ProvisionException e) {
        	logger.error("Cannot load target meta repo:"+targetRepoIndentifier+" due to exc: "+e.toString(), e);
        	isLoadRepositoryFail = true;
        } 
 		IArtifactRepository targetArtifactRepo = null;
 		try{
 			targetArtifactRepo = repositoryUtil.loadArtifactRepository(targetRepoIndentifier);
 		} catch (ProvisionException e) {
 			logger.error("Cannot load target artifacts repo:"+targetRepoIndentifier+" due to exc: "+ e.getMessage(), e);
 			isLoadRepositoryFail = true;
 		} 
 		
 		// If either repository failed to load, an empty repository is created at the target path
 		// and both are loaded again; these reloads can throw ProvisionException to the caller.
 		if (isLoadRepositoryFail){
 			repositoryUtil.createEmptyRepository(new File(targetRepoIndentifier));
 			targetMetaRepo =  repositoryUtil.loadMetadataRepository(targetRepoIndentifier);
 			targetArtifactRepo = repositoryUtil.loadArtifactRepository(targetRepoIndentifier);
 		}
 	 		
        Map<IInstallableUnit, Collection<IArtifactRequest>> artifactRequestsMap = new HashMap<IInstallableUnit, Collection<IArtifactRequest>>();
        // Each artifact key uses the properties of its first descriptor in the source, so a key
        // with no descriptor there fails with ArrayIndexOutOfBoundsException.
        IArtifactRepository srcArtifactRepo = repositoryUtil.loadArtifactRepository(srcRepoIdentifier);        
        for (IInstallableUnit iu : requests) {
        	artifactRequestsMap.put(iu, new ArrayList <IArtifactRequest>());        	
        	Collection<IArtifactKey> artifactKeys = iu.getArtifacts();
            for(IArtifactKey key :artifactKeys){  
                addProps = srcArtifactRepo.getArtifactDescriptors(key)[0].getProperties();            	
                artifactRequestsMap.get(iu).add(repositoryUtil.getArtifactRepository().createMirrorRequest(key, targetArtifactRepo, addProps, null));
            }         
        }
        Collection<IArtifactRequest> artifactRequestsAll = new ArrayList<IArtifactRequest>();
        for(Collection<IArtifactRequest> temp : artifactRequestsMap.values()) {
        	artifactRequestsAll.addAll(temp);
        }
        
       FixProgressMonitor.setShowInformation(true);
       // The monitor is told the total number of artifact requests, not the number of units.
       FixProgressMonitor.setNumberOfFixes(artifactRequestsAll.size());
       

        // All requests are fetched in one call; each request's own result is then checked per
        // unit.
        IStatus artifacts = srcArtifactRepo.getArtifacts(artifactRequestsAll.toArray(new IArtifactRequest[0]), monitor);
        if (artifacts.isOK()) {
            // The overall OK status is replaced with an empty MultiStatus; per the Eclipse
            // MultiStatus rules, adding an error child raises its severity.
            artifacts = new MultiStatus("com.zallador.fixinstall.core", IStatus.OK, null, null);            
        	for (Map.Entry<IInstallableUnit, Collection<IArtifactRequest>> entry : artifactRequestsMap.entrySet()) {
        		IInstallableUnit iu = entry.getKey();
        		boolean success = true;
            	for (IArtifactRequest temp : entry.getValue()) {
 					IStatus childStatus = temp.getResult();
                    if (!childStatus.isOK()) {                   	
                    	success = false;
                    	((MultiStatus) artifacts).add(childStatus);
                    	break;
                    }
                }
            	
            	if (success) {
            	    // A unit whose artifacts all mirrored is added to the target metadata; for a
            	    // failed unit, only its first failing request status is kept.
            	    targetMetaRepo.addInstallableUnits(Arrays.asList(new IInstallableUnit[] {iu}));
            	}
            	
            }
        } else {
            logger.err(this.getClass(), "SAGImagePhase.mirrorInternal got bad status:", artifacts);
        }

        FixProgressMonitor.setShowInformation(false);
        // Both target repositories are removed from the repository managers before returning,
        // whatever the outcome.
        repositoryUtil.getArtifactRepository().removeRepository(
                targetRepoIndentifier);
        repositoryUtil.getMetadataRepository().removeRepository(
                targetRepoIndentifier);
        return artifacts;
    }
	

	/**
	 * Records the action's response, collects its instructions and OSGi data, and marks the unit
	 * failed where required; it returns false only for exitOnFailure or fatal failures.
	 */
	private boolean processActionResponse(IInstallableUnit iu, FixActionWrapper action, FixActionContextImpl actionContext, SAGProvContext context, IFixActionResponse response){
		// A missing response or status becomes an error, so every later check can call
		// response.getStatus().isOK() without a null check.
		if (response == null) {			
			IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "SUM_ERROR>No response received from action: '"
					+ action.getAction().getName() + "' iu:" + iu.getId()+" "+iu.getVersion().toString());
        	response = FixFrameworkUtil.createFixActionResponse(status);
		} else 
		if(response.getStatus() == null){
			IStatus status = new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "SUM_ERROR>No status received from action: '"
					+ action.getAction().getName() + "' iu:" + iu.getId()+" "+iu.getVersion().toString());
			response.setStatus(status);			
		}
		FixActionStatus actionStatus = new FixActionStatus(action, actionContext, response);
		// Every action that reaches this method, failed or not, leaves a FixActionStatus on the
		// context for this unit.
		context.addActionStatus(iu, actionStatus);
		
		final Collection<IInstruction> unInstallInstructions = response.getUnInstallInstructions();
		// Uninstall instructions are kept only during an install, when the action does not skip
		// them, and outside post_commit_phase.
		if (actionContext.isInstall() && unInstallInstructions != null && !action.isSkipUninstallInstruction() && !phaseParams.get(PHASE_ID).equals("post_commit_phase")) {
			logger.debug("Start adding instructions of total: " +unInstallInstructions.size());
			for (IInstruction instruction : unInstallInstructions) {
				InstructionImpl impl = ((InstructionImpl) instruction);
				// An instruction with no phase gets the action's uninstallPhase, or the current
				// phase id by default, plus its ordinal; one that already has a phase keeps its
				// own ordinal too.
				if(impl.getPhase() == null || impl.getPhase().isEmpty()){
					String defaultUninstallPhase = (String)phaseParams.get(PHASE_ID);
					impl.setPhase(getUnInstallPahase(defaultUninstallPhase, action));
					impl.setOrdinalNo(getUnInstallOrdinalNo(action));
				}
				context.getInstructionWriter(iu).addInstruction(impl);
			}
			logger.debug("End adding instructions");
		}
		
		// Post-provisioning instructions and OSGi profiles to start are passed to the context on
		// success and failure alike.
		context.addPostProvisionInstruction(iu, response.getPostProvisioningInstructions());
		
		logger.debug("WILL execute context.addOSGIProfilesToStart(iu, response.getOSGIProfilesToStart()) response.getOSGIProfilesToStart()=["+response.getOSGIProfilesToStart()+"]");
		context.addOSGIProfilesToStart(iu, response.getOSGIProfilesToStart());				 		
		// On a failed install of a unit that can be uninstalled, the unit and, through the
		// rollback map, every unit depending on it are marked failed.
		if (!response.getStatus().isOK() && (context.getProvisionAction() == ProvisionAction.INSTALL) && !CoreUtil.isNotUninstallable(iu)) {
			context.addFailedIu(iu);
			stopDependent(iu, context.getRollbackMap(), context.getFailedIUs());
		}
		// These two checks can mark the same unit again; the first exits for an exitOnFailure
		// action.
		if(!response.getStatus().isOK() && (action.getArgs().get("exitOnFailure") != null) && action.getArgs().get("exitOnFailure").equals("true")){
			context.addFailedIu(iu);
			return false;
		}
		
		// The second check exits when the response itself reports a fatal error.
		if (!response.getStatus().isOK() && response.isFatalError()) {
			context.addFailedIu(iu);
			return false;
		}								
		
		// OSGi patched profiles, targeted profiles and match expressions are recorded only for a
		// successful install; the cast assumes the response is a FixActionResponseImpl.
		if (response.getStatus().isOK() && actionContext.isInstall()) {
			FixActionResponseImpl responseImpl = (FixActionResponseImpl) response;
			if (responseImpl.getOSGIProfilesPatchedWithIUs() != null) {
				context.addOSGIFixesPatchedProfilesNew(iu, responseImpl.getOSGIProfilesPatchedWithIUs());
			}
			if (responseImpl.getOSGIProfilesTargetedWithIUs() != null) {
				context.addOSGIFixesTargetProfilesNew(iu, responseImpl.getOSGIProfilesTargetedWithIUs());
			}			
			if (responseImpl.getOSGIIUsMatchExpression() != null) {
				context.addOSGIFixesMatchingExpressionsNew(iu, responseImpl.getOSGIIUsMatchExpression());
			}
 	    }
		
		// True means the response was recorded and nothing requires the unit to stop.
		return true;
	}
}
