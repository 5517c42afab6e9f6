/*
 * Equinox application entry point for the GUI installer. It sets two system properties to their
 * starting values and reads the launch arguments. On any help flag it prints the usage text and
 * returns at once. Otherwise it hands the arguments to UpdateManagerApplication.main. After that
 * call returns, it prints every logged error to the console when "-dumpAll" was given. Both paths
 * return EXIT_OK.
 */
package com.zallador.fixinstall.application;

import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.guiinstaller.UpdateManagerApplication;
import com.zallador.fixinstall.guiinstaller.resources.Messages;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The application rely on UpdateManagerApplication to launch gui installer
 */
public class Application implements IApplication {

    /**
     * Call the UpdateManagerApplication to run code
     */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        
        // Each run starts with these properties set to "false" and "0", whatever an earlier run
        // left in the JVM.
        System.setProperty("ErrorFlag", "false");
        System.setProperty("SUM.ExitCode", "0");
        
        String [] args = (String []) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        
        // check if HELP is asked for
        for (String strParam : args) {
            // Matching ignores case, so "-HELP" and "/H" also count. The first help flag found
            // ends the run before the GUI is launched.
            if (strParam.equalsIgnoreCase("-h") || strParam.equalsIgnoreCase("/h") || strParam.equalsIgnoreCase("-?") || strParam.equalsIgnoreCase("/?")
                    || strParam.equalsIgnoreCase("-help") || strParam.equalsIgnoreCase("--help")) {
                printUsage();
                return EXIT_OK;
            }
        }
        
        // so far so good, now launch gui application
        UpdateManagerApplication.main(args);
        
        // check if errors need to be dumped to console
        printErrsIfNeeded(context);
        return EXIT_OK;
        
    }
    
    private void printUsage() {

	
	    // A bundle version that starts with "1" gets UsageLines10 appended to the base text. For
	    // example, 1.4.0 gets both parts and 2.0.0 gets only UsageLines; 10.0.0 also starts with
	    // "1" and gets both.
	    String strUsageLines = Activator.getContext().getBundle().getVersion().toString().startsWith("1") ? Messages.UsageLines + Messages.UsageLines10 : Messages.UsageLines;
	
	    if(strUsageLines==null) {
	        return;
	    }
	
	    // The usage message keeps its lines separated by semicolons, so "a;b" prints as two
	    // console lines.
	    String [] arrLines = strUsageLines.split(";");
	    for(String line : arrLines) {
	        System.out.println(line);
	    }
	
	}

    @Override
    public void stop() {
    }
    
    /**
     * Returns the context of the bundle that loaded the given class. OSGi gives null here when
     * that bundle is not starting, active or stopping.
     */
    public static BundleContext getBundleContext(Class clsBundleActivator) {
        return FrameworkUtil.getBundle(clsBundleActivator).getBundleContext();
    }
    
    /**
     * Each lookup step returns quietly when it yields null, so a missing bundle context or an
     * unregistered IFixLogger service means nothing is printed.
     */
    private void printErrsIfNeeded(IApplicationContext context) {
        BundleContext bundleContext = getBundleContext(this.getClass());
        if (bundleContext == null) {
            return;
        }

        ServiceReference serviceReference = bundleContext.getServiceReference(IFixLogger.class.getName());
        if (serviceReference == null) {
            return;
        }
        IFixLogger objIFixLogger = (IFixLogger) bundleContext.getService(serviceReference);
        if (objIFixLogger == null) {
            return;
        }
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        // check if dumpAll is asked for
        for (String strParam : args) {
            // The check ignores case, and one match is enough: the errors are printed once and the
            // loop stops.
            if (strParam.equalsIgnoreCase("-dumpAll")) {
                objIFixLogger.printAllErrorsToConsole();
                return;
            }
        }
    }

}
