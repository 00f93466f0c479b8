// Stand-in for Brigadier's CommandDispatcher, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            // Always needs a separator plus one character to descend, since redirects, which let
            // Brigadier descend after one, are not modelled.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            // Ties on completion and error count go to the parse that read further; Brigadier
            // keeps the earlier candidate and does not compare cursors.
            if (best == null || isBetter(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(contextSoFar, original, errors);
    }

    /** A parse that read the whole input wins, then one with fewer errors, then one that read further. */
    private boolean isBetter(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead(), bDone = !b.getReader().canRead();
        if (aDone != bDone) return aDone;
        if (a.getExceptions().size() != b.getExceptions().size()) return a.getExceptions().size() < b.getExceptions().size();
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs just the one command of the built context; the redirects, forks and result consumers
     * handled by Brigadier's execute do not exist here.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw reader.error("Unknown command");
            throw reader.error("Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw reader.error("Unknown or incomplete command");
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** Suggestions for the word under the cursor, from the children of the last node finished before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> builder = parse.getContext();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : builder.getNodes()) {
            if (parsed.getEnd() >= cursor) break;
            parent = parsed.getNode();
            start = parsed.getEnd() + 1;
        }
        String input = parse.getReader().getString().substring(0, cursor);
        CommandContext<S> context = builder.build(input);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(builder.getSource())) continue;
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException ignored) {
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
