// Stand-in for Brigadier's Suggestion, written from the mod's calls.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) { this.start = start; this.text = text; }

    /** Position in the input where the suggested text would replace what was typed. */
    public int getStart() { return start; }
    public String getText() { return text; }

    /** The input up to the start, completed with this suggestion. */
    public String apply(String input) { return input.substring(0, Math.min(start, input.length())) + text; }

    @Override
    public String toString() { return text; }
}
