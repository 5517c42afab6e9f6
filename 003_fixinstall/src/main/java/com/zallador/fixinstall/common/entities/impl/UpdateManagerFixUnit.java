/*
 * Presents an Update Manager fix with fixed display, group, id and target-product values built
 * from the major, minor and micro segments and the fix number. It always reports itself as not
 * uninstallable.
 */
package com.zallador.fixinstall.common.entities.impl;

import com.zallador.fixinstall.common.entities.FixUnitState;
import com.zallador.fixinstall.common.entities.ITargetProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateManagerFixUnit extends FixUnit {
	private static final String UPDATE_MANAGER = "Update Manager"; //$NON-NLS-1$
	/**
	 * Field initializers run after the super constructor returns, so p2Unit is already set when
	 * getVersion reads it.
	 */
	String versionMajor = String.valueOf(getVersion().getSegment(0));
	String versionMinor = String.valueOf(getVersion().getSegment(1));
	String versionMicro = String.valueOf(getVersion().getSegment(2));

	public static final String TARGET_PRODUCT_NAME = "SUM";

	public UpdateManagerFixUnit(IInstallableUnit iu, FixUnitState state) {
		this(iu, state, null);
	}

	public UpdateManagerFixUnit(IInstallableUnit iu, FixUnitState state, IProfile profile) {
		super(iu, state, profile);
	}

	@Override
	public boolean isNotUninstallable() {
		// Always true; FixUnit.getName, called during construction, therefore always appends the
		// suffix to the stored name.
		return true;
	}

	@SuppressWarnings("boxing")
	@Override
	public String getDisplayName() {
		return String.format("%s %s.%s Fix %s%s", UPDATE_MANAGER, versionMajor, versionMinor, //$NON-NLS-1$
				getFixNumber(), isNotUninstallable() ? " (Not Uninstallable)" : ""); // static display name
	}

	@Override
	public String getGroupName() {
		return String.format("%s.%s", "Infrastructure", UPDATE_MANAGER); //$NON-NLS-1$
	}

	@Override
	public String getFixID() {
		return String.format("%s_%s.%s_Fix%s", TARGET_PRODUCT_NAME, this.versionMajor, this.versionMinor, //$NON-NLS-1$
				getFixNumber());
	}

	@Override
	public Collection<ITargetProduct> getTargetProducts() {
		FixTargetProduct ftp = new FixTargetProduct(String.format("%s_%s.%s.%s", TARGET_PRODUCT_NAME, //$NON-NLS-1$
				this.versionMajor, this.versionMinor, this.versionMicro));
		List<ITargetProduct> targetProducts = new ArrayList<>();
		targetProducts.add(ftp);
		return targetProducts;

	}

}
