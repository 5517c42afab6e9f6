package com.zallador.fixinstall.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The installed fixes found for backup deletion, each with its install timestamp: the fixes
 * whose backup may be deleted, and the immutable ones whose backup is kept (fixes that target
 * more than one product).
 */
public class DeleteBackupFixes {

	private final Map<IInstallableUnit, Long> fixesForDeleteBackup;
	private final Map<IInstallableUnit, Long> imutableFixesForDeleteBackup;

	public DeleteBackupFixes() {
		fixesForDeleteBackup = new HashMap<>();
		imutableFixesForDeleteBackup = new HashMap<>();
	}

	/**
	 * Copies the two maps of the given object.
	 */
	public DeleteBackupFixes(DeleteBackupFixes other) {
		// New maps with the same units and timestamps; later adds to either object do not reach
		// the other.
		fixesForDeleteBackup = new HashMap<>(other.fixesForDeleteBackup);
		imutableFixesForDeleteBackup = new HashMap<>(other.imutableFixesForDeleteBackup);
	}

	public void addFix(IInstallableUnit iu, long timestamp) {
		// Adding a unit again replaces its timestamp.
		fixesForDeleteBackup.put(iu, timestamp);
	}

	public void addImmutableFix(IInstallableUnit iu, long timestamp) {
		imutableFixesForDeleteBackup.put(iu, timestamp);
	}

	public Map<IInstallableUnit, Long> getFixesForDeleteBackup() {
		return fixesForDeleteBackup;
	}

	public Map<IInstallableUnit, Long> getImutableFixesForDeleteBackup() {
		return imutableFixesForDeleteBackup;
	}

	public Set<IInstallableUnit> getSetOfFixesForDeleteBackup() {
		// A copy, so changing the returned set leaves the map unchanged.
		return new HashSet<>(fixesForDeleteBackup.keySet());
	}

	public Set<IInstallableUnit> getSetOfImutableFixesForDeleteBackup() {
		return new HashSet<>(imutableFixesForDeleteBackup.keySet());
	}

	/**
	 * @return the install timestamp of the fix from either map, 0 when it is in neither
	 */
	public long getTimestamp(IInstallableUnit iu) {
		Long timestamp = fixesForDeleteBackup.get(iu);
		// A unit in both maps gets the timestamp from the deletable map.
		if (timestamp == null) {
			timestamp = imutableFixesForDeleteBackup.get(iu);
		}
		// An unknown unit cannot be told apart from one stored with timestamp 0.
		return timestamp == null ? 0 : timestamp;
	}
}
