// Stand-in for Minecraft's Component, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.Objects;

/** Plain chat text; a failure flag marks messages sent as command failures. */
public final class Component {
    private final String text;
    private final boolean failure;

    private Component(String text, boolean failure) {
        this.text = text;
        this.failure = failure;
    }

    /** literal(text) */
    public static Component m_237113_(String text) { return new Component(text, false); }

    public String getString() { return text; }

    public boolean isFailure() { return failure; }

    public Component asFailure() { return new Component(text, true); }

    @Override public String toString() { return text; }
    @Override public boolean equals(Object o) { return o instanceof Component c && c.text.equals(text) && c.failure == failure; }
    @Override public int hashCode() { return Objects.hash(text, failure); }
}
