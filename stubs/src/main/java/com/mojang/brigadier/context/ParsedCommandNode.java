// Stand-in for Brigadier's ParsedCommandNode, written from the mod's calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched by the parser and the input range [start, end) it consumed. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final int start;
    private final int end;

    public ParsedCommandNode(CommandNode<S> node, int start, int end) { this.node = node; this.start = start; this.end = end; }

    public CommandNode<S> getNode() { return node; }
    public int getStart() { return start; }
    public int getEnd() { return end; }
}
