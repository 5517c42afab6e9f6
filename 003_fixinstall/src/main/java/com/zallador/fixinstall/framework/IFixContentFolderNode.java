/*
 * Folder node that lists its direct children and counts nested subfolders and files.
 */
package com.zallador.fixinstall.framework;

import java.util.List;

public interface IFixContentFolderNode extends IFixContentNode{

	List<IFixContentNode> getChildren();

	int getAllSubFoldersCnt();

	int getAllFilesCnt();

}
