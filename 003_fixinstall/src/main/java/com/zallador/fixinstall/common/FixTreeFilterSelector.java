package com.zallador.fixinstall.common;

import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Class responsible for creation of filters based on the keywords.
 */
public class FixTreeFilterSelector {
	
	/**
	 * Order of insertion sets priority in selectFilter.
	 */
	List<TreeFilter> filters = new ArrayList<>();
	private TreeFilter defaultFilter = new DefaultFilter();
	
	private static FixTreeFilterSelector filterSelector;
	
	/**
	 * Instance of the filter selector
	 * @return the shared filter selector
	 */
	public static FixTreeFilterSelector getInstance() {
		// Lazy creation without synchronization; two threads calling here at the same time could
		// each make their own instance.
		if (filterSelector == null) {
			filterSelector = new FixTreeFilterSelector();
		}
		return filterSelector;
	}
	
	/**
	 * Constructor of the class
	 */
	private FixTreeFilterSelector() {
	}
	
	/**
	 * Adds registry item to list
	 * 
	 * @param filter filter to be added
	 * @return index of the filter
	 */
	public int addFilter(TreeFilter filter) {
		filters.add(filter);
		// indexOf gives the first equal entry, so adding a filter that is already present returns
		// the earlier index. Removing a filter shifts the indices of all later ones.
		return filters.indexOf(filter);
	}
	
	/**
	 * Remove a filter by index
	 * @param id of the filter
	 */
	public void removeFilter(int id) {
		filters.remove(id);
	}
	
	/**
	 * Set default filter
	 * @param filter filter used when no other filter is selected
	 */
	public void setDefault(TreeFilter filter) {
		defaultFilter = filter;
	}
	
	/**
	 * Get default filter
	 * @return default filter
	 */
	public TreeFilter getDefaultFilter() {
		return defaultFilter;
	}
	
	/**
	 * Creates filter based on given keyword.
	 * If there is no filter matching given criteria, default filter is returned 
	 * 
	 * @param keyword criteria by which fixes are filtered
	 * @return corresponding filter
	 */
	public Predicate<IFixEntryNode> selectFilter(String keyword) {
		for (TreeFilter filter : filters) {
			if (filter.isSelected(keyword)) {
				return filter.search(keyword);
			}
		}
		
		return defaultFilter.search(keyword);
	}
	
	/**
	 * Filter that matches every entry, used until a default filter is set
	 */
	private static class DefaultFilter implements TreeFilter {

		@Override
		public boolean isSelected(String keyword) {
			return false;
		}

		@Override
		public Predicate<IFixEntryNode> search(String keyword) {
			return itme -> true;
		}
	}
	
}
