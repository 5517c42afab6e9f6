/*
 * Presents an installable unit of the Update Manager itself as a fix. Its display name, group, fix
 * ID and single target product come from the unit's version segments and fix number. The three
 * version strings are captured once per instance, and every name-building method reads those
 * strings rather than the version directly. For version 11.0.3 and fix number 5, the name is
 * "Update Manager 11.0 Fix 5 (Not Uninstallable)", the fix ID is "SUM_11.0_Fix5" and the target
 * product is "SUM_11.0.3".
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.ITargetProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateManagerFixUnit extends FixUnit {

    private static final String UPDATE_MANAGER = "Update Manager";
    /**
     * These initializers run after the superclass constructor returns, so the first three version
     * segments are read once per object and never refreshed afterwards.
     */
    String versionMajor = String.valueOf(getVersion().getSegment(0));
    String versionMinor = String.valueOf(getVersion().getSegment(1));
    String versionMicro = String.valueOf(getVersion().getSegment(2));

    public static final String TARGET_PRODUCT_NAME = "SUM";

    public UpdateManagerFixUnit(final IInstallableUnit iu,
            final FixUnitState state) {
        this(iu, state, null);
    }

    public UpdateManagerFixUnit(final IInstallableUnit iu,
            final FixUnitState state, final IProfile profile) {
        super(iu, state, profile);
    }

    @Override
    public boolean isNotUninstallable() {
        // Always true, so getName always appends the not-uninstallable suffix.
        return true;
    }

    @Override
    public String getName() {
        return String.format("%s %s.%s Fix %s%s", UPDATE_MANAGER, versionMajor,
                versionMinor, getFixNumber(),
                isNotUninstallable() ? " (Not Uninstallable)" : "");
    }

    @Override
    public String getGroupName() {
        return String.format("%s.%s", "Infrastructure",
                UPDATE_MANAGER);
    }

    @Override
    public String getFixID() {
        return String.format("%s_%s.%s_Fix%s", TARGET_PRODUCT_NAME,
                versionMajor, versionMinor, getFixNumber());
    }

    @Override
    public Collection<ITargetProduct> getTargetProducts() {
        FixTargetProduct ftp = new FixTargetProduct(
                String.format("%s_%s.%s.%s", TARGET_PRODUCT_NAME, versionMajor,
                        versionMinor, versionMicro));
        List<ITargetProduct> targetProducts = new ArrayList<>();
        targetProducts.add(ftp);
        return targetProducts;
    }

    @Override
    public Collection<String> getTargetProductIds() {
        // Collecting into a set first drops duplicate plain forms; with the single product built
        // by getTargetProducts, the result is a one-element list.
        return new ArrayList<>(getTargetProducts().stream()
                .map(ITargetProduct::toPlainForm).collect(Collectors.toSet()));
    }

}
