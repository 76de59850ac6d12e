package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** Stand-in for Forge's ModLoadingContext: keeps the registered configs and reads their TOML files' {@code key = value} lines. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(final ModConfig.Type type, final ForgeConfigSpec spec, final String fileName) {
        this.configs.add(new ModConfig(type, spec, fileName));
    }

    public List<ModConfig> getConfigs() {
        return this.configs;
    }

    /** Reads each config of the type from its file in the folder; a config without a file gets its defaults. */
    public void loadConfigs(final ModConfig.Type type, final Path folder) {
        for (final ModConfig config : this.configs) {
            if (config.getType() != type) {
                continue;
            }
            final Path file = folder.resolve(config.getFileName());
            final Map<String, String> raw = new HashMap<>();
            try {
                for (final String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                    final String[] entry = line.replaceAll("#.*", "").split("=", 2);
                    if (entry.length == 2) {
                        raw.put(entry[0].trim(), entry[1].trim());
                    }
                }
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
            config.getSpec().load(raw);
        }
    }
}
