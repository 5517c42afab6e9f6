/*
 * Gathers candidate fix installable units, compares them with the installed set and narrows the
 * list. The constructor records installed id to version. add drops units older than the installed
 * version, and drops EM fixes with no license during online install or image creation unless the
 * repository is a mirror. In LATEST mode add keeps only the highest version per id and first three
 * version segments. excludeSubFixes and filterFixes then remove more units from the same list that
 * getCollection returns.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.FixRepo;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.impl.FixUnit;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixTreeProcessor;
import com.zallador.fixinstall.framework.ISharedContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class FixCollection {
	public enum Mode {
		LATEST, ALL
	};

	Mode mode;
	Collection<IInstallableUnit> ius;
	/**
	 * Keyed by id, "_" and the first three version segments; used only in LATEST mode.
	 */
	Map<String, IInstallableUnit> iusMap = new HashMap<String, IInstallableUnit>();
	/**
	 * If installedIUs has an id twice, the last version seen is kept.
	 */
	Map<String, Version> installediusMap = new HashMap<String, Version>();
	AppContext appContext;

	public FixCollection(Mode mode, Collection<IInstallableUnit> installedIUs,
			AppContext appContext) {
		this.appContext = appContext;
		this.mode = mode;
		ius = new ArrayList<IInstallableUnit>();
		iusMap = new HashMap<String, IInstallableUnit>();

		for (Iterator<IInstallableUnit> it = installedIUs.iterator(); it
				.hasNext();) {
			IInstallableUnit unit = it.next();
			installediusMap.put(unit.getId(), unit.getVersion());
		}
	}

	public void addAll(Collection<IInstallableUnit> ius) {
		for (IInstallableUnit iu : ius) {
			add(iu);
		}
	}

	public void add(IInstallableUnit iu) {
		if (installediusMap.containsKey(iu.getId())) {
			// Only strictly older versions are rejected; a unit equal to the installed version is
			// kept.
			if (iu.getVersion().compareTo(installediusMap.get(iu.getId())) < 0)
				return;
		}

		if (appContext.getAction() == AppAction.INSTALL_ONLINE || appContext.getAction() == AppAction.CREATE_IMAGE) {
			if (CoreUtil.isEMFix(iu)) {
				if (appContext.getEmpowerSession().hasEMLicense(iu) == false
						&& appContext.getFixRepo().getRepoType() != FixRepo.RepoType.MIRROR) {
					// Online mode without an EM license and not a mirror
					// repository -> don't add the EM fix to the collection.
					return;
				}
			}
		}

		if (mode == Mode.LATEST) {
			// Needs at least three dot-separated parts, or indexing throws
			// ArrayIndexOutOfBoundsException. Example: id "f" with "1.2.3.v1" gives key "f_1.2.3",
			// and a later "1.2.3.v2" replaces that unit if it compares greater.
			String[] majorMinorSP = iu.getVersion().toString().split("\\.");

			String majorMinorSPVersion = majorMinorSP[0] + "."
					+ majorMinorSP[1] + "." + majorMinorSP[2];

			String idMajorMinorSPVersion = iu.getId() + "_"
					+ majorMinorSPVersion;

			IInstallableUnit currentLatest = iusMap.get(idMajorMinorSPVersion);
			if (currentLatest == null) {
				ius.add(iu);
				iusMap.put(idMajorMinorSPVersion, iu);

			} else {
				int c = iu.getVersion().compareTo(currentLatest.getVersion());
				// On equal versions the unit seen first stays.
				if (c > 0) {
					ius.remove(currentLatest);
					ius.add(iu);
					iusMap.put(idMajorMinorSPVersion, iu);

				}
			}

		} else if (mode == Mode.ALL) {
			// ALL mode adds every unit, duplicates included.
			ius.add(iu);
		}

	}

	/**
	 * Removes a sub-fix if its super-fix is in this collection, if the target installation reports
	 * the super-fix installed, or if an installed fix named by its super-fix name property has a
	 * newer version.
	 */
	public void excludeSubFixes(InstallationImpl targetInstallation) {

		Map<String, IInstallableUnit> superFixes = new HashMap<String, IInstallableUnit>();
		Map<String, IInstallableUnit> subFixes = new HashMap<String, IInstallableUnit>();

		for (IInstallableUnit iu : ius) {

			if (CoreUtil.getSubFixProp(iu) != null) {
				// The "id_version" key must match the super-fix property value for the lookup
				// below to find it.
				superFixes.put(iu.getId() + "_" + iu.getVersion(), iu);
			}

			if (CoreUtil.getSuperFixProp(iu) != null) {
				subFixes.put(iu.getId() + "_" + iu.getVersion(), iu);
			}

		}

		for (Map.Entry<String, IInstallableUnit> entry : subFixes.entrySet()) {
			String superFix = CoreUtil.getSuperFixProp(entry.getValue());
			IInstallableUnit superFixIU = superFixes.get(superFix);
			String fixId = CoreUtil.getSuperFixNameProp(entry.getValue());
			if (superFixIU != null || targetInstallation.isFixInstalled(superFix) || ifSubFixIsOlderThanInstalledSuperFix(entry, fixId)) {
				ius.remove(entry.getValue());
			}

		}

	}

	/**
	 * False when fixId is null or not installed; otherwise true only if the sub-fix version is
	 * strictly lower.
	 */
	private boolean ifSubFixIsOlderThanInstalledSuperFix(
			Map.Entry<String, IInstallableUnit> entry, String fixId) {
		return fixId!=null && installediusMap.containsKey(fixId) && entry.getValue().getVersion().compareTo(installediusMap.get(fixId)) < 0;		
	}

	/**
	 * Each processor, in order, sees an unmodifiable view of the units earlier processors left.
	 * The units it returns are removed from both lists, and a null return removes nothing.
	 */
	public void filterFixes(Collection<IFixTreeProcessor> processors,
			ISharedContext context) {

		Collection<IFixUnit> temp = new ArrayList<IFixUnit>();
		for (IInstallableUnit iu : ius) {
			temp.add(new FixUnit(iu, context));
		}

		for (IFixTreeProcessor processor : processors) {
			// this way of having fixUnits is done to keep the interface clean.
			// Otherwise we have
			// to expose Installable units to the FrameWork
			Collection<IFixUnit> toExclude = processor.process(
					Collections.unmodifiableCollection(temp), context);
			if (toExclude != null) {
				for (IFixUnit fixUnit : toExclude) {
					temp.remove(fixUnit);
					// Assumes returned units are the FixUnit objects built above.
					IInstallableUnit iu = ((FixUnit) fixUnit).getIU();
					ius.remove(iu);
				}
			}

		}
	}

	public Collection<IInstallableUnit> getCollection() {
		return ius;
	}

	/**
	 * A shallow copy: adding to or removing from it leaves this collection unchanged.
	 */
	public Collection<IInstallableUnit> getCollectionCopy() {
		Collection<IInstallableUnit> iusCopy = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit iu : ius) {
			iusCopy.add(iu);
		}

		return iusCopy;
	}

	@Override
	public String toString() {
		return ius.toString();
	}

}
