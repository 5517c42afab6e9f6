/*
 * Applies a "spro:" selection expression from a silent script to a fix tree, toggling every entry
 * node it matches. The expression is split into tokens, each marked as included or excluded by a
 * leading '+' or '-'. wMFix tokens match installable-unit ids, and wMProduct tokens match the
 * products an installable unit targets in the target installation. An expression starting with
 * "all" matches every entry that is not excluded; any other expression matches only entries that
 * are included and not excluded.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IFixEntryNode;
import com.zallador.fixinstall.framework.IFixGroupNode;
import com.zallador.fixinstall.framework.IFixNode;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IFixTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SPROSession {
	
	private static final String ALL = "all";
	private static final String BACKTOGA = "backToGA";
	private static final String WMFIX = "wMFix";
	private static final String WMPRODUCT = "wMProduct";

	AppContext appContext;
	
	public SPROSession(AppContext appContext) {
		this.appContext = appContext;
	}
	
	/**
	 * Expects the expression to begin with "spro:". Those five characters are cut off without a
	 * check, and a RuntimeException is thrown if the rest does not start with one of the four
	 * keywords.
	 */
	public void preSelectNodes(IFixTree tree, String regExpression) {

		String input;
		boolean allWildCard = false;

		input = regExpression;
		
		// strip out the prefix
		input = input.substring("spro:".length());

		if (!input.startsWith(ALL) && !input.startsWith(BACKTOGA)
				&& !input.startsWith(WMFIX) && !input.startsWith(WMPRODUCT)) {
			throw new RuntimeException("Invalid selectedFixes found in the silent script file");
		}
		if (input.startsWith(ALL)) {
			allWildCard = true;
			// If "backToGA" appears anywhere in an "all" expression, the context's wildcard type
			// is set to it.
			if (input.contains(BACKTOGA)) {
				appContext.setWildCardType(BACKTOGA);
			}
		}

		Collection<String> includeTokens = new ArrayList<String>();
		Collection<String> excludeTokens = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		// Putting a '+' in front makes the first token an include and ensures the loop always
		// finds a sign character at startPos.
		sb.append('+').append(input);
		input = sb.toString();
		int startPos = 0;
		int endPos = 0;
		// Every '+' or '-' ends the current token, so an id containing either character is split.
		// For example, "+all-wMFix.A+wMProduct.B" gives the include tokens "all" and "wMProduct.B"
		// and the exclude token "wMFix.A".
		do {
			String token = null;
			boolean include = false;
			if (input.charAt(startPos) == '+') {
				include = true;
			} else {
				include = false;
			}
			startPos++;
			int plusIndex = input.indexOf('+', startPos);
			int minusIndex = input.indexOf('-', startPos);
			if (plusIndex == -1 && minusIndex == -1) {
				// last token
				endPos = -1;
			} else if (plusIndex == -1) {
				endPos = minusIndex;
			} else if (minusIndex == -1) {
				endPos = plusIndex;
			} else {
				endPos = Math.min(plusIndex, minusIndex);
			}
			
			if (endPos == -1) {
				token = input.substring(startPos);
			} else {
				token = input.substring(startPos, endPos);
			}
			// After the last token, endPos is -1, and copying it into startPos ends the loop.
			startPos = endPos;
			token = token.trim();
			if (include) {
				includeTokens.add(token);
			} else {
				excludeTokens.add(token);
			}
		} while (startPos != -1);
		
		Collection<String> fixesToInclude = new HashSet<String>();
		Collection<String> fixesToExclude = new HashSet<String>();
		Collection<String> productsToInclude = new HashSet<String>();
		Collection<String> productsToExclude = new HashSet<String>();
		// Tokens that start with neither wMFix nor wMProduct, such as "all", are dropped at this
		// step.
		for (String token : includeTokens) {
			if (token.startsWith(WMFIX)) {
				fixesToInclude.add(token);
			} else if (token.startsWith(WMPRODUCT)) {
				productsToInclude.add(token);
			}
		}
		for (String token : excludeTokens) {
			if (token.startsWith(WMFIX)) {
				fixesToExclude.add(token);
			} else if (token.startsWith(WMPRODUCT)) {
				productsToExclude.add(token);
			}
		}
		
		List<IFixNode> nodes = tree.getIndexedNodes();
		for (int i = 0; i < nodes.size(); ++i) {
			IFixEntryNode entryNode = null;
			// Group nodes are skipped, and every other indexed node is treated as an entry node.
			if (!(nodes.get(i) instanceof IFixGroupNode)) {
				entryNode = (IFixEntryNode) nodes.get(i);
				boolean match = false;
				IInstallableUnit iu = entryNode.getIU();
				// Exclusion by fix id ignores case, while inclusion by fix id below uses exact
				// matching.
				boolean toExclude = containsIgnoreCase(fixesToExclude, iu.getId())
						|| !Collections.disjoint(getTargetProducts(iu),
								productsToExclude);
				boolean toInclude = fixesToInclude.contains(iu.getId())
						|| !Collections.disjoint(getTargetProducts(iu),
								productsToInclude);
				boolean wildCardMatch = allWildCard && !toExclude;
				boolean listMatch = !allWildCard && toInclude && !toExclude;
				
				match = wildCardMatch || listMatch;
				if (match) {
					entryNode.toggleNode();
				}
			}
		}
		
	}

	private static boolean containsIgnoreCase(Collection<String> values, String id) {
		// Lower-casing with the English locale keeps the comparison free of locale-specific case
		// rules.
		String lowerId = id.toLowerCase(Locale.ENGLISH);
		for (String value : values) {
			if (value.toLowerCase(Locale.ENGLISH).equals(lowerId)) {
				return true;
			}
		}
		return false;
	}

	private Collection<String> getTargetProducts(IInstallableUnit iu) {
		Collection<String> ret = new HashSet<String>();
		for (IFixProduct product : appContext.getTargetInstallation().getTargetFixProducts(iu)) {
			// Prefixes each product id with "wMProduct." so the results can be compared directly
			// with the parsed tokens.
			ret.add(WMPRODUCT + "." + product.getId());
		}
		return ret;
	}
}
