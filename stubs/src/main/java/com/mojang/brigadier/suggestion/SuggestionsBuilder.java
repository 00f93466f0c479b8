// Stand-in for Brigadier's SuggestionsBuilder, written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public String getInput() { return input; }
    public int getStart() { return start; }
    /** What has been typed of the argument being completed. */
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(); }

    public SuggestionsBuilder suggest(String text) {
        // Brigadier skips a text equal to what is already typed; this stub adds it anyway.
        result.add(new Suggestion(start, text));
        return this;
    }

    public Suggestions build() { return new Suggestions(result); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
