// Stand-in for Brigadier's Suggestions, written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Unlike Brigadier's Suggestions, this carries no string range, and merge takes no command string
 * and drops repeats by text alone, keeping the first.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = List.copyOf(list); }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    /** The suggested texts, in order. */
    public List<String> getTexts() { return list.stream().map(Suggestion::getText).toList(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** Joins several results, dropping repeated texts, sorted case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions s : all) for (Suggestion one : s.list) byText.putIfAbsent(one.getText(), one);
        List<Suggestion> sorted = new ArrayList<>(byText.values());
        sorted.sort(Comparator.comparing((Suggestion s) -> s.getText().toLowerCase()));
        return new Suggestions(sorted);
    }

    @Override
    public String toString() { return list.toString(); }
}
