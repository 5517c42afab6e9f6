/*
 * File leaf of a package content tree, holding its size and last-modified value as ready-made
 * strings and joining them into a status bar line.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.framework.IFixContentFileNode;
import com.zallador.fixinstall.framework.IFixContentNode;

public class FixContentFileNode extends FixContentNode implements IFixContentFileNode {

    public FixContentFileNode(String name, IFixContentNode parent) {
        super(name, parent);
    }

    @Override
    public String getSize() {
        return this.size;
    }

    @Override
    public String getModifiedDate() {
        return this.modifiedDate;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public String getStatusBarMessge() {
        // The capacity of 23 is only an initial size and the builder grows as needed. A size of
        // "12 KB" yields "Size:12 KB    Last Modified:" followed by the date text.
        StringBuilder buffer = new StringBuilder(23);
        buffer.append("Size:").append(this.size).append("    ").append("Last Modified:").append(this.modifiedDate);
        return buffer.toString();
    }

    String size;

    String modifiedDate;
}
