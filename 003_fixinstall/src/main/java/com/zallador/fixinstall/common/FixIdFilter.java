package com.zallador.fixinstall.common;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.function.Predicate;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Filters fixes based on their IDs and versions.
 *
 */
public class FixIdFilter implements TreeFilter {

    /**
     * Checks if the given keyword contains the "wMFix." prefix.
     *
     * @param keyword The search term to check.
     * @return true if the keyword contains "wMFix." (case-insensitive);
     *         otherwise, false.
     */
    @Override
    public boolean isSelected(String keyword) {
        return CoreUtil.containsIgnoreCase(keyword, "wMFix."); // Check if the keyword contains "wMFix."
    }

    /**
     * Searches for fixes based on the provided keyword.
     * This creates a predicate that checks if the fix's ID and version contains the keyword,
     * ignoring case differences.
     *
     * @param keyword The search term to filter fixes.
     * @return A predicate that filters FixEntryNodes based on the provided keyword.
     */
    @Override
    public Predicate<IFixEntryNode> search(String keyword) {
        // Matches against "id_version" text, so a keyword may hold part of the id, the version, or
        // both.
        return entry -> {
            IInstallableUnit iu = entry.getIU(); // Get the installable unit from the entry
            // For example id "wMFix.X" with version "1.0.0" gives "wMFix.X_1.0.0".
            String idVer = iu.getId() + "_" + iu.getVersion(); // Construct the ID with version
            return CoreUtil.containsIgnoreCase(idVer, keyword); // Check if the keyword matches ignoring case
        };
    }
}
