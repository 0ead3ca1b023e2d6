// Stand-in for the host (NeoForge): posted on the mod bus when the client starts.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
