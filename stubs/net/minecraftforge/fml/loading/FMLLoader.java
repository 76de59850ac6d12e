/*
 * Starts Mixin and constructs the @Mod classes found beside each META-INF/mods.toml. It then runs
 * the given main inside a loader that sends each class outside the parent-first prefixes through
 * Mixin's transformer. Forge launches through ModLauncher instead.
 */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** Stand-in for Forge's mod loader: boots Mixin, constructs the {@code @Mod} classes, and runs a main through a transforming loader. */
public final class FMLLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
        "org.objectweb.asm.", "com.google.", "org.apache.logging.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
        "org.jetbrains.annotations.", "net.minecraftforge.fml.loading.");
    static final ClassLoader LOADER = new TransformingClassLoader();
    private static boolean booted;

    private FMLLoader() {
    }

    /** Arguments: the class whose {@code main} runs inside the loader, then its own arguments. */
    public static void main(final String[] args) throws Throwable {
        run(args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized void run(final String className, final String... args) throws Throwable {
        try {
            if (!booted) {
                booted = true;
                boot();
            }
            Class.forName(className, true, LOADER).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (final InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    private static void boot() throws Exception {
        MixinBootstrap.init();
        final List<String> names = new ArrayList<>();
        for (final URL modFile : Collections.list(FMLLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            final Path root = Path.of(modFile.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(file -> root.relativize(file).toString().replace('\\', '/')).forEach(names::add);
            }
        }
        // Takes every file ending in .mixins.json, where Forge adds only the configs each mod
        // declares.
        names.stream().filter(name -> name.endsWith(".mixins.json")).forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        MixinHostService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        for (final String name : names.stream().filter(name -> name.endsWith(".class")).toList()) {
            final ClassNode node = new ClassNode();
            new ClassReader(FMLLoader.class.getClassLoader().getResourceAsStream(name)).accept(node, ClassReader.SKIP_CODE);
            if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(mod -> mod.desc.equals("Lnet/minecraftforge/fml/common/Mod;"))) {
                // Constructs mods in file walk order, not Forge's dependency order.
                Class.forName(node.name.replace('/', '.'), true, LOADER).getConstructor().newInstance();
            }
        }
    }

    private static final class TransformingClassLoader extends ClassLoader {
        TransformingClassLoader() {
            super(FMLLoader.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            if (PARENT_FIRST.stream().anyMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    final byte[] bytes = MixinHostService.transformer.transformClassBytes(name, name, in.readAllBytes());
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (final IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
            }
        }
    }
}
