// Stand-in for Minecraft's Vec3Argument, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** A position "x y z": plain numbers are absolute, "~" or "~n" is relative to the source's position. */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private final boolean centerCorrect;

    private Vec3Argument(boolean centerCorrect) { this.centerCorrect = centerCorrect; }

    /** vec3(centerCorrect): with it, an absolute whole-number x or z gets +0.5 (the block's centre). */
    public static Vec3Argument m_120847_(boolean centerCorrect) { return new Vec3Argument(centerCorrect); }

    /** getVec3(context, name): the parsed position resolved against the source. */
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = readCoordinate(reader, start, true);
        expectSpace(reader, start);
        Coordinate y = readCoordinate(reader, start, false);
        expectSpace(reader, start);
        Coordinate z = readCoordinate(reader, start, true);
        return new Coordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw incomplete(reader, start);
        reader.skip();
    }

    private static CommandSyntaxException incomplete(StringReader reader, int start) {
        return new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), start);
    }

    private Coordinate readCoordinate(StringReader reader, int start, boolean horizontal) throws CommandSyntaxException {
        if (!reader.canRead()) throw incomplete(reader, start);
        // Local (^) coordinates are rejected here, while the game accepts them and resolves them
        // against the source's rotation.
        if (reader.peek() == '^') throw reader.error("Local coordinates (^) are not supported");
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        int tokenStart = reader.getCursor();
        String token = reader.readToken();
        if (token.isEmpty()) {
            if (relative) return new Coordinate(true, 0);
            throw new CommandSyntaxException("Expected a coordinate", reader.getString(), tokenStart);
        }
        if (!token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) {
            throw new CommandSyntaxException("Invalid number '" + token + "'", reader.getString(), tokenStart);
        }
        double value = Double.parseDouble(token);
        if (!relative && centerCorrect && horizontal && token.indexOf('.') < 0) value += 0.5;
        return new Coordinate(relative, value);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only the full "~ ~ ~" is ever suggested, while the game also offers partial forms and
        // the coordinates of the targeted block.
        if ("~ ~ ~".startsWith(builder.getRemaining())) builder.suggest("~ ~ ~");
        return builder.buildFuture();
    }

    public record Coordinate(boolean relative, double value) {
        double resolve(double base) { return relative ? base + value : value; }
    }

    /** A parsed position, resolved once the source is known. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public Vec3 resolve(CommandSourceStack source) {
            Vec3 base = source.getPosition();
            double bx = base == null ? 0 : base.f_82479_, by = base == null ? 0 : base.f_82480_, bz = base == null ? 0 : base.f_82481_;
            return new Vec3(x.resolve(bx), y.resolve(by), z.resolve(bz));
        }
    }
}
