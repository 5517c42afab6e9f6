/*
 * Builds a folder hierarchy from slash-separated file paths below a root folder named "/" that the
 * constructor creates.
 */
package com.zallador.fixinstall.app.tree;

import com.zallador.fixinstall.framework.IFixContentNode;
import com.zallador.fixinstall.framework.IFixContentTree;

import java.util.StringTokenizer;

public class FixContentTree implements IFixContentTree {

	public FixContentTree() {
		this.root = new FixContentFolderNode("/", null);
	}

	/**
	 * Every token except the last names a folder and the last names the file. For example,
	 * "lib/util/a.jar" gives three tokens: folders lib and util, and file a.jar. Leading or
	 * repeated slashes produce no empty tokens, and a path with no tokens throws
	 * NoSuchElementException.
	 */
	public FixContentFileNode addFixContent(String filePath) {
		StringTokenizer tokenizer = new StringTokenizer(filePath, "/");
		FixContentFolderNode parentNode = (FixContentFolderNode) this.root;
		int cnt = tokenizer.countTokens();
		for (int i = 0; i < cnt - 1; i++) {
			parentNode = addFolderNode(tokenizer.nextToken(), parentNode);
		}
		return addFileNode(tokenizer.nextToken(), parentNode);
	}

	private FixContentFolderNode addFolderNode(String folderName,
			FixContentFolderNode parent) {
		FixContentFolderNode node = null;
		// An existing child with the same name is reused. If that child is a file node, the cast
		// throws ClassCastException.
		for (IFixContentNode child : parent.getChildren()) {
			if (child.getName().equals(folderName)) {
				node = (FixContentFolderNode) child;
			}
		}
		if (node == null) {
			node = new FixContentFolderNode(folderName, parent);
		}
		return node;
	}

	private FixContentFileNode addFileNode(String fileName,
			FixContentFolderNode parent) {
		return new FixContentFileNode(fileName, parent);
	}

	@Override
	public IFixContentNode getRoot() {
		return this.root;
	}

	IFixContentNode root;
}
