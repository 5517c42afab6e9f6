/*
 * Builds a local fix repository image in a timestamped working folder from a p2 source repository.
 * execute runs the steps in a fixed order. initialize loads the source metadata and sets the
 * working paths, and may unpack an existing image. mirror then copies the requested units, after
 * which the matching SUM patch units, the fixes' readme files and a full-metadata content.jar are
 * added. The fields srcRepo, metaRepo, metadataManager and repoTemp are filled in by execute and
 * initialize, and the other methods read them, so initialize must run before any step that writes
 * the image. A failed unit mirror aborts with an exception, while the full-repository step only
 * logs its failures.
 */
package com.zallador.fixinstall.core.phases;

import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.LocalStore;
import com.zallador.fixinstall.core.SAGProvContext;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.FileUtil;
import com.zallador.fixinstall.core.utils.RepositoryUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;

public class SAGRepositoryPhase extends SAGProvPhase {

	private final static IFixLogger logger = LoggerFactory.getLogger(SAGRepositoryPhase.class); 
	
	private IMetadataRepositoryManager metadataManager;
	
	/**
	 * Source repository location, taken from the context at the start of each execute and used by
	 * both mirroring calls.
	 */
	private URI srcRepo;
	/**
	 * Loaded in initialize; getSUMPatch and getSUMUpdateIus query it, so they depend on initialize
	 * having run.
	 */
	private IMetadataRepository metaRepo; 
	private static final String WORKAREA = "workarea";
	
	private static final String REPO_CACHE = "repoCache";
	private static final String REPO_TEMP = "repoTemp";
	
	private static final String ARTIFACTS_JAR = "artifacts.jar";
	private static final String CONTENT_JAR = "content.jar";
	
	private static final String RESOURCES = "sum/";
	
	/**
	 * Working folder <sumHome>/workarea/repoTemp/<millis>; it is null until initialize runs, and
	 * mirror, the readme, content and full-repo steps all build their paths from it.
	 */
	private String repoTemp;
	
	boolean  useZipUpdate = false;
	public SAGRepositoryPhase(IProvisioningAgent agent) {
		super("repository_phase", agent);
	}

	@Override
	protected Collection<FixActionWrapper> getActions(IInstallableUnit unit,Map<String, Object> params) throws Exception {
		// Contributes no actions; this phase does its work in execute.
		return new ArrayList<>();
	}

	@Override
	public void execute(Collection<IInstallableUnit> units, 
			SAGProvContext context, 
			IProgressMonitor monitor) throws Exception {

		// Must be set before initialize, which loads metaRepo from this location.
		srcRepo = context.getP2OnlineURI();
		
		//create repository temp stuff
		monitor.subTask("Initializing temporary data.");
		initialize(context);
		
		// copy the fixes from the source repository to the repoTemp location
		monitor.subTask("Downloading fixes");
		
		// mirror returns false both for a non-OK mirror status and for an exception inside it;
		// either case records a detailed error status and aborts the phase.
		if (!mirror(units , monitor)) {
		    CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.core", "Failed mirroring of units during repository creation:"+units), 15);
			throw new Exception("Error occurred when creating repository");
		}

		// add the SUM files from existing repository
		getSUMFromRepository(monitor, context);
		
		// add the readme file to repository
		addReadmesToRepository(units, context);
		
		// add the full repository md to repository
		addFullRepoToRepositoryDestination(context);

		monitor.subTask("Creating fix repository...");

	}
	
	private void getSUMFromRepository(IProgressMonitor monitor , SAGProvContext context) throws ProvisionException, Exception {
		monitor.subTask("Adding Software AG Update Manager in the image...");
		mirrorSUM(monitor , "11.0.0");
	}

    /**
     * When no matching patch exists nothing is mirrored. Otherwise the patch is widened to every
     * unit of its version and mirrored into repoTemp, and a non-OK status is logged and rethrown.
     */
    private void mirrorSUM(IProgressMonitor monitor, String sumVersion) throws ProvisionException, Exception {
        List<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
        IInstallableUnit sumPatch = getSUMPatch(Version.parseVersion(sumVersion));
        if (sumPatch != null) {
            list.add(sumPatch);
            // The query result replaces the list. The patch itself stays in because it has the
            // queried version and its id does not match the sumclient pattern.
            Set<IInstallableUnit> set = getSUMUpdateIus(list);
            list.clear();
            list.addAll(set);

            IStatus status = mirrorInternal(srcRepo, new File(repoTemp).toURI(), list, monitor);
            if (!status.isOK()) {
                String strMess = "Error occurred when creating reposiotry " + status.getMessage();
                logger.error(strMess);
                logger.error(getClass(), status, true);
                throw new Exception(strMess);
            }
        }
    }
	
	
	private void initialize(SAGProvContext context) throws Exception {
		
		// Kept for addFullRepoToRepositoryDestination, which loads the full metadata repository
		// and the cached content jars through this manager.
		metadataManager =  (IMetadataRepositoryManager) context.getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
		
		//load an metadata repository from a repo in p2 cache
		metaRepo = RepositoryUtil.getInstance().loadMetadataRepository(srcRepo);
		
		String repoCache = context.getSumHome() + File.separator + WORKAREA + File.separator + REPO_CACHE ;
		// The millisecond timestamp gives every run a separate folder, so leftovers of earlier
		// runs are not reused.
		repoTemp = context.getSumHome() + File.separator + WORKAREA + File.separator + REPO_TEMP + File.separator + System.currentTimeMillis() ;
				
		context.setImageWorkingDir(new File(repoTemp));
		context.setImageCacheDir(new File(repoCache));
		
		
		FixRepo destinationRepo = context.getAppContext().getDestinationRepo();
		
		File imageFile = context.getImageFile();

		// An existing image is unpacked into the working directory set above only when the
		// destination is of IMAGE type and the image file exists; otherwise the image starts
		// empty.
		if (destinationRepo != null  && destinationRepo.getRepoType() == FixRepo.RepoType.IMAGE  && imageFile.exists() ){
			File imageWorkingDir = context.getImageWorkingDir();

			CommonFileUtil.extractZip(imageFile , imageWorkingDir);
		}
	}
	

	/**
	 * Requires initialize to have set repoTemp. It creates the folder, seeds it with the empty
	 * repository jars and mirrors every given unit into it. It reports success as a boolean and
	 * logs failures instead of throwing them.
	 */
	public boolean mirror(Collection<IInstallableUnit> ius,  IProgressMonitor monitor) {

		File tempCacheLocation = new File(repoTemp);
		
		CommonFileUtil.create(tempCacheLocation);

		try {

			// Every given unit is copied into the list; no unit is filtered out here.
			List<IInstallableUnit>fixesNotYetInCache = new ArrayList<>();

			for (IInstallableUnit fix : ius) {
				fixesNotYetInCache.add(fix);
			}

			// Create a local repository
			createLocalRepo(tempCacheLocation);

			// The target is the folder seeded by createLocalRepo just before, so the mirrored
			// units land in that repository.
			IStatus status = mirrorInternal(srcRepo, tempCacheLocation.toURI(), fixesNotYetInCache, monitor);
			if (status.isOK()) {
				return true;
			} 
			
			logger.error("Error occurred when creating image");
			logger.error(getClass(), status, true);
		} catch (Exception e) {
			logger.err(getClass(), e.getMessage(), e);
		}

		return false;
	}
	
	
	/**
	 * Finds the newest SUM patch feature in metaRepo for one version. For 11.0.0 the range string
	 * becomes [11.0.0.0000-0000,11.0.0.9999-9999], so only qualifiers of that exact
	 * major.minor.micro match.
	 */
	private IInstallableUnit getSUMPatch(Version version) throws OperationCanceledException {

        logger.debug("->getAvilableSelfUpdatePatch");
        try {
            StringBuilder rangeCriteria = new StringBuilder(23);
            rangeCriteria.append('[').append(version).append(".0000-0000,").append(version).append(".9999-9999]");


            VersionRange range = new VersionRange(rangeCriteria.toString());


            Collection<IQuery<IInstallableUnit>>  queries = new ArrayList<IQuery<IInstallableUnit>>();

            queries.add(QueryUtil.createIUPatchQuery());
            queries.add(QueryUtil.createIUQuery("com.zallador.fixinstall.feature.patch.feature.group", range));
            queries.add(QueryUtil.createLatestIUQuery());

            // The pipe applies the queries in order: keep patches, then those with the patch
            // feature id inside the range, then the latest of those.
            IQuery<IInstallableUnit> query = QueryUtil.createPipeQuery(queries);

            IQueryResult<IInstallableUnit> result = metaRepo.query(query, null);
            // Returns null when no patch matches, which makes mirrorSUM skip the SUM step.
            if (!result.iterator().hasNext()) {
                return null;
            } else {
                IInstallableUnit iu = result.iterator().next();
                logger.debug("SUM Update to be added: {}", iu);

                return iu;
            }
        } finally {
            logger.debug("<-getAvilableSelfUpdatePatch");
        }
	}
	
	
	
    /**
     * Expects a non-empty collection, since only the first unit's version is read. The result is
     * every unit in metaRepo with exactly that version whose id does not match the sumclient
     * pattern.
     */
    private Set<IInstallableUnit> getSUMUpdateIus(Collection<IInstallableUnit> lstIus) {
        NullProgressMonitor mon = new NullProgressMonitor();

        // get the version of the sum to be added
        Version version = lstIus.iterator().next().getVersion();

        // query all features having the same version as the current one except the
        // client features themselves
        IQuery<IInstallableUnit> q = QueryUtil.createQuery(
                "select(x | x.version == $0 && !(x.id ~= /com.zallador.fixinstall.sumclient.*/) )", version);
        IQueryResult<IInstallableUnit> qres = metaRepo.query(q, mon);

        // return the query result as a set
        return qres.toSet();
    }
	
	/**
	 * Copies the bundled artifacts.jar and content.jar into dir only when they are absent, so jars
	 * already in the folder are left as they are. Any failure is logged and not rethrown, and
	 * mirroring then goes on with whatever the folder holds.
	 */
	private void createLocalRepo(File dir){

		try {
            CommonFileUtil.create(dir);
            
			URL artifacts = getResourceFile(ARTIFACTS_JAR);
			URL content = getResourceFile(CONTENT_JAR);

			File to = new File(dir, ARTIFACTS_JAR);
			if (!to.exists()){
				CoreUtil.copyFle(artifacts.openStream(), to);
			}

			to = new File(dir,CONTENT_JAR);
			if (!to.exists()){
				CoreUtil.copyFle(content.openStream(), to);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	/**
	 * Resolves a file under the bundle's sum/ folder to a file URL, returning null if FileLocator
	 * cannot convert it.
	 */
	private  URL getResourceFile(String resourceFile){
		Bundle bundle = Activator.getContext().getBundle();
		URL bFile = bundle.getResource(RESOURCES +resourceFile);
		URL file = null;
		try {
			file = FileLocator.toFileURL(bFile);
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
		}
		return file;
	}

	/**
	 * Copies the downloaded readme files of the given fixes into the repository image.
	 */
	public void addReadmesToRepository(Collection<IInstallableUnit> ius, SAGProvContext context) throws Exception
	{
        logger.debug("->addReadmesToRepository");
	    
		// Readmes go into a readme subfolder of the image and are named by getReadmeUrlName, not
		// by the local file's name.
		File readmeImageParent = new File(repoTemp, "readme");
		CommonFileUtil.create(readmeImageParent);
		
		LocalStore localStore = context.getLocalStore();
		
		// All readmes are requested up front, before the loop looks up each local file.
		localStore.downloadReadme( ius);
		

		for(IInstallableUnit iu : ius) {
			
			
			String strFixName = iu.getId();
			String strFixVersion = iu.getVersion().toString();

            String strFixDisplayName = CoreUtil.getFixDisplayName(iu);
			String empowerFixId = CoreUtil.getFixEmpowerIdName(iu);
			File readmeFile = localStore.getReadmeFile(strFixDisplayName, strFixName, strFixVersion, empowerFixId);
			
			// fixes without a downloaded readme are skipped
			if (!readmeFile.exists()){
				// Fixes without a downloaded readme are left out of the image without any warning.
				continue;
			}
		    	
			String strReadmeFileImage = localStore.getReadmeUrlName(strFixName, strFixVersion);
			File readmeFileImage = new File(readmeImageParent,strReadmeFileImage);
			CoreUtil.copyFle(readmeFile, readmeFileImage);
			logger.info("Copied readme '" + readmeFile.getAbsolutePath() + "' file size:" + readmeFile.length());

		}
        logger.debug("<-addReadmesToRepository");

	}
	
	 /**
	  * Downloads the fix content file through the local store and copies it, under its own file
	  * name, to the top of repoTemp when it exists.
	  */
	 public void addContentToRepository(SAGProvContext context) throws Exception
		{
	        logger.debug("->addContentToRepository");
		    
			LocalStore localStore = context.getLocalStore();
			localStore.downloadFixContent();
			File contentFile = context.getLocalStore().getFixContentFile();
			
			if (contentFile.exists() ){
				String contentFileName = contentFile.getName();
				
				File contentFileImage = new File(repoTemp,contentFileName);
				CoreUtil.copyFle(contentFile, contentFileImage);
			}
			
	        logger.debug("<-addContentToRepository");

		}
	 /**
	  * Finds a cached content jar whose units cover every unit of the full metadata repository and
	  * copies it to repoTemp/full_repo/content.jar. Every exception, including the one for no
	  * match, is logged and not rethrown, so execute carries on without this file.
	  */
	 public void addFullRepoToRepositoryDestination(final SAGProvContext context) {

	        logger.debug("->addFullRepoToRepositoryDestination");

	        File metaCacheLocation = CoreUtil.getMetadataCacheLocation(context.getAgent());

	        try {

	        	// create the full repository store
	    		File fullRepoStore = new File(repoTemp,"full_repo");
	    		if (!fullRepoStore.exists()){
	    			
	    			// A failed mkdir only logs a warning; a later copy into the folder then fails
	    			// and is caught below.
	    			boolean status = fullRepoStore.mkdir();
	    			if (!status){
	    				context.getLogger().warn("Error in creating directory:" + fullRepoStore.getAbsolutePath());
	    			}
	    		}
	    		
	    		// The full repository's complete unit set is the reference each cached jar must
	    		// contain.
	    		IMetadataRepository metaRepoFull = metadataManager.loadRepository(context.getAppContext().getFixRepo().getFullMetadataID(), null);
				IQueryResult<IInstallableUnit> qresFullRepo = metaRepoFull.query(QueryUtil.createIUAnyQuery(), null);
				Set<IInstallableUnit> setFullRepo = qresFullRepo.toSet();

	            // save the full metadata repo jar file in content.jar
	            File[] metaFiles = metaCacheLocation.listFiles(new FilenameFilter() {
	                @Override
	                public boolean accept(File dir, String name) {
	                    // Only cache files whose names start with content are tried.
	                    return name.startsWith("content");
	                }
	            });

	            // find the cached content jar that contains the whole full repository

	            File latestMetaFile = null;
	            for (File fileCachedContentJar : metaFiles) {
	            	// cached copy ---> temp 
	            	File dirTempContent = FileUtil.createRepoContentImageTempDir();
	            	File fileTempContentJar = new File (dirTempContent,"content.jar");
	            	// Each candidate is placed alone as content.jar in a fresh temp folder so
	            	// metadataManager can load it as a repository from that folder's location.
	            	CoreUtil.copyFle(fileCachedContentJar, fileTempContentJar);
	            	IMetadataRepository metaTempRepo = metadataManager.loadRepository(dirTempContent.toURI(), null);
					IQueryResult<IInstallableUnit> qres = metaTempRepo.query(QueryUtil.createIUAnyQuery(), null);
					Set<IInstallableUnit> setLatestCachedRepo = qres.toSet();
					// The first jar whose unit set contains all of the full repository's units is
					// chosen; the order follows listFiles.
					if (setLatestCachedRepo.containsAll(setFullRepo)){
						latestMetaFile = fileCachedContentJar;
						break;
					}
	            }
	            
	            if (latestMetaFile == null) {
	            	logger.error("addFullRepoToRepositoryDestination did not find the cached content.jar in:" + metaCacheLocation.getAbsolutePath());
	                // This exception is caught by the handler below, so it only ends up in the
	                // log.
	                throw new IllegalStateException("Cannot get cached latest content.jar");
	            }
	            
	            CoreUtil.copyFle(latestMetaFile, new File(fullRepoStore, "content.jar"));

	        } catch (Exception e) {
	            logger.err(getClass(), "addFullRepoToRepositoryDestination encountered exc:" + e.getMessage(), e);
	        }

	        logger.debug("<-addFullRepoToRepositoryDestination");
	    }

}
