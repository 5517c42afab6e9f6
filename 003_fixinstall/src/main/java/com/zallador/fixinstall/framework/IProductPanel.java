/*
 * Panel of product inputs with a name and title. It validates its inputs against the target and
 * self products, and it can be hidden or run without UI.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.AppContext;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IProductPanel {

    /**
     * Panel name keys. They mix a dotted lowercase form with a camel-case form, so they must be
     * matched exactly.
     */
    public static final String IS_PANEL = "is.panel";
    public static final String INFRADC_PANEL = "InfraDCPanel";
    public static final String SUDO_PANEL = "sudo.panel";
    public static final String MWS_PANEL = "mws.panel";

    String getPanelName();

    Collection<IProductInput> getProductInputs();

    IProductInput getProductInput(String name);

    String getPanelTitle();

    /**
     * Returns one IStatus for the whole panel. It uses the shared and app contexts and reports to
     * the monitor.
     */
    IStatus validatePanel(Collection<IFixProduct> products, Collection<IFixProduct> selfProducts, ISharedContext sharedContext, IProgressMonitor monitor, AppContext context);

    /**
     * Decides from both contexts whether the panel is left out of the flow.
     */
    boolean hide(ISharedContext sharedContext, AppContext context);

    boolean noUI();
}
