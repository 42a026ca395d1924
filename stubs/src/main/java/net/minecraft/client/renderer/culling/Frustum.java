// Stand-in for Minecraft's Frustum, only passed along by the renderers here.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
