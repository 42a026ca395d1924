// Stand-in for Minecraft's PoseStack, only passed along by the renderers here.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
