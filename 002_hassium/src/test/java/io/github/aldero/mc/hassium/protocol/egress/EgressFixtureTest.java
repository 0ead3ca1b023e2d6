/*
 * Checks EgressFixture's receiving side: payloads from sample must arrive in index order and match
 * what sample produces. Each test runs in a dev environment with the server smoke scenario set to
 * "egress", and the previous values are saved before and restored after every test. Each test uses
 * its own first sample value: 101, 202 or 303.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EgressFixtureTest {
    static final Holder<Biome> PLAINS = RegistryAccess.BUILT_IN.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    static final String SCENARIO = "hassium.serverSmokeScenario";
    boolean production;
    String scenario;

    @BeforeEach
    void devScenario() {
        // Saves the current values before overriding them so restore can put them back.
        production = FMLEnvironment.production;
        scenario = System.getProperty(SCENARIO);
        FMLEnvironment.production = false;
        System.setProperty(SCENARIO, "egress");
    }

    @AfterEach
    void restore() {
        FMLEnvironment.production = production;
        // System.setProperty throws on a null value, so a property that was unset is cleared
        // instead.
        if (scenario == null) System.clearProperty(SCENARIO);
        else System.setProperty(SCENARIO, scenario);
    }

    @Test
    void receivesAllPayloadsInOrder() {
        // Indices 0 to COUNT − 1, in order, are all accepted and counted.
        for (int i = 0; i < EgressFixture.COUNT; i++) EgressFixture.receive(EgressFixture.sample(101, i, PLAINS));
        assertEquals(EgressFixture.COUNT, EgressFixture.receivedCount());
    }

    @Test
    void gapThrows() {
        EgressFixture.receive(EgressFixture.sample(202, 0, PLAINS));
        EgressFixture.receive(EgressFixture.sample(202, 1, PLAINS));
        // Index 2 is skipped after 0 and 1, so 3 fails the order check.
        var e = assertThrows(IllegalStateException.class, () -> EgressFixture.receive(EgressFixture.sample(202, 3, PLAINS)));
        assertTrue(e.getMessage().contains("order"));
    }

    @Test
    void changedPayloadThrows() {
        // A State whose fields differ from sample(303, 0, ...) is rejected with a message naming
        // the string.
        var text = assertThrows(IllegalStateException.class,
                () -> EgressFixture.receive(new EgressFixture.State(303, 0, PLAINS, "opaque-Mod-state-?", List.of())));
        assertTrue(text.getMessage().contains("string"));
        // The rejected State did not advance the fixture, since the real index 0 is still
        // accepted.
        EgressFixture.receive(EgressFixture.sample(303, 0, PLAINS));
        // An Event at index 1 whose value does not match the expected one is rejected.
        var event = assertThrows(IllegalStateException.class, () -> EgressFixture.receive(new EgressFixture.Event(303, 1, 7)));
        assertTrue(event.getMessage().contains("event mismatch"));
    }
}
