// Stand-in for Forge's IEventBus, written from the mod's calls.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers the static handlers of a Class, or the instance handlers of an object. */
    void register(Object target);

    /** Hands the event to every handler whose parameter type accepts it; returns whether it was canceled. */
    boolean post(Event event);
}
