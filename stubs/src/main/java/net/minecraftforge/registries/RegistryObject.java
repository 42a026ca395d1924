// Stand-in for Forge's RegistryObject: a registered value.
package net.minecraftforge.registries;

/**
 * Holds its value from the start; Forge's get() throws before registration.
 */
public record RegistryObject<T>(T get) {
}
