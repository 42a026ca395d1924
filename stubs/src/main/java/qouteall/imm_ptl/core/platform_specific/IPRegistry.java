// Small replacement for Immersive Portals' registry: the portal entity type.
package qouteall.imm_ptl.core.platform_specific;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

import qouteall.imm_ptl.core.portal.Portal;

public final class IPRegistry {
    public static final RegistryObject<EntityType<Portal>> PORTAL = new RegistryObject<>(new EntityType<>(Portal::new));

    private IPRegistry() {
    }
}
