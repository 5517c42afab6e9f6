/*
 * Publishes a fix's p2 repository into the installation. The action validates the repository
 * argument, expands that repository from the fix, then passes it to the p2 publisher with the
 * metadata and artifact targets. A missing target argument or a publisher error is logged and
 * reported as CANCEL_STATUS rather than thrown.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class OSGiPublish implements IFixAction
{
    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.fixinstall.framework.IFixAction#execute(com.zallador.fixinstall.framework.IFixActionContext, java.util.Map)
     */
    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception
    {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        
        //
        // get the path to the repository to publish
        String repository = args.get("repository");
        // A null, empty or whitespace-only repository argument cancels the action before anything
        // is expanded.
        if (repository == null || repository.trim().length() == 0)
        {
            context.getLogger().error(
                String.format("The %s action requires a non-empty '%s' argument that specifies " +
                		"the path to the product p2 repository within the fix archive.", getName(), ARG_REPOSITORY));
            response.setStatus(Status.CANCEL_STATUS);
            return response;
        }
        
        //
        // expand the fix repository
        repository = OSGiUtils.fixFileSeparators(repository);
        // expandFixRepository runs outside the try, so an exception it throws leaves execute
        // instead of producing CANCEL_STATUS.
        File expandedFixRepository = OSGiUtils.expandFixRepository(context, repository);
        
        //
        // invoke p2 publisher to publish the patch
        try
        {
            // Both targets are resolved inside the try, so a missing publish target also ends in
            // CANCEL_STATUS through the catch below.
            OSGiUtils.invokeP2Publisher(
                context, 
                expandedFixRepository, 
                getPublishPatchTo(context, args, ARG_PUBLISH_PATCH_TO_METADATA_REPO), 
                getPublishPatchTo(context, args, ARG_PUBLISH_PATCH_TO_ARTIFACT_REPO));
        }
        catch (OSGiActionException e)
        {
            context.getLogger().error(e.getMessage());
            response.setStatus(Status.CANCEL_STATUS);
            return response;
        }
        
        response.setStatus(Status.OK_STATUS);
        return response;
    }

    /* (non-Javadoc)
     * @see com.zallador.fixinstall.framework.IFixAction#getActionMessage(com.zallador.fixinstall.framework.IFixActionContext, java.util.Map)
     */
    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args)
    {
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.zallador.fixinstall.framework.IFixAction#getName()
     */
    @Override
    public String getName()
    {
        return "osgiPublish";
    }

    /* (non-Javadoc)
     * @see com.zallador.fixinstall.framework.IFixAction#isSingleton()
     */
    @Override
    public boolean isSingleton()
    {
        return false;
    }
    
    /**
     * Required argument giving the path of the product p2 repository within the fix archive.
     */
    public static final String ARG_REPOSITORY = "repository";
    
    /**
     * Fallback used for either repository target when its specific argument is missing or blank.
     */
    public static final String ARG_PUBLISH_PATCH_TO                   = "publishPatchTo";
    public static final String ARG_PUBLISH_PATCH_TO_ARTIFACT_REPO     = "publishPatchToArtifactRepository";
    public static final String ARG_PUBLISH_PATCH_TO_METADATA_REPO     = "publishPatchToMetadataRepository";
    
    /**
     * Resolves one publish target: the specific argument wins, then publishPatchTo, and the value
     * is taken relative to the installation base directory. For example, with
     * publishPatchToMetadataRepository unset and publishPatchTo set to repo/patch, the metadata
     * target becomes <base>/repo/patch. Throws OSGiActionException when both arguments are null or
     * blank.
     */
    private File getPublishPatchTo(IFixActionContext context, Map<String, String> args, String publishPatchToArgName) throws OSGiActionException
    {
        String publishPatchToArgValue = args.get(publishPatchToArgName);
        
        if (null == publishPatchToArgValue || publishPatchToArgValue.trim().length() == 0)
        {
            publishPatchToArgValue = args.get(OSGiPublish.ARG_PUBLISH_PATCH_TO);        
        }
        
        if (null == publishPatchToArgValue || publishPatchToArgValue.trim().length() <= 0)
        {
            throw new OSGiActionException(String.format(
                "The %s action requires either '%s' or '%s' to be set in order configure p2 publisher.", 
                getName(), 
                OSGiPublish.ARG_PUBLISH_PATCH_TO, 
                publishPatchToArgName));            
        }
        
        return new File(
            context.getTargetInstallation().getBaseDirectory().getAbsolutePath(), 
            OSGiUtils.fixFileSeparators(publishPatchToArgValue));
    }
}
