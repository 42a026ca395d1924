// Stand-in for Forge's mod loader: finds a mod's annotated classes, constructs its @Mod class and registers its
// @Mod.EventBusSubscriber classes on the bus each names.
package net.minecraftforge.fml;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    public static final EventBus MOD_BUS = new EventBus();

    private ModLoader() {
    }

    /** Loads the mod in a jar or class folder that is on the class path. */
    public static void load(Path modFile) throws Exception {
        Path root = Files.isDirectory(modFile) ? modFile : FileSystems.newFileSystem(modFile).getPath("/");
        String modsToml = Files.readString(root.resolve("META-INF/mods.toml"));
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            // Read annotations without loading the class, as mixin classes must not be loaded.
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
            if (node.visibleAnnotations == null || node.visibleAnnotations.stream()
                    .noneMatch(a -> a.desc.startsWith("Lnet/minecraftforge/fml/common/Mod"))) continue;
            Class<?> type = Class.forName(node.name.replace('/', '.'));
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                // Matches text exactly as modId="id", where Forge parses the TOML.
                if (!modsToml.contains("modId=\"" + mod.value() + "\"")) {
                    throw new IllegalStateException("mods.toml does not declare " + mod.value());
                }
                type.getConstructor().newInstance();
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && modsToml.contains("modId=\"" + subscriber.modid() + "\"")) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS).register(type);
            }
        }
    }
}
