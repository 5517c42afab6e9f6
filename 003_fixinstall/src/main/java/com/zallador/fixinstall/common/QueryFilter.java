/*
 * Parses a search keyword built from |, &, ! and parentheses into a tree of boolean nodes, and
 * returns that tree's evaluation as a predicate over IFixEntryNode. getTokens splits the text into
 * single operator characters and trimmed operand text. buildSPT inserts each token by priority, so
 * looser-binding operators end up nearer the root. buildNode turns operand text into a leaf
 * predicate through the FixTreeFilterSelector. When no node can be built, search falls back to the
 * selector's default filter.
 */
package com.zallador.fixinstall.common;

import com.zallador.fixinstall.framework.IFixEntryNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class QueryFilter implements TreeFilter {

    /**
     * Supplies the leaf predicate for each operand and the fallback filter used when no query tree
     * can be built.
     */
    private final FixTreeFilterSelector filterSelector;

    private enum Operators {

        /**
         * A lower prio binds more loosely and ends nearer the root. FILTER's 10000 keeps operands
         * as leaves, and the two parenthesis entries only change the nesting offset in buildSPT.
         */
        OR("|", 1), AND("&", 2), NOT("!", 3), LPARAN("(", 0), RPARAN(")", 0), FILTER("FILTER", 10000);

        private String keyword;
        private int prio;

        Operators(String keyword, int prio) {
            this.keyword = keyword;
            this.prio = prio;
        }

        public String getKeyword() {
            return keyword;
        }

        public int getPrio() {
            return prio;
        }

        public boolean match(Character c) {
            return c.charValue() == keyword.charAt(0);
        }

        /**
         * Compares only the first character against each keyword in declaration order. Any token
         * starting with 'F' maps to FILTER, and so does unmatched text. The key must be non-empty
         * or charAt throws.
         */
        public static Operators findOp(String key) {

            for (Operators op : Operators.values()) {

                if (op.match(key.charAt(0))) {
                    return op;
                }

            }

            return FILTER;

        }

        /**
         * Substring test over every keyword, including the word FILTER, so both "a|b" and
         * "myFILTER" report true.
         */
        public static boolean containsOp(String key) {

            for (Operators op : Operators.values()) {

                if (key.contains(op.getKeyword())) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Unlike findOp, skips FILTER, so the letter F stays part of the operand text in
         * getTokens.
         */
        public static boolean isOp(Character c) {

            for (Operators op : Operators.values()) {

                if (op != FILTER) {

                    if(op.match(c)) {
                        return true;
                    }
                }

            }
            return false;
        }

    }

    private static abstract class QueryNode {

        private QueryNode left;
        private QueryNode right;

        /**
         * Set by buildSPT; a smaller value sits higher in the tree.
         */
        private int priority;

        public QueryNode() {
        }

        public QueryNode getLeft() {
            return left;
        }

        public void setLeft(QueryNode left) {
            this.left = left;
        }

        public QueryNode getRight() {
            return right;
        }

        public void setRight(QueryNode right) {
            this.right = right;
        }

        public boolean isValid() {
            return getLeft() != null && getRight() != null;
        }

        public abstract boolean filter(IFixEntryNode entry);


        public void setPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Walks down the right spine. A node whose priority is at most that of the current right
         * child takes that child as its left operand and replaces it; otherwise the search
         * continues lower. Example: inserting & (2) under | (1), whose right child is leaf b
         * (10000), makes & the right child with b on its left.
         */
        public void findCorrectSpot(QueryNode node) {
            QueryNode rightNode = getRight();
            if (rightNode == null) {
                setRight(node);
            } else if (node.getPriority() <= rightNode.getPriority()) {
                node.setLeft(rightNode);
                setRight(node);
            } else {
                rightNode.findCorrectSpot(node);
            }

        }
    }

    private static class AndQueryNode extends QueryNode {

        private AndQueryNode() {
            super();
        }

        @Override
        public boolean filter(IFixEntryNode entry) {

            // A binary node missing an operand, such as the trailing & in "a &", evaluates to
            // false for every entry.
            if (isValid()) {
                return getLeft().filter(entry) && getRight().filter(entry);
            }

            return false;
        }

    }

    private static class OrQueryNode extends QueryNode {

        private OrQueryNode() {
            super();
        }

        @Override
        public boolean filter(IFixEntryNode entry) {

            if (isValid()) {
                return getLeft().filter(entry) || getRight().filter(entry);
            }

            return false;
        }

    }

    private static class FilterQueryNode extends QueryNode {

        private Predicate<IFixEntryNode> filter;

        public FilterQueryNode(Predicate<IFixEntryNode> filter) {
            this.filter = filter;
        }

        @Override
        public boolean filter(IFixEntryNode entry) {
            return filter.test(entry);
        }

    }

    private static class NotQueryNode extends QueryNode {

        private NotQueryNode() {
            super();
        }

        @Override
        public boolean filter(IFixEntryNode entry) {
            if (isValid()) {
                return !getLeft().filter(entry);
            }
            return false;
        }

        /**
         * Both child slots point at the single operand, so isValid holds once it is attached and
         * filter reads it through getLeft.
         */
        @Override
        public void setRight(QueryNode right) {
            super.setRight(right);
            super.setLeft(right);
        }

        /**
         * Routed through setRight so that either insertion path leaves both slots equal.
         */
        @Override
        public void setLeft(QueryNode left) {
            setRight(left);
        }
    }

    public QueryFilter(FixTreeFilterSelector filterSelector) {
        this.filterSelector = filterSelector;
    }

    @Override
    public boolean isSelected(String keyword) {
        return Operators.containsOp(keyword);
    }

    @Override
    public Predicate<IFixEntryNode> search(String keyword) {

        List<String> tokens = getTokens(keyword);

        QueryNode root = buildSPT(tokens);
        // root is null when no operand or operator token remains, e.g. for "()" or blank input;
        // the default filter then handles the raw keyword.
        if (root != null) {
            // The tree is built once here; each test call walks it, with && and ||
            // short-circuiting.
            return root::filter;
        } else {
          return  filterSelector.getDefaultFilter().search(keyword);
        }
    }

    public List<String> getTokens(String keyword) {

        List<String> tokens = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        // Each operator character becomes its own token and the text between operators is trimmed.
        // For "a & !b" this yields a, &, an empty token, ! and b; buildSPT skips the empty token.
        for (char c : keyword.toCharArray()) {

            if (Operators.isOp(c)) {

                if (sb.length() > 0) {
                    tokens.add(sb.toString().trim());
                }

                tokens.add(Character.toString(c));
                sb.delete(0, sb.length());

            } else {
                sb.append(Character.toString(c));
            }

        }

        if (sb.length() > 0) {
            tokens.add(sb.toString().trim());
        }

        return tokens;
    }

    public QueryNode buildSPT(List<String> tokens) {

        QueryNode root = null;

        // Each open parenthesis adds 3, the span of OR to NOT. Operators inside parentheses
        // therefore bind tighter than any outside them, yet still more loosely than operands.
        int mod = 0;

        for (String token : tokens) {

            if (token.isEmpty()) {
                continue;
            }

            Operators type = Operators.findOp(token);

            if (type == Operators.LPARAN) {
                mod += 3;
            } else if (type == Operators.RPARAN) {
                mod -= 3;
                // An unmatched closing parenthesis is clamped here so the offset never goes
                // negative.
                if (mod < 0) {
                    mod = 0;
                }
            } else {

                QueryNode node = buildNode(token);

                // For "(a | b) & c" the | gets 1+3=4 and the & gets 2, so the & becomes the root
                // over the parenthesised |.
                int priority = type.getPrio() + mod;

                node.setPriority(priority);

                if (root == null) {
                    root = node;
                } else {

                    // Equal priority also takes the root, so a chain such as a & b & c groups from
                    // the left.
                    if (priority <= root.getPriority()) {
                        node.setLeft(root);
                        root = node;
                    } else {
                        root.findCorrectSpot(node);
                    }

                }
            }
        }

        return root;
    }

    /**
     * Returns a new node on every call. The token's first character decides the type, and any
     * other token is passed to the selector as operand text.
     */
    public QueryNode buildNode(String token) {

        Operators operator = Operators.findOp(token);

        if (operator == Operators.AND) {
            return new AndQueryNode();
        } else if (operator == Operators.OR) {
            return new OrQueryNode();
        } else if (operator == Operators.NOT) {
            return new NotQueryNode();
        } else {
            return new FilterQueryNode(filterSelector.selectFilter(token));
        }

    }
}
