/*
 * Loads a class by name from a configuration jar inside an install directory and invokes one of
 * its check methods by reflection, keeping the three-part result for the caller. The constructor
 * must succeed first: it derives the jar path, verifies that the file exists, creates a class
 * loader over it and instantiates the class through its public no-argument constructor.
 * callCheckMethod then fills in the return code and both messages, which stay null until it has
 * run.
 */
package com.zallador.fixinstall.shared.actions.ada.actions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Interface to jar methods in SUM Adabas installations 
 * 
 */
public class AdabasConfigWrapper {

    public static final String ADABAS_CONFIG_CLASS =
            "com.zallador.ada.tools.install.sum.SumInterface";

    public static final int RC_OK = 0;
    public static final int RC_NOT_OK = 1;
    
    private File installdir;
    
    private String adabasConfigJar;
    
    private URLClassLoader classLoader;
    private Object adaHotfixInstall = null;
    
    private Integer returnCode = null;
    private String dialogMessage = null;
    private String logMessage = null;

    
    public AdabasConfigWrapper(File installDir) throws Exception {
        
        setInstalldir(installDir);
        
		// Example: installDir /opt/inst/Foo gives /opt/inst/Foo/INSTALL/jars/FooConfig.jar, where
		// the name part is the last path element of installDir.
		setAdabasConfigJar(installDir + "/INSTALL/jars/" + installDir.getName() + "Config.jar");
        
        // create classloader and add config jar to the classpath
        URL jarURL = new File(getAdabasConfigJar()).toURI().toURL();
        // The jar is this loader's only URL; any other class resolves through the default parent
        // loader.
        classLoader = new URLClassLoader(new URL[] {jarURL});
        
        // load the config class
        Class<?> configClass = classLoader.loadClass(ADABAS_CONFIG_CLASS);
        
        
        // create Constructor that can be used to create instance of Adabas config 
        Constructor<?> constructor = configClass.getConstructor();
        
        adaHotfixInstall = constructor.newInstance();
    }

    public void callCheckMethod(String methodName) throws Exception{

        // getDeclaredMethod only finds a method declared on the loaded class itself, taking
        // exactly one String parameter. The argument passed to it is the install directory's
        // absolute path.
        Method method = adaHotfixInstall.getClass().getDeclaredMethod(methodName, String.class);
        @SuppressWarnings("unchecked")
        List<Object> rcList = (List<Object>)method.invoke(adaHotfixInstall, getInstalldir().getAbsolutePath());

        // The returned list must hold at least three entries, in this order: an Integer code, the
        // dialog text and the log text. A shorter list or a different type throws here.
        setReturnCode((Integer)rcList.get(0));
        setDialogMessage((String)rcList.get(1));
        this.setLogMessage((String)rcList.get(2));

    }

    
    private File getInstalldir() {
        return installdir;
    }

    private void setInstalldir(File installdir) {
        this.installdir = installdir;
    }

    private void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    private void setDialogMessage(String message) {
        this.dialogMessage = message;
        
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }

    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Throws FileNotFoundException when the path is not a regular file. The constructor lets it
     * propagate before any class loader is created.
     */
    private String getAdabasConfigJar() throws FileNotFoundException {

        if (!new File(adabasConfigJar).isFile())
        {
            throw new FileNotFoundException("jar file not found: " + adabasConfigJar);
        }    
        
        return adabasConfigJar;
    }

    private void setAdabasConfigJar(String adabasConfigJar) {
        this.adabasConfigJar = adabasConfigJar;
    }

}
