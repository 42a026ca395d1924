// Stand-in for Minecraft's MultiBufferSource, only passed along by the renderers here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
