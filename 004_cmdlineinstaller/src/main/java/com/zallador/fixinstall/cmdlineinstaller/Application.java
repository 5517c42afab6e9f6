/*
 * Equinox entry point for the command-line installer. It resets the error flag and exit-code
 * system properties, then hands the launch arguments to CmdLineApp.start1. On success, and after
 * an error has been logged, it asks the IFixLogger OSGi service to dump every error to the console
 * when a -dumpAll argument was given. If the bundle context, the service reference or the service
 * itself is missing, a failure goes to standard output with its stack trace instead. Every failure
 * path records a detailed error through setErrorExitCode, and start still returns EXIT_OK, so the
 * outcome is carried by that record and not by the return value.
 */
package com.zallador.fixinstall.cmdlineinstaller;

import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixLogger;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class Application implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        try {
            // Both properties are set to their defaults before any work begins, because the catch
            // block reads EXIT_CODE back to tell an already-running instance apart from other
            // failures.
            System.setProperty(Constants.ERROR_FLAG, "false"); //$NON-NLS-1$
            System.setProperty(Constants.EXIT_CODE, "0"); //$NON-NLS-1$
            CmdLineApp.start1(context.getArguments());
        }
        catch (Exception ex) {
            BundleContext bundleContext = getBundleContext(getClass());
            String message = ex.getMessage();
            if (bundleContext == null) {
                System.out.println("ERROR: " + message); //$NON-NLS-1$
                ex.printStackTrace();
                setErrorExitCode(ex);

                return EXIT_OK;
            }

            // The logger is reached through a three-step service lookup, and each step can come
            // back empty; any miss falls back to printing to standard output.
            ServiceReference serviceReference = bundleContext.getServiceReference(IFixLogger.class.getName());
            if (serviceReference == null) {
                System.out.println("ERROR: " + message); //$NON-NLS-1$
                ex.printStackTrace();
                setErrorExitCode(ex);

                return EXIT_OK;
            }

            IFixLogger objIFixLogger = (IFixLogger) bundleContext.getService(serviceReference);
            if (objIFixLogger == null) {
                System.out.println("ERROR: " + message); //$NON-NLS-1$
                ex.printStackTrace();
                setErrorExitCode(ex);

                return EXIT_OK;
            }

            String strExitCode = System.getProperty(Constants.EXIT_CODE);
            // 110 is the code that CmdLineWizard.initialize passes to CoreUtil.markDetailedError
            // when another instance is detected. When the property holds it, an extra
            // already-running line is printed before the error is logged.
            if (strExitCode != null && 110 == Integer.parseInt(strExitCode)) {
                System.out.println("ERROR: " + Messages.SUM_ALREADY_RUNNING); //$NON-NLS-1$
            }

            // -dumpAll is matched case-insensitively. The loop stops at the first match, so the
            // dump happens once even if the flag is repeated.
            String[] args = (String[]) context.getArguments().get("application.args"); //$NON-NLS-1$
            for (String strParam : args) {
                if (strParam.equalsIgnoreCase("-dumpAll")) { //$NON-NLS-1$
                    objIFixLogger.printAllErrorsToConsole();
                    break;
                }
            }

            objIFixLogger.error(message, ex);
            setErrorExitCode(ex);
            return EXIT_OK;
        }

        // The success path also honours -dumpAll, so errors logged during a run that still
        // completed can be printed.
        printErrsIfNeeded(context);
        return EXIT_OK;
    }

    /**
     * Wraps the throwable in an ERROR status under this plug-in's id with a fixed message, and
     * records it with code -1.
     */
    public void setErrorExitCode(Throwable ex) {
        Status status = new Status(
                Status.ERROR,
                "com.zallador.fixinstall.cmdlineinstaller", "Failed to start Update Manager in CMD mode.", ex); //$NON-NLS-1$
        CoreUtil.markDetailedError(status, -1);
    }

    @Override
    public void stop() {
    }

    /**
     * Unlike the catch block, this returns silently when the context, the reference or the logger
     * service is missing, so a successful run prints nothing extra in that case.
     */
    private void printErrsIfNeeded(IApplicationContext context) {
        BundleContext bundleContext = getBundleContext(getClass());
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

        String[] args = (String[]) context.getArguments().get("application.args"); //$NON-NLS-1$
        for (String strParam : args) {
            if (strParam.equalsIgnoreCase("-dumpAll")) { //$NON-NLS-1$
                objIFixLogger.printAllErrorsToConsole();
                break;
            }
        }
    }

    /**
     * Resolves the bundle that loaded the given class; Application passes its own class, so this
     * yields the installer bundle's context.
     */
    public static BundleContext getBundleContext(Class clsBundleActivator) {
        return FrameworkUtil.getBundle(clsBundleActivator).getBundleContext();
    }

}
