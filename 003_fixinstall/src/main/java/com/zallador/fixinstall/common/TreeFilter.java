/*
 * Keyword filter: isSelected decides whether it applies; search builds the entry predicate.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.function.Predicate;

public interface TreeFilter {

    boolean isSelected(String keyword);

    Predicate<IFixEntryNode> search(String keyword);

}
