/*
 * Renders a read-only listing of a fix tree in either the "resolved" or the "provisioned" mode,
 * and accepts only the navigation letters offered in that mode. getRenderMessage lists the nodes
 * through constructTree and getRenderMessageForFixNode. In resolved mode, entries are tagged as
 * related or as unresolved with their message; in provisioned mode, entries whose provisioning
 * failed are tagged. It then appends the mode's navigation bar and sets the default reply, and
 * validateInput checks the reply against the same mode and resolved flag. The tree and label must
 * be set before rendering, since constructTree uses the tree without a null check.
 */
package com.zallador.fixinstall.cmdlineinstaller.renderer;

import com.zallador.fixinstall.app.tree.ResolveStatus;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.List;

public class TreeViewRender extends AbstractRenderer
{
    IFixTree tree = null;

    /**
     * Modes are compared with equals in both getRenderMessage and validateInput. Any other value
     * prints only the label and returns nextFlow unchanged.
     */
    public static final String MODE_RESOLVED_VIEW = "resolved";

    public static final String MODE_PROVISIONED_VIEW = "provisioned";

    String label;

    private String mode;
    
    /**
     * In resolved mode, true offers both directions with default "N"; false offers only back, with
     * default "B", and makes "N" invalid.
     */
    boolean resolved = false; 

    
    public TreeViewRender(IFixTree tree, String mode) {
    	super(RenderType.INTERACTIVE);
    	this.tree = tree;
    	this.mode = mode;
    }
    
    public TreeViewRender(IFixTree tree, String mode, boolean resolved) {
    	super(RenderType.INTERACTIVE);
        this.tree = tree;
        this.mode = mode;
        this.resolved = resolved;
    }     
    public TreeViewRender(String mode) {
    	super(RenderType.INTERACTIVE);
        this.mode = mode;
    }
    
    @Override
    public String getRenderMessage()
    {
        logger.debug("->getRenderMessage");
        StringBuilder buffer = new StringBuilder();

        buffer.append("\n\n").append(label).append("\n\n");

        if (mode.equals(MODE_RESOLVED_VIEW)) {
            if (resolved)
            {
                constructTree(buffer);
                buffer.append('\n');
                buffer.append(NavBarRender.getBidirectionalMessage());
                this.setDefaultValue("N");
            }
            else {
                constructTree(buffer);
                buffer.append('\n');
                buffer.append(NavBarRender.getBackwardMessage());
                this.setDefaultValue("B");
            }
        }
        else if (mode.equals(MODE_PROVISIONED_VIEW)) {
                constructTree(buffer);
                buffer.append('\n');
                buffer.append(NavBarRender.getExitMessage());
                this.setDefaultValue("X");
        }
        
        logger.debug("<-getRenderMessage");
        return buffer.toString();
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    protected String getMode()
    {
        return mode;
    }

    protected void setMode(String mode)
    {
        this.mode = mode;
    }

    private void constructTree(StringBuilder buffer)
    {
        logger.debug("->constructTree");
        // The loop starts at 1, so the first indexed node is never listed. The shown number equals
        // the list index, so the first visible row reads "1)".
        List<IFixNode> fixNodes = tree.getIndexedNodes();
        for (int i = 1; i < fixNodes.size(); i++)
        {
            buffer.append(getRenderMessageForFixNode(fixNodes.get(i), i));
            buffer.append('\n');
        }
        logger.debug("<-constructTree");
    }

    private String getRenderMessageForFixNode(IFixNode fixNode, int index)
    {
        StringBuilder buffer = new StringBuilder();
        LineFormatter formatter = new LineFormatter();

        // The index text is padded to 4 characters, e.g. "7)" becomes "7)  ", and longer text such
        // as "123)" is kept whole.
        String indexText = index + ")";
        formatter.addFiled(new RightPaddedField(indexText, 4));
        // Adds one 2-space step per level, so a level-0 node has no indent and a level-2 node gets
        // 4 spaces.
        for (int level = fixNode.getLevel(); level > 0; level--)
        {
            formatter.addFiled(new RightPaddedField("  ", 2));
        }

        StringBuilder nodeText = null;
        if (fixNode instanceof IFixEntryNode)
        {
            IFixEntryNode leaf = (IFixEntryNode) fixNode;
            nodeText = new StringBuilder();
            nodeText.append(leaf.getDisplayName());

            // Resolved mode tags DEPENDANT entries as related and UNRESOLVED ones with the entry's
            // message closed by ")"; any other status is left untagged.
            if (mode.equals(MODE_RESOLVED_VIEW)) {
                if (leaf.getResolveStatus() == ResolveStatus.DEPENDANT) {
                    nodeText.append(Messages.TreeViewRender_RELATED_FIX);
                }
                else if (leaf.getResolveStatus() == ResolveStatus.UNRESOLVED)
                {
                    nodeText.append(Messages.TreeViewRender_NOT_RESOLVED_FIX).append(leaf.getMessage()).append(')');
                }
            }
            else if (mode.equals(MODE_PROVISIONED_VIEW))
            {
                // Provisioned mode tags an entry whose provision result is not OK with a pointer
                // to the logs.
                if (!leaf.getProvisionResult().isOK())
                {
                    nodeText.append(Messages.TreeViewRender_SEE_LOGS_FOR_FAILED);
                }
            }
        }
        else if (fixNode instanceof IFixGroupNode)
        {
            IFixGroupNode branch = (IFixGroupNode) fixNode;

            nodeText = new StringBuilder();
            nodeText.append(branch.getGroupName());
        }

        // nodeText stays null for a node that is neither an entry nor a group, and a null name is
        // passed straight through by the 0-length field.
        formatter.addFiled(new RightPaddedField(nodeText != null ? nodeText.toString() : null, 0));
        
        buffer.append(formatter.format());        
        return buffer.toString();
    }

    
    /**
     * Accepts only the letters on the bar rendered for this mode and returns RENDER_INVALID for
     * anything else.
     */
    @Override
	public RenderFlowControl validateInput(RenderFlowControl nextFlow)
	{
		logger.debug("->validateInput");
        if (mode.equals(MODE_RESOLVED_VIEW)) {
            // "N" moves forward only after a successful resolve. When unresolved it falls through
            // to the invalid branch, while "B" and "X" are still accepted.
            if (resolved && inputValue.equalsIgnoreCase("N")){
                nextFlow = RenderFlowControl.RENDER_NEXT;
            }
            else if (inputValue.equalsIgnoreCase("B")){
                nextFlow = RenderFlowControl.PAGE_PREVIOUS;
            }
    		else if (inputValue.equalsIgnoreCase("X")) {
    			nextFlow = RenderFlowControl.EXIT;
    		}
            else{
                nextFlow = RenderFlowControl.RENDER_INVALID;
            }
        }
        else if (mode.equals(MODE_PROVISIONED_VIEW)) {
               if (inputValue.equalsIgnoreCase("X")){
                nextFlow = RenderFlowControl.EXIT;
            }
            else{
                nextFlow = RenderFlowControl.RENDER_INVALID;
            }
        }        
        logger.debug("<-validateInput");
        return nextFlow;
	}
    
    
    static class LineFormatter
    {
        List<FormatableField> fields = new ArrayList<FormatableField>();

        public LineFormatter() {}

        public String format()
        {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < fields.size(); i++)
            {
                buffer.append(fields.get(i).format());
            }
            return buffer.toString();
        }

        public void addFiled(FormatableField field)
        {
            fields.add(field);
        }
    }

    /**
     * Pads its value with trailing spaces up to length without truncating; a length of 0 returns
     * the value unchanged.
     */
    static class RightPaddedField implements FormatableField
    {
        String value = null;

        int length;

        public RightPaddedField(String value, int length)
        {
            this.value = value;
            this.length = length;
        }

        public String format()
        {
            if (length == 0)
            {
                return value;
            }
            StringBuilder buf = new StringBuilder();
            buf.append(value);
            while (buf.length() < length)
            {
                buf.append(' ');
            }
            return buf.toString();
        }
    }

    interface FormatableField
    {
        public String format();
    }

}
