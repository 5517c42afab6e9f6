/*
 * Runs one command-line session. It checks the temp directory, reads the application.args array
 * from the launch map, and prints usage and stops when any help switch appears. Otherwise it
 * builds a CmdLineWizard, initializes it with the arguments and runs its pages. An initialization
 * failure becomes an IllegalArgumentException, which Application.start catches and reports.
 */
package com.zallador.fixinstall.cmdlineinstaller;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public final class CmdLineApp {

    /**
     * Empty constructor.
     */
    private CmdLineApp() {

    }

    static AppContext appContext = new AppContext();

    public static void start1(Map<?, ?> args) {
        CoreUtil.checkTempDirectory();
        String[] appArgs = new String[0];
        // A missing application.args entry leaves an empty array, so both the help scan and the
        // wizard see zero arguments.
        if (args.get("application.args") != null) //$NON-NLS-1$
            appArgs = (String[]) args.get("application.args"); //$NON-NLS-1$

        // check if help is looked for
        for (String strParam : appArgs) {
            // A help switch wins wherever it appears: with "install -h" the usage text is printed
            // and no wizard is created.
            if (isHelpCharUsed(strParam)) {
                printUsage();
                return;
            }
        }
        CmdLineWizard wizard = new CmdLineWizard();
        IStatus status = null;
        status = wizard.initialize(appArgs);
        if (status.isOK()) {
            wizard.perform();
        } else {
            // When the status carries an exception, it is printed, recorded with code -1 and
            // chained as the cause; otherwise only the status message is thrown.
            Throwable ex = status.getException();
            if (ex != null) {
                System.out.println(Messages.CmdLine_FAILED_STARTING + status);
                ex.printStackTrace();
                CoreUtil.markDetailedError(status, -1);
                throw new IllegalArgumentException(status.getMessage(), ex);
            }
            throw new IllegalArgumentException(status.getMessage());
        }
    }

    private static void printUsage() {
        // The two message strings are joined and then split on ';', so each segment prints on its
        // own line. For example, "a;b" + "c" prints "a" and then "bc", which means a boundary
        // needs a trailing ';'.
        String strUsageLines = Messages.UsageLines + Messages.UsageLines10;
        String[] usageParts = strUsageLines.split(";"); //$NON-NLS-1$

        // print each usage line separately
        for (String line : usageParts) {
            System.out.println(line);
        }
    }

    private static boolean isHelpCharUsed(String param) {
        // The switches are compared case-insensitively, so "-HELP" and "/H" also count.
        return param.equalsIgnoreCase("-h") //$NON-NLS-1$
                || param.equalsIgnoreCase("/h") //$NON-NLS-1$
                || param.equalsIgnoreCase("-?") //$NON-NLS-1$
                || param.equalsIgnoreCase("/?") //$NON-NLS-1$
                || param.equalsIgnoreCase("-help") //$NON-NLS-1$
                || param.equalsIgnoreCase("--help"); //$NON-NLS-1$
    }

}
