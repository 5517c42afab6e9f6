/*
 * Decides whether a p2 installable unit fits a given app action. It also decides whether a product
 * name and version occur among the installed products.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.app.AppAction;

import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface IFixMatchChecker {

    boolean match(IInstallableUnit iu, AppAction appAction);

    boolean findProductPerIu(Collection<IInstalledProduct> instProds, String productName, String productVersion);

}
