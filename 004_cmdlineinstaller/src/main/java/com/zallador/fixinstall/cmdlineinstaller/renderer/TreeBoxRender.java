/*
 * Renders an indexed fix tree as a numbered checklist and interprets the user's reply to it.
 * getRenderMessage loads the tree from the supplier if none was given, then picks the header, the
 * status column and the navigation bar by provision action. It lists every indexed node through
 * constructTree and getRenderMessageForFixNode, and sets the default reply. validateInput maps a
 * number back to the same list position and toggles that node, notifying the registered listener
 * on success. Letters either navigate or insert a readme or filter page, built on the same tree,
 * after the current page.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.app.tree.SelectMode;
import com.zallador.fixinstall.cmdlineinstaller.pages.FilterPage;
import com.zallador.fixinstall.cmdlineinstaller.pages.IFixPage;
import com.zallador.fixinstall.cmdlineinstaller.pages.PrintReadmesPage;
import com.zallador.fixinstall.cmdlineinstaller.pages.SaveReadmePage;
import com.zallador.fixinstall.cmdlineinstaller.pages.ViewReadmePage;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;

public class TreeBoxRender extends AbstractRenderer {

    private IFixTree tree = null;
    private ProvisionAction provisionAction;
    private String label;
	/**
	 * When false, the REVERT layout shows a not-revertable notice and a bar without the next
	 * option, the default reply becomes "H", and "F" is rejected as invalid input.
	 */
	private boolean isAvailableSession = true;
	private String availSizeToInstall;
	/**
	 * The total and needed size texts are printed by addInfos only when they are non-empty; null
	 * or "" leaves the line out.
	 */
	private String totalSizeLabelTest;
	private String needSizeLabelTest;
    /**
     * Read lazily by the first getRenderMessage call when no tree was passed in, and cached in
     * tree afterwards.
     */
    private Supplier<IFixTree> treeSupplier;

    /**
     * Holds at most one listener, because addValueChangedListener clears the list before adding.
     */
    ArrayList<IValueChangedListener> valueChangedListeners = new ArrayList<IValueChangedListener>();

    public TreeBoxRender(IFixTree tree, ProvisionAction provisionAction) {
        super(RenderType.INTERACTIVE);
        this.tree = tree;
        // View available fixes (INVALID) lists its tree as the view of installed fixes does.
        this.provisionAction = provisionAction == ProvisionAction.INVALID ? ProvisionAction.VIEW : provisionAction;
    }

    /**
     * The tree stays null until the first render pulls it from the supplier, and the action is
     * kept exactly as given.
     */
    public TreeBoxRender(Supplier<IFixTree> treeSupplier, ProvisionAction provisionAction) {
        super(RenderType.INTERACTIVE);
        this.treeSupplier = treeSupplier;
        this.provisionAction = provisionAction;
    }

    /**
     * With neither a tree nor a supplier, constructTree writes no rows and validateInput sees an
     * empty list, so every number is rejected.
     */
    public TreeBoxRender(ProvisionAction provisionAction) {
        super(RenderType.INTERACTIVE);
        this.provisionAction = provisionAction;
    }

    @Override
    public String getRenderMessage() {
        logger.debug("->getRenderMessage");
        // Only the first render calls the supplier; later renders reuse the cached tree even if
        // the supplier would now return another one.
        if (tree == null && treeSupplier != null) {
            tree = treeSupplier.get();
        }

        StringBuilder buffer = new StringBuilder();

        // The label is appended as is, so setLabel must run before rendering or the text "null" is
        // printed.
        buffer.append("\n\n").append(label).append("\n\n");

        // INSTALL, CREATE_SCRIPT and REVERT share one layout; REVERT only changes the header word
        // to "Select?".
        if (this.provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.CREATE_SCRIPT || provisionAction == ProvisionAction.REVERT) {
            buffer.append(provisionAction == ProvisionAction.REVERT ? "Select?   Fix Name" : "Install?   Fix Name");
            buffer.append('\n');
            buffer.append("---------- --------");
            buffer.append('\n');
            constructTree(buffer);
            buffer.append('\n');
            addInfos(buffer);
			if (isAvailableSession()) {
				buffer.append(NavBarRender.getBiDirSavePrintReadmeMessage());
			} else{
				if(isAvailableSession()){
					buffer.append(NavBarRender.getBiDirSavePrintReadmeMessage());
				}else{
					buffer.append(" *** The selected state is not revertable! ***\n");
					buffer.append(NavBarRender.getBiDirWitoutNextSavePrintReadmeMessage());
				}
			}

		} else if (this.provisionAction == ProvisionAction.IMAGE) {
            buffer.append("Image?     Fix Name");
            buffer.append('\n');
            buffer.append("---------- --------");
            buffer.append('\n');
            constructTree(buffer);
            buffer.append('\n');
            addInfos(buffer);
            buffer.append(NavBarRender.getBiDirSavePrintReadmeMessage());
        } else if (this.provisionAction == ProvisionAction.UNINSTALL) {
            buffer.append("UnInstall?   Fix Name");
            buffer.append('\n');
            buffer.append("----------   --------");
            buffer.append('\n');
            constructTree(buffer);
            buffer.append('\n');
            buffer.append(NavBarRender.getBiDirSavePrintReadmeMessage());
        } else if (this.provisionAction == ProvisionAction.VIEW) {
            buffer.append("  Fix Name");
            buffer.append('\n');
            buffer.append("------------");
            buffer.append('\n');
            constructTree(buffer);
            buffer.append('\n');
            buffer.append(NavBarRender.getHomeExitMessage());
        }

		// The default reply follows the action: REVERT without an available session gives "H",
		// VIEW gives "X", and every other case, REVERT with a session included, gives "N".
		if (provisionAction == ProvisionAction.REVERT && !isAvailableSession()) {
			setDefaultValue("H");
		} else if (provisionAction == ProvisionAction.VIEW) {
			setDefaultValue("X");
		} else {
			setDefaultValue("N");
		}
        logger.debug("<-getRenderMessage");
        return buffer.toString();
    }

    /**
     * Appends each non-empty size text on its own CRLF-terminated line, in the order total,
     * needed, available.
     */
    private void addInfos(StringBuilder buffer) {
		if (totalSizeLabelTest != null && !totalSizeLabelTest.equals("")) {
			buffer.append(totalSizeLabelTest);
			buffer.append("\r\n");
		}
		if (needSizeLabelTest != null && !needSizeLabelTest.equals("")) {
			buffer.append(needSizeLabelTest);
			buffer.append("\r\n");
		}
		if (availSizeToInstall != null && !availSizeToInstall.equals("")) {
			buffer.append(availSizeToInstall);
			buffer.append("\r\n");
		}
	}

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Writes one line per indexed node. List position i is shown as row i+1, and validateInput
     * subtracts 1 from the typed number to reach the same node.
     */
    protected void constructTree(StringBuilder buffer) {
        logger.debug("->constructTree");
        if (tree == null) {
            return;
        }

        List<IFixNode> fixNodes = tree.getIndexedNodes();
        for (int i = 0; i < fixNodes.size(); i++) {
            buffer.append(getRenderMessageForFixNode(fixNodes.get(i), i));
            buffer.append('\n');
        }
        logger.debug("<-constructTree");
    }

    /**
     * Builds one row from a padded row number, a status box (left out for VIEW), one indent step
     * per tree level and the display or group name.
     */
    private String getRenderMessageForFixNode(IFixNode fixNode, int index) {
        StringBuilder buffer = new StringBuilder();
        LineFormatter formatter = new LineFormatter();

        // Row numbers are 1-based: index 0 gives "1)", which is padded to "1)     " (7
        // characters), or to "1) " in VIEW.
        String rowIndex = (index + 1) + ")";

        if (provisionAction == ProvisionAction.VIEW)
            formatter.addFiled(new RightPaddedField(rowIndex, 3));
        else
            formatter.addFiled(new RightPaddedField(rowIndex, 7));

        String statusBox = null;

        // A group shows "[X]" when fully selected and "[#]" when partly selected, but only when it
        // is selectable; any other group shows "[ ]".
        if (fixNode instanceof IFixGroupNode) {
            IFixGroupNode groupNode = (IFixGroupNode) fixNode;
            if (groupNode.isSelectable() && groupNode.getSelectMode() == SelectMode.SELECTED) {
                statusBox = "[X]";
            } else if (groupNode.isSelectable() && groupNode.getSelectMode() == SelectMode.PARTIAL_SELECTED) {
                statusBox = "[#]";
            } else {
                statusBox = "[ ]";
            }
        } else if (fixNode instanceof IFixEntryNode) {
            IFixEntryNode leaf = (IFixEntryNode) fixNode;

            // For these actions an installed entry always shows "[I]", whatever its select mode.
            // "[X]" needs both SELECTED and available.
            if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.CREATE_SCRIPT || provisionAction == ProvisionAction.REVERT) {
				if (leaf.isInstalled()) {
                    statusBox = "[I]";
                } else if (leaf.getSelectMode() == SelectMode.SELECTED && leaf.isAvailable()) {
                    statusBox = "[X]";
                } else {
                    statusBox = "[ ]";
                }

            } else if (provisionAction == ProvisionAction.IMAGE) {
                if (leaf.isImaged()) {
                    statusBox = "[I]";
                } else if (leaf.getSelectMode() == SelectMode.SELECTED && leaf.isAvailable()) {
                    statusBox = "[X]";
                } else {
                    statusBox = "[ ]";
                }
            } else if (provisionAction == ProvisionAction.UNINSTALL) {
                // When uninstalling, only entries that are both selected and installed show "[X]".
                if (leaf.getSelectMode() == SelectMode.SELECTED && leaf.isInstalled()) {
                    statusBox = "[X]";
                } else {
                    statusBox = "[ ]";
                }
            }
        }

        // statusBox is still null for VIEW, so the status column is added only for the other
        // actions.
        if (provisionAction != ProvisionAction.VIEW)
            formatter.addFiled(new RightPaddedField(statusBox, 4));

        // The loop runs level+1 times. A level-0 node gets 2 spaces of indent and a level-2 node
        // gets 6.
        for (int level = fixNode.getLevel(); level >= 0; level--) {
            formatter.addFiled(new RightPaddedField("  ", 2));
        }

        String nameField = null;
        if (fixNode instanceof IFixEntryNode) {
            IFixEntryNode leaf = (IFixEntryNode) fixNode;
            nameField = leaf.getDisplayName();
        } else if (fixNode instanceof IFixGroupNode) {
            IFixGroupNode branch = (IFixGroupNode) fixNode;
            nameField = branch.getGroupName();
        }
        // A length of 0 turns padding off, so the name is emitted unchanged at the end of the row.
        formatter.addFiled(new RightPaddedField(nameField, 0));

        buffer.append(formatter.format());
        return buffer.toString();
    }

    /**
     * Interprets inputValue. A number from 1 to the row count toggles that node, letters navigate
     * or insert pages, and anything else is logged and returns RENDER_INVALID.
     */
    @Override
    public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
        logger.debug("->validateInput");
        List<?> list = null;

        // Unlike getRenderMessage this reads the tree field directly, so until a render has
        // loaded the tree from any supplier it sees no rows.
        list = tree == null ? new ArrayList<IFixNode>() : tree.getIndexedNodes();

        // For example, "3" passes the range check when the list holds at least 3 nodes and toggles
        // the node at index 2; "0" or a number past the end is logged as invalid.
        if (CoreUtil.isNumeric(inputValue)) {
            int selection = Integer.parseInt(inputValue);
            if (selection >= 1 && selection <= list.size()) {
                IStatus status = null;
                // In REVERT, an entry is made selectable and reset to NOT_SELECTED, and a group is
                // made unselectable, before toggleNode runs on it.
                if (provisionAction == ProvisionAction.REVERT) {
                    IFixNode node = (IFixNode) list.get(selection - 1);
                    if (node instanceof IFixEntryNode) {
                        node.setSelectable(true);
                        node.setSelectMode(SelectMode.NOT_SELECTED);
                    }

                    if (node instanceof IFixGroupNode) {
                        node.setSelectable(false);
                    }
                }

                // A successful toggle returns RENDER_VALID and notifies the listener; a failed
                // status is logged and returns RENDER_INVALID.
                status = tree.toggleNode(selection - 1);
                if (status.isOK()) {
                    nextFlow = RenderFlowControl.RENDER_VALID;
                    notifyValueChangedListeners();
                } else {
                    logger.error(getClass(), status);
                    nextFlow = RenderFlowControl.RENDER_INVALID;
                }
            } else {
                logger.error(Messages.TreeBoxRender_INVALID_INPUT + selection);
                nextFlow = RenderFlowControl.RENDER_INVALID;
            }
        } else if (inputValue.equalsIgnoreCase("N")) {
            nextFlow = RenderFlowControl.RENDER_NEXT;
            cleanNextPage();
        } else if (inputValue.equalsIgnoreCase("B")) {
            nextFlow = RenderFlowControl.PAGE_PREVIOUS;
            cleanNextPage();
        } else if (inputValue.equalsIgnoreCase("S")) {
            // S, P and V each insert their readme page right after this page, built on the current
            // tree and the application's silent flag, then move on to it.
            SaveReadmePage saveReadmePageToInsert = new SaveReadmePage(page.getApplication().isSilentInstall());
            saveReadmePageToInsert.setTree(tree);
            page.insertPage(saveReadmePageToInsert);
            nextFlow = RenderFlowControl.RENDER_NEXT;
        } else if (inputValue.equalsIgnoreCase("P")) {
            PrintReadmesPage printReadmePageToInsert = new PrintReadmesPage(page.getApplication().isSilentInstall());
            printReadmePageToInsert.setTree(tree);
            page.insertPage(printReadmePageToInsert);
            nextFlow = RenderFlowControl.RENDER_NEXT;
        } else if (inputValue.equalsIgnoreCase("V")) {
            ViewReadmePage viewReadmePageToInsert = new ViewReadmePage(page.getApplication().isSilentInstall());
            viewReadmePageToInsert.setTree(tree);
            page.insertPage(viewReadmePageToInsert);
            nextFlow = RenderFlowControl.RENDER_NEXT;
		} else if (inputValue.equalsIgnoreCase("F") && isAvailableSession()) {
			FilterPage filterPageToInsert = new FilterPage(page.getApplication().isSilentInstall());
			filterPageToInsert.setTree(tree);
			page.insertPage(filterPageToInsert);
			nextFlow = RenderFlowControl.RENDER_NEXT;
        } else if (inputValue.equalsIgnoreCase("X")) {
            nextFlow = RenderFlowControl.EXIT;
        } else if (inputValue.equalsIgnoreCase("H")) {
            nextFlow = RenderFlowControl.PAGE_HOME;
        } else {
            logger.error(Messages.TreeBoxRender_INVALID_INPUT + inputValue);
            nextFlow = RenderFlowControl.RENDER_INVALID;
            cleanNextPage();
        }

        logger.debug("<-validateInput");
        return nextFlow;
    }

    /**
     * Replaces any listener registered earlier, so only the last one passed here is notified.
     */
    public void addValueChangedListener(IValueChangedListener lsnr) {
        valueChangedListeners.clear();
        valueChangedListeners.add(lsnr);
    }

    private void notifyValueChangedListeners() {
        for (IValueChangedListener lsnr : valueChangedListeners) {
            lsnr.valueChanged();
        }
    }

    /**
     * Removes the next page only when it is a save, view or print readme page; any other next page
     * is kept.
     */
    private void cleanNextPage() {
        IFixPage nextPage = page.getNextPage();
        if (nextPage instanceof SaveReadmePage || nextPage instanceof ViewReadmePage || nextPage instanceof PrintReadmesPage) {
            page.removePage(nextPage);
        }
    }

	/**
	 * One piece of a formatted row that renders itself to text.
	 */
	interface FormatableField {

        public String format();
    }

    /**
     * Concatenates its fields in the order they were added to build a single row.
     */
    static class LineFormatter {

        List<FormatableField> fields = new ArrayList<FormatableField>();

        public LineFormatter() {
		}

        public String format() {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < fields.size(); i++) {
                buffer.append(fields.get(i).format());
            }
            return buffer.toString();
        }

        public void addFiled(FormatableField field) {
            fields.add(field);
        }
    }

    /**
     * Pads its value with trailing spaces up to length and never truncates, so "123)" stays whole
     * in a 3-wide field. A length of 0 returns the value unchanged, null included.
     */
    static class RightPaddedField implements FormatableField {

        String value = null;

        int length;

        public RightPaddedField(String value, int length) {
            this.value = value;
            this.length = length;
        }

        public String format() {
            if (length == 0) {
                return value;
            }
            StringBuilder buf = new StringBuilder();
            buf.append(this.value);
            while (buf.length() < length) {
                buf.append(' ');
            }
            return buf.toString();
        }
    }

	/**
	 * These size texts appear under the tree only for the INSTALL, CREATE_SCRIPT, REVERT and IMAGE
	 * layouts.
	 */
	public void setAvailLabelText(String strAvailSizeToInstall) {
		availSizeToInstall = strAvailSizeToInstall;
	}
	
	public void setTotalSizeLabelText(String strTotalSizeLabelTest) {
		totalSizeLabelTest = strTotalSizeLabelTest;
	}

	public void setNeededSizeLabelText(String strNeedSizeLabelTest) {
		needSizeLabelTest = strNeedSizeLabelTest;
	}

	public boolean isAvailableSession() {
		return isAvailableSession;
	}
	
	public void setAvailableSession(boolean isAvailableSession) {
		this.isAvailableSession = isAvailableSession;
	}
}
