/*
 * Folder node of a package content tree that keeps its children in a TreeSet. It also keeps
 * running counts of the files and subfolders beneath it at every depth. addChild stores the child
 * and then raises the matching count on this folder and on each ancestor. Those counts therefore
 * only reflect children added through addChild or incrementChildCount.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.framework.IFixContentFileNode;
import com.zallador.fixinstall.framework.IFixContentFolderNode;
import com.zallador.fixinstall.framework.IFixContentNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class FixContentFolderNode extends FixContentNode implements IFixContentFolderNode {

    public FixContentFolderNode(String name, IFixContentNode parent) {
        super(name, parent);
    }

    @Override
    public List<IFixContentNode> getChildren() {
        // A new list is returned each time, so callers editing it do not change the folder's set.
        return new ArrayList<IFixContentNode>(this.children);
    }

    /**
     * Replacing the collection does not recompute allFilesCnt or allSubFoldersCnt.
     */
    public void setChildren(Collection<IFixContentNode> children) {
        this.children = children;
    }

    public void addChild(IFixContentNode child) {
        this.children.add(child);
        incrementChildCount(child);
    }

    @Override
    public int getAllSubFoldersCnt() {
        return this.allSubFoldersCnt;
    }

    @Override
    public int getAllFilesCnt() {
        return this.allFilesCnt;
    }

    /**
     * Adding a file to folder b in /a/b raises allFilesCnt on b, on a and on the root by one each.
     * The cast requires every parent to be a FixContentFolderNode.
     */
    public void incrementChildCount(IFixContentNode newChild) {
        if (newChild instanceof IFixContentFileNode) {
            this.allFilesCnt++;
        } else if (newChild instanceof IFixContentFolderNode) {
            this.allSubFoldersCnt++;
        }

        if (this.parent != null) {
            ((FixContentFolderNode) this.parent).incrementChildCount(newChild);
        }
    }

    @Override
    public String getStatusBarMessge() {
        StringBuilder buffer = new StringBuilder();
        // Only the root has no parent, so only the root reports its count as files in the package.
        if (this.parent != null) {
            buffer.append("Files in the folder:").append(String.valueOf(this.getAllFilesCnt()));
        } else {
            buffer.append("Files in the package:").append(String.valueOf(this.getAllFilesCnt()));
        }
        return buffer.toString();
    }

    Collection<IFixContentNode> children = new TreeSet<IFixContentNode>();

    int allSubFoldersCnt;

    int allFilesCnt;
}
