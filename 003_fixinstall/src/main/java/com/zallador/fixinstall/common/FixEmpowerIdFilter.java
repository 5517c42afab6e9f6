package com.zallador.fixinstall.common;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.function.Predicate;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Filters based on the Empower ID associated with a fix.
 * This filter checks if the empower ID of a fix contains the keyword
 * after the "id." prefix is removed. The comparison is case-insensitive.
 *
 */
public class FixEmpowerIdFilter implements TreeFilter {

    /**
     * Its length decides how many leading characters search removes.
     */
    private static final String ID = "id.";

    /**
     * Checks if the given keyword contains the "id." prefix.
     *
     * @param keyword The search term to check.
     * @return true if the keyword contains "id." (case-insensitive);
     *         otherwise, false.
     */
    @Override
    public boolean isSelected(String keyword) {
        // Matches "id." anywhere in the keyword, not only at the start.
        return CoreUtil.containsIgnoreCase(keyword, ID); // Check if the keyword contains "id."
    }

    /**
     * Creates a predicate to filter FixEntryNodes by their Empower ID.
     * The predicate checks if the Empower ID contains the keyword after
     * the "id." prefix is removed, performing a case-insensitive match.
     *
     * @param keyword The search term to filter fixes.
     * @return A predicate that filters FixEntryNodes based on the Empower ID.
     */
    @Override
    public Predicate<IFixEntryNode> search(String keyword) {
        // Removes the first three characters whatever they are, so the keyword must begin with the
        // prefix; a shorter keyword throws.
        String keywordId = keyword.substring(ID.length()); // Remove the prefix "id."
        return entry -> {
            IInstallableUnit iu = entry.getIU(); // Get the installable unit from the entry
            String idVer = iu.getProperty("com.zallador.fix.empowerFixId"); // Retrieve the Empower ID property
            return CoreUtil.containsIgnoreCase(idVer, keywordId); // Check if the keyword matches ignoring case
        };
    }
}
