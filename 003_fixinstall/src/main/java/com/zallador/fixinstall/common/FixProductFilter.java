package com.zallador.fixinstall.common;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.function.Predicate;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Filter responsible for filter fixes which are belong to any of products.
 *
 */
public class FixProductFilter implements TreeFilter {

    /**
     * Checks if the given keyword contains the "wMProduct." prefix.
     *
     * @param keyword The search term to check.
     * @return true if the keyword contains "wMProduct." (case-insensitive);
     *         otherwise, false.
     */
    @Override
    public boolean isSelected(String keyword) {
        // Matches the prefix anywhere in the keyword, case-insensitively.
        return CoreUtil.containsIgnoreCase(keyword, "wMProduct."); // Check if the keyword contains "wMProduct."
    }

    /**
     * Creates a predicate to filter FixEntryNodes by their target product.
     * Each predicate checks if the target product associated with a FixEntryNode
     * contains the keyword ignoring case sensitivity.
     *
     * @param keyword The search term to filter fixes.
     * @return A predicate that filters FixEntryNodes based on the provided keyword.
     */
    @Override
    public Predicate<IFixEntryNode> search(String keyword) {
        return entry -> {
            IInstallableUnit iu = entry.getIU(); // Get the installable unit from the entry
            // The keyword is matched whole, including any "wMProduct." prefix, against the target
            // product property.
            String idVer = iu.getProperty("com.zallador.wm.fix.targetProduct"); // Retrieve the target product property
            // Whether a unit without this property matches depends on how the containment check
            // treats a null value.
            return CoreUtil.containsIgnoreCase(idVer, keyword); // Check if the keyword matches ignoring case
        };
    }
}
