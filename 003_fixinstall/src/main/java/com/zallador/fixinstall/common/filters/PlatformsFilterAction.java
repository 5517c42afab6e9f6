/*
 * Keeps fixes whose target platforms match according to EnvironmentUtil.isPlatformMatch, after
 * which the base verify reports, with this platform message, each requested fix that is no longer
 * present.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.core.utils.EnvironmentUtil;

import java.util.Set;
import java.util.function.Predicate;

public class PlatformsFilterAction extends AbstractFilterAction {

    public PlatformsFilterAction(Set<String> fixesForInstall) {
        this.fixesForInstall = fixesForInstall;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> EnvironmentUtil.isPlatformMatch(f.getTargetPlatforms(), null);
    }


    @Override
    public String getFailureMessage() {
        return "You have selected %s, but it is not available for your target platform.";
    }

}
