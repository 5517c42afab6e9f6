/*
 * Resolves a fixed set of installation tokens to concrete strings for fix action arguments. The
 * constructor fills the list of recognised tokens, and substitute maps each one to a value. Values
 * come from the target installation's base directory, the fix id and version, a property in
 * install/etc/persist.prop under that base directory, or, on Windows, a registry value. Unknown
 * tokens and failed lookups yield null, and no repeat tokens are declared.
 */
package com.zallador.fixinstall.core.processors;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionTokenProcessor;
import com.zallador.fixinstall.installer.utils.DistManUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * The default token processor implementation that substitutes installation
 * related tokens in fix action arguments.
 */
public class CommonTokenProcessor implements IFixActionTokenProcessor {

    /**
     * Filled once by the constructor; getTokensAllowed hands out this same mutable list, so a
     * caller that changes it alters what this processor reports.
     */
    Collection<String> allowedTokens = new ArrayList<String>();

    public CommonTokenProcessor() {
        // tokens supported by this processor
        allowedTokens.add("install.dir"); //$NON-NLS-1$
        allowedTokens.add("install.dir.forward.slash"); //$NON-NLS-1$
        allowedTokens.add("plf.commons.dir"); //$NON-NLS-1$
        allowedTokens.add("plf.webapps.dir"); //$NON-NLS-1$
        // Keep this list in step with the branches in substitute: a token listed here but not
        // handled there resolves to null.
        allowedTokens.add("fix.idversion"); //$NON-NLS-1$
    }

    @Override
    public String getId() {
        return "coreTokenProcessor"; //$NON-NLS-1$
    }

    @Override
    public Collection<String> getTokensAllowed() {
        return allowedTokens;
    }

    @Override
    public Collection<String> getRepeatTokensAllowed() {
        // A fresh empty list on each call, so this processor declares no repeat tokens.
        return new ArrayList<String>();
    }

    /**
     * token must be non-null, since equals is called on it; matching is exact and case-sensitive,
     * and any unmatched token returns null.
     */
    @Override
    public String substitute(String token, IFixActionContext context) {
        // if a non-repeat token substitute/modify the argValue based on the token and other internal memeber variables and return the new value.
        // if a repeat token return null, and instead have a different method that handles repeat tokens.
        if (token.equals("install.dir")) { //$NON-NLS-1$
            File baseDir = context.getTargetInstallation().getBaseDirectory();
            return baseDir.getAbsolutePath();
        } else if (token.equals("install.dir.forward.slash")) { //$NON-NLS-1$
            File baseDir = context.getTargetInstallation().getBaseDirectory();
            String baseDirWithForwardSlashes = baseDir.getAbsolutePath();
            // Only backslashes change, so C:\inst\dir becomes C:/inst/dir while a path with
            // forward slashes passes through unchanged.
            baseDirWithForwardSlashes = baseDirWithForwardSlashes.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
            return baseDirWithForwardSlashes;
        } else if (token.equals("fix.idversion")) { //$NON-NLS-1$
            // Fix id F1 with version 2 gives F1_2.
            return context.getFixId() + "_" + context.getFixVersion(); //$NON-NLS-1$
        }
        else if(token.equals("plf.commons.dir")){      //$NON-NLS-1$
            // Null when persist.prop or the property is missing; getPersistedProperty has already
            // logged the reason.
            return getPersistedProperty("WRAPPED.COMMONS.INSTALLDIR", context);
        }
        else if(token.equals("plf.webapps.dir")){      //$NON-NLS-1$            
            String retValue = null;
            // On Windows, webapps sits under a registry value read from a fixed key; other
            // platforms derive it from the persisted commons directory.
            if(DistManUtils.isWindows()||DistManUtils.isWindows64()){
                String regKey = "SOFTWARE\\Software AG\\shared\\Tomcat\\8.0";  
                String regValueName = "CATALINA_BASE";
                String regValueData = context.getTargetInstallation().getWinRegistryValue(regKey, regValueName);
                if(regValueData !=null){
                    // A registry value of D:\base yields D:\base\webapps.
                    File file = new File(regValueData, "webapps");
                    retValue = file.getAbsolutePath();
                }else{
                    StringBuilder error = new StringBuilder();
                    error.append("No registry found for key:") //$NON-NLS-1$
                    .append(regKey).append("  and valueName:") //$NON-NLS-1$
                    .append(regValueName);
                    
                    // Only logged; retValue stays null and is returned to the caller.
                    context.getLogger().error(error.toString());
                }
            }else{
                String commonsDir = getPersistedProperty("WRAPPED.COMMONS.INSTALLDIR", context);
                if(commonsDir != null){
                    // A commons dir of /opt/c gives /opt/c/v80/var/webapps; a missing commons dir
                    // falls through and returns null.
                    File file = new File(commonsDir, "v80/var/webapps"); //$NON-NLS-1$
                    return file.getAbsolutePath();
                }
            }
            return retValue;
        }

        return null;
    }

    private String getPersistedProperty(String propName, IFixActionContext context) {
        // The file is read afresh on every call with no caching, so edits made between
        // substitutions are seen.
        File persitFile = new File(context.getTargetInstallation().getBaseDirectory(), "install/etc/persist.prop");
        if(!persitFile.exists()) {
            context.getLogger().error("File install/etc/persist.prop doesn't exist");
            return null;
        }
        String value = null;
        // try-with-resources closes the stream on success and on exception; an IOException is
        // logged and leaves value null.
        try (FileInputStream is = new FileInputStream(persitFile)) {
            Properties props = new Properties();
            props.load(is);
            value = props.getProperty(propName);
            if(value == null) {
                context.getLogger().error("Property " + propName + " not defined in install/etc/persist.prop");
            }
        } catch (IOException ex) {
            context.getLogger().error("Error reading propfile", ex);
        } 
        return value;
    }
    
    @Override
    public Collection<String> substituteRepeatToken(String token, IFixActionContext context) {
        // Returns null rather than an empty collection, so callers must check for null.
        return null;
    }
}
