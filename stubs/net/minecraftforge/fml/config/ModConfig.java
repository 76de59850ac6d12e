package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Stand-in for Forge's ModConfig: a config spec registered under a type and file name. */
public class ModConfig {
    public enum Type {
        COMMON, SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(final Type type, final ForgeConfigSpec spec, final String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return this.type;
    }

    public ForgeConfigSpec getSpec() {
        return this.spec;
    }

    public String getFileName() {
        return this.fileName;
    }
}
