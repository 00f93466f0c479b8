// Stand-in for Forge's RegisterEvent, written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus once at start; each DeferredRegister adds its entries then. */
public class RegisterEvent extends Event {
}
