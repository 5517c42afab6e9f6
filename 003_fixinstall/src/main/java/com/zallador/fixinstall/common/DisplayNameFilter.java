package com.zallador.fixinstall.common;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Filters based on the display name of a fix or by its empower fix ID.
 * This filter checks if each word in the keyword is contained in
 * the display name of the fix, or if the empower fix ID contains the keyword.
 *
 */
public class DisplayNameFilter implements TreeFilter {

    /**
     * Always returns false as this filter is meant for all searches.
     *
     * @param keyword The string to be filtered out.
     * @return false for any input as this filter permits all searches.
     */
    @Override
    public boolean isSelected(String keyword) {
        // Never picked by keyword, so it can only serve as the default when no prefixed filter
        // matches.
        return false;
    }

    /**
     * Creates a predicate to filter FixEntryNodes by their display name or empower fix ID.
     * The filter evaluates if all words in the keyword are present in the display name
     * or if the empower fix ID contains the keyword.
     *
     * @param keyword The search term to filter fixes.
     * @return A predicate that filters FixEntryNodes based on the keyword.
     */
    @Override
    public Predicate<IFixEntryNode> search(String keyword) {
        FixEmpowerIdFilter empowerIdFilter = new FixEmpowerIdFilter();
        // The "id." prefix is added because the Empower ID filter strips its first three
        // characters before matching.
        return searchByDisplayName(keyword).or(empowerIdFilter.search("id." + keyword)) ;
    }

    /**
     * Creates a predicate to filter FixEntryNodes by display name.
     * This checks if all words from the keyword are found within the display name
     * of the FixEntryNode, ignoring case sensitivity.
     *
     * @param keyword The keyword to check against the display names.
     * @return A predicate that tests if a FixEntryNode's display name contains all parts of the keyword.
     */
    public static Predicate<IFixEntryNode> searchByDisplayName(String keyword) {
        // A node matches only if every whitespace-separated word appears in its display name, in
        // any order; "foo  bar" matches "Bar Foo".
        return entry -> {
            // Split the keyword into individual words for matching against the display name.
            return Arrays.stream(keyword.split("\\s+")).allMatch(word ->
                    CoreUtil.containsIgnoreCase(entry.getDisplayName(), word)
            );
        };
    }
}
