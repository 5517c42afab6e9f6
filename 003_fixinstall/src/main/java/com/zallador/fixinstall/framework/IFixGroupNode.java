/*
 * A tree node that groups other nodes under a group name.
 */
package com.zallador.fixinstall.framework;

public interface IFixGroupNode extends IFixNode {

    String getGroupName();
}
