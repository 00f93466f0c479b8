// Stand-in for Minecraft's SharedSuggestionProvider, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** suggest(strings, builder): every string that starts with what was typed (ignoring case). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> strings, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String s : strings) if (s.toLowerCase().startsWith(typed)) builder.suggest(s);
        return builder.buildFuture();
    }
}
