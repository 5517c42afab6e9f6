/*
 * Named processing step that transforms a collection of fix units using the shared context, and
 * tells whether a unit may be reinstalled.
 */
package com.zallador.fixinstall.framework;

import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.Collection;

public interface IFixTreeProcessor {

    String getId();

    Collection<IFixUnit> process(Collection<IFixUnit> nodes, ISharedContext sharedContext);

    boolean isReInstallable(IFixUnit node, ISharedContext sharedContext);
}
