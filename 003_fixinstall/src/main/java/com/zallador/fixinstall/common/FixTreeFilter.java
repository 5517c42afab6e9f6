package com.zallador.fixinstall.common;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.tree.FixEntryNode;
import com.zallador.fixinstall.app.tree.FixGroupNode;
import com.zallador.fixinstall.app.tree.FixTree;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Provides filtering mechanism for the fixes, usually used during searching
 */
public class FixTreeFilter {

	/**
	 * Initial tree used as source for search
	 */
	private final IFixTree tree;
	
	/**
	 * Selection state of the nodes of the initial tree
	 */
	private Map<IFixNode, SelectMode> previouslySelected = new HashMap<>();
	
	private final AppContext ctx;
	
	/**
	 * This registration shares one selector for the whole JVM, so filters added here affect every
	 * user of getInstance.
	 */
	private static final FixTreeFilterSelector filterSelector = FixTreeFilterSelector.getInstance();
	
	static {
		filterSelector.setDefault(new DisplayNameFilter());
		// Order matters: selectFilter takes the first filter whose isSelected is true, so
		// QueryFilter is asked before the others.
		filterSelector.addFilter(new QueryFilter(filterSelector));
		filterSelector.addFilter(new FixIdFilter());
		filterSelector.addFilter(new FixEmpowerIdFilter());
		filterSelector.addFilter(new FixProductFilter());
		filterSelector.addFilter(new FixTypeFilter());
	}
	
	/**
	 * Constructor of the class.
	 * 
	 * @param tree original fix tree
	 * @param ctx application context
	 */
	public FixTreeFilter(IFixTree tree, AppContext ctx) {
		this.tree = tree;
		this.ctx = ctx;
	}
	
	/**
	 * Get the original fix tree of the filter.
	 * 
	 * @return tree original fix tree
	 */
	public IFixTree getOriginalTree() {
		return tree;
	}
	
	/**
	 * Create a filtered copy of the fix tree.
	 * 
	 * @param filter filter which to apply
	 * @return filtered copy of the fix tree
	 */
	public IFixTree filterTree(Predicate<IFixEntryNode> filter) {
		// The selection state is saved before the clones are made, so rollbackChanges can restore
		// the original tree after selections are made in the filtered copy.
		saveSelectionState(tree);
		
		FixTree filtered = new FixTree(new FixGroupNode("All fixes"));
		// Assumes the tree is a FixTree; any other IFixTree makes this cast throw.
		for (IFixEntryNode entry : ((FixTree) tree).getIndexedNodesWithoutGroups()) {
			if (filter.test(entry)) {
				FixEntryNode clone = filtered.addClonedFixEntry(entry);
				if (SelectMode.SELECTED == entry.getSelectMode()) {
					clone.selectNode();
				}
				// Links each clone to its source entry, presumably so selection changes in the
				// filtered copy can be traced back.
				clone.setLinkNode(entry);
			}
		}
		
		// Index and relations are rebuilt once, after all entries are added, and not after every
		// entry.
		filtered.refreshIndex();
		filtered.refreshRelation(ctx);

		return filtered;
	}
	
	/**
	 * Creates filter based on the keyword.
	 * 
	 * @param keyword matching criteria
	 * @return search filter
	 */
	public static Predicate<IFixEntryNode> searchFilter(String keyword) {
		return filterSelector.selectFilter(keyword);
	}
	
	/**
	 * Save the selection state before filtering the tree.
	 * @param tree tree whose selection state is saved
	 */
	private void saveSelectionState(IFixTree tree) {
		previouslySelected.clear();
		tree.getIndexedNodes().forEach(entry -> {
			// The returned previous mode is not used.
			SelectMode mode = previouslySelected.put(entry, entry.getSelectMode());
		});
	}
	
	/**
	 * Apply the selection state of the original tree.
	 */
	public void rollbackChanges() {
		previouslySelected.forEach((entry, state) -> entry.setSelectMode(state));
	}
}
