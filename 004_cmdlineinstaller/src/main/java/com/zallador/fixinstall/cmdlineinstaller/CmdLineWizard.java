/*
 * Builds and runs the command-line page flow. initialize gets an IFixApplication from the
 * IFixApplicationProvider OSGi service, refuses to continue when another instance is running,
 * processes the arguments and then chains pages with addPage. perform walks that chain, driven by
 * the RenderFlowControl value each page's render returns, and closes the application when the walk
 * ends. initialize has to run before perform, because perform reads the pages and the application
 * that initialize sets.
 */
package com.zallador.fixinstall.cmdlineinstaller;

import com.zallador.fixinstall.app.AppInfoService;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.cmdlineinstaller.pages.ActionPage;
import com.zallador.fixinstall.cmdlineinstaller.pages.AutoSelfUpdatePage;
import com.zallador.fixinstall.cmdlineinstaller.pages.FixTreePage1;
import com.zallador.fixinstall.cmdlineinstaller.pages.FixTreePage2;
import com.zallador.fixinstall.cmdlineinstaller.pages.FixTreePage3;
import com.zallador.fixinstall.cmdlineinstaller.pages.IFixPage;
import com.zallador.fixinstall.cmdlineinstaller.pages.InputPage;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixApplicationProvider;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.ServiceReference;

public class CmdLineWizard {

    /**
     * Holds pages in the order they were added; addPage links each one to its neighbours, and
     * perform starts from the first.
     */
    List<IFixPage> pages = new ArrayList<>();

    /**
     * Stays null until the provider returns an OK response. Every addPage call comes after it is
     * set, so every page receives a non-null application.
     */
    IFixApplication application = null;

    public CmdLineWizard() {
    }

    public IStatus initialize(String[] args) {
        IStatus status = null;

        try {
            ServiceReference reference = Activator.getContext()
                    .getServiceReference(IFixApplicationProvider.class.getName());
            IFixApplicationProvider appProvider = (IFixApplicationProvider) Activator.getContext()
                    .getService(reference);
            // A non-OK provider status is returned unchanged, so the caller sees the provider's
            // own reason.
            AppResponse.Application response = appProvider.createApplication("app_cmdline"); //$NON-NLS-1$
            status = response.getStatus();
            if (!status.isOK()) {
                return status;
            }

            application = response.getApplication();
            IFixLogger logger = application.getLogger();
            AppInfoService infoService = application.getContext().getAppInfoService();
            logger.debug(Messages.SUM_VER + infoService.getVersion());

            CoreUtil.releaseInstallDirLock();
            // Restart runs skip the already-running check. Otherwise a detected instance records
            // code 110, which Application.start looks for, then closes the application and returns
            // an ERROR status naming the lock file path.
            if (!application.isRestart() && CoreUtil.isSumAlreadyRunning(logger)) {
                String strMess = Messages.bind(Messages.RUNNING_SUM, CoreUtil.getSumLockFile().getAbsolutePath());
                logger.debug(Messages.SET_EXIT_CODE + 40);
                CoreUtil.markDetailedError(
                        new Status(
                                IStatus.ERROR,
                                "com.zallador.fixinstall.cmdlineinstaller", strMess), //$NON-NLS-1$
                        110);
                application.close();
                return new Status(
                        IStatus.ERROR,
                        "com.zallador.fixinstall.cmdlineinstaller", strMess); //$NON-NLS-1$
            }

            status = application.processAppArgs(args).getStatus();
            if (!status.isOK()) {
                return status;
            }

            // The restart case relaxes only the input page: on a non-silent restart, InputPage
            // gets true while the three fix-tree pages get false.
            boolean silentOrRestart = application.isSilentInstall() || application.isRestart();
            boolean silent = application.isSilentInstall();
            // Self-update builds a one-page flow and exit-now builds none; with no pages, perform
            // only closes the application.
            if (application.isSelfUpdate()) {
                addPage(new AutoSelfUpdatePage(true));
                return Status.OK_STATUS;
            }

            if (application.isExitNow()) {
                return Status.OK_STATUS;
            }

            CoreUtil.logVitals(logger, Activator.class);

            // ActionPage is always constructed with true, whatever the silent setting.
            addPage(new ActionPage(true));
            addPage(new InputPage(silentOrRestart));
            addPage(new FixTreePage1(silent));
            addPage(new FixTreePage2(silent));
            addPage(new FixTreePage3(silent));

            return Status.OK_STATUS;
        } catch (Exception ex) {
            if (application != null) {
                application.getLogger().error(Messages.SUM_FAILED_INIT, ex);
            } else {
                ex.printStackTrace();
            }
            return new Status(
                    IStatus.ERROR,
                    "com.zallador.fixinstall.cmdlineinstaller", ex.getMessage(), ex); //$NON-NLS-1$
        }
    }

    public void perform() {
        if (pages.isEmpty()) {
            if (application != null) {
                application.close();
            }
            return;
        }

        // The walk starts at the first page. The loop keeps rendering until the flow value is
        // EXIT.
        IFixPage bootstrap = pages.get(0);
        IFixPage current = bootstrap;
        boolean stop = true;
        RenderFlowControl nextFlow = RenderFlowControl.EXIT;
        do {
            nextFlow = current.render();
            // PAGE_NEXT moves forward; on the last page there is no next page, so the value
            // becomes EXIT and the loop ends.
            if (nextFlow == RenderFlowControl.PAGE_NEXT) {
                if (nextFlow != RenderFlowControl.PAGE_INVALID) {
                    if (current.getNextPage() != null) {
                        current = current.getNextPage();
                    } else {
                        nextFlow = RenderFlowControl.EXIT;
                    }
                }
            } else if (nextFlow == RenderFlowControl.PAGE_PREVIOUS) {
                // PAGE_PREVIOUS on the first page leaves current unchanged, so the same page is
                // rendered again.
                if (current.getPreviousPage() != null) {
                    current = current.getPreviousPage();
                }
            } else if (nextFlow == RenderFlowControl.PAGE_INVALID) {
                // In silent mode an invalid page records error -1 and ends the run. Interactively,
                // current is unchanged, so the page is rendered again for new input.
                if (application.getContext().isSilentInstall()) {
                    CoreUtil.markDetailedError(
                            new Status(
                                    IStatus.ERROR,
                                    "com.zallador.fixinstall.cmdlineinstaller", "Invalid page"), //$NON-NLS-1$ //$NON-NLS-2$
                            -1);
                    nextFlow = RenderFlowControl.EXIT;
                } else {
                    nextFlow = RenderFlowControl.PAGE_INVALID;
                }
            } else if (nextFlow == RenderFlowControl.PAGE_HOME) {
                // PAGE_HOME closes the application and ends the JVM with status 65, so control
                // never comes back to the caller.
                application.close();
                System.exit(Integer.parseInt("65")); //$NON-NLS-1$
            }
            // Only EXIT ends the loop; any value not handled above keeps the current page and
            // renders it again.
            stop = nextFlow == RenderFlowControl.EXIT;
        } while (!stop);
        application.close();
    }

    public IFixApplication getApplication() {
        return application;
    }

    /**
     * Appends a page and links it both ways with the previous last page. Adding a third page, for
     * example, sets its previous to the second page and the second page's next to it.
     */
    private void addPage(IFixPage page) {
        if (pages.isEmpty()) {
            page.setPreviousPage(null);
        } else {
            page.setPreviousPage(pages.get(pages.size() - 1));
            pages.get(pages.size() - 1).setNextPage(page);
        }
        page.setApplication(application);
        pages.add(page);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<IFixPage> getPages() {
        return pages;
    }

}
