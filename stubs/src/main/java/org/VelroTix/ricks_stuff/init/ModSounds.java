// Small replacement for Rick's Stuff's sounds: the portal teleport sound.
package org.VelroTix.ricks_stuff.init;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final RegistryObject<SoundEvent> PORTAL_TELEPORT =
            new RegistryObject<>(new SoundEvent("ricks_stuff:portal_teleport"));

    private ModSounds() {
    }
}
