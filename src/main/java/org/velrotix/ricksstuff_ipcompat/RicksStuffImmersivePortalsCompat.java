/*
 * Marks this class as the Forge mod entry for the MOD_ID below.
 */
package org.velrotix.ricksstuff_ipcompat;

import net.minecraftforge.fml.common.Mod;

@Mod(RicksStuffImmersivePortalsCompat.MOD_ID)
public final class RicksStuffImmersivePortalsCompat {
    public static final String MOD_ID = "ricks_stuff_ipcompat";
}
