// Stand-in for Minecraft's ResourceKey: a named key, here of a level.
package net.minecraft.resources;

/**
 * location is a String here, not a ResourceLocation as in Minecraft.
 */
public record ResourceKey<T>(String location) {
}
