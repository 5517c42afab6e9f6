/*
 * Lets the user narrow the fix tree by keyword and then act on the narrowed view. buildPage wraps
 * the tree given through setTree in a FixTreeFilter and queues two renderers. The first is a
 * keyword box, whose input replaces fTree with the filtered tree. The second is a tree box that
 * reads fTree through a supplier. Every answer in the tree box puts the filter's original tree
 * back into the application context. So setTree must come before buildPage, and the keyword step
 * before the tree box.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TreeBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.common.FixTreeFilter;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.function.Supplier;

public class FilterPage extends AbstractFixPage{

     private static final String KEYWORD_RENDERER = "KEYWORD_RENDERER";
     private static final String FILTER_TREE_RENDERER = "FILTER_TREE_RENDERER";

     private String keyword;

    private IFixTree fTree;

    private FixTreeFilter treeFilter;

    public FilterPage(boolean silent) {
        super(silent);
    }

    @Override
    public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
        if(renderer.getName().equals(KEYWORD_RENDERER)) {

            String userInput = renderer.getInputValue();
            // Blank or whitespace-only input keeps the user on the keyword box, and the empty
            // default set in buildKeywordRenderer is refused the same way.
            if (userInput == null || userInput.trim().isEmpty() ) {
               nextFlow = RenderFlowControl.RENDER_INVALID;
            } else {
                keyword = userInput;
                // The filtered tree replaces fTree, which the tree box reads through its supplier,
                // so the box shows the result for this keyword.
                fTree = treeFilter.filterTree(FixTreeFilter.searchFilter(getKeyword()));
                fTree.refreshIndex();

                nextFlow = RenderFlowControl.RENDER_NEXT;
            }
        }

        if(renderer.getName().equals(FILTER_TREE_RENDERER)) {

            String userInput = renderer.getInputValue();
            // A refused F is told once, not again on the next input.
            renderer.setInvalidInput(false, null);
            // Filtering again from inside the filtered view is refused with an error: the filter
            // page the tree box queued for F is taken out again and this view stays as it is.
            if ("F".equalsIgnoreCase(userInput)) {
                removePage(getNextPage());
                renderer.setInvalidInput(true, Messages.Cmdline_FilterTree_twice_Error_label);
                nextFlow = RenderFlowControl.RENDER_INVALID;

            } else if ("B".equalsIgnoreCase(userInput) || "N".equalsIgnoreCase(userInput)) {
                // B and N both leave by removing this page from the previous page's flow; only B
                // calls rollbackChanges, so N keeps what was changed in the filtered view.
                getPreviousPage().removePage(this);
                if ("B".equalsIgnoreCase(userInput)) {
                    treeFilter.rollbackChanges();
                }

                nextFlow = RenderFlowControl.PAGE_PREVIOUS;

            } else if ("X".equalsIgnoreCase(userInput)) {

                getPreviousPage().removePage(this);
                nextFlow = RenderFlowControl.EXIT;
            }

            // Runs for every tree-box answer, including a refused F, so afterwards the context
            // holds the whole original tree again rather than the filtered one.
            IFixTree tree = treeFilter.getOriginalTree();
            tree.refreshIndex();

            application.getContext().setFixTree(tree);
        }

        return nextFlow;
    }

    @Override
    protected void buildPage() {
        treeFilter = new FixTreeFilter(getTree(), application.getContext());

        addRenderer(buildKeywordRenderer(), KEYWORD_RENDERER);

        addRenderer(buildFilteredTreeRenderer(), FILTER_TREE_RENDERER);
    }

    private IRenderer buildFilteredTreeRenderer() {
        logger.debug("->buildFilteredTreeRenderer");
        // The supplier lets the box read fTree when it renders, after the keyword step has
        // replaced the unfiltered tree that was held when this renderer was built.
        TreeBoxRender renderer = new TreeBoxRender((Supplier<IFixTree>) this::getTree, provisionAction);

        renderer.setLabel(Messages.Cmdline_FilteredTree_label);
        logger.debug("->buildFilteredTreeRenderer");
        return renderer;
    }

    private String getKeyword() {
        return keyword;
    }

    private IRenderer buildKeywordRenderer() {
        logger.debug("->buildKeywordRenderer");
        TextBoxRender renderer = new TextBoxRender();
        renderer.setLabel(Messages.Cmdline_Keyword_Label);
        renderer.setDefaultValue("");
        logger.debug("<-buildKeywordRenderer");

        return renderer;
    }

    private IFixTree getTree() {
        return fTree;
    }

    public void setTree(IFixTree tree) {
        this.fTree = tree;
    }
}
