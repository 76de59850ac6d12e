package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Stand-in for Forge's ForgeConfigSpec: named values with defaults, read from the lines of a TOML file. */
public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    ForgeConfigSpec(final Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /** Values by their dotted path, in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        return this.values;
    }

    /** Sets every value from the given raw text by path; a missing, malformed or out-of-range value falls back to its default. */
    public void load(final Map<String, String> raw) {
        this.values.forEach((path, value) -> value.load(raw.get(path)));
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Function<String, T> parser;
        private T value;

        ConfigValue(final T defaultValue, final Function<String, T> parser) {
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.value = defaultValue;
        }

        public T get() {
            return this.value;
        }

        public void set(final T value) {
            this.value = value;
        }

        void load(final String raw) {
            T parsed = null;
            try {
                parsed = raw == null ? null : this.parser.apply(raw.trim());
            } catch (final NumberFormatException ignored) {
                // falls back to the default
            }
            this.value = parsed == null ? this.defaultValue : parsed;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(final int defaultValue, final int min, final int max) {
            super(defaultValue, raw -> {
                final int parsed = Integer.parseInt(raw.replace("_", ""));
                return parsed < min || parsed > max ? null : parsed;
            });
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(final boolean defaultValue) {
            super(defaultValue, raw -> raw.equals("true") || raw.equals("false") ? Boolean.valueOf(raw) : null);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder push(final String name) {
            this.path.add(name);
            return this;
        }

        public Builder pop() {
            this.path.remove(this.path.size() - 1);
            return this;
        }

        public Builder comment(final String comment) {
            return this;
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public BooleanValue define(final String name, final boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(this.values);
        }

        private <V extends ConfigValue<?>> V add(final String name, final V value) {
            final List<String> full = new ArrayList<>(this.path);
            full.add(name);
            this.values.put(String.join(".", full), value);
            return value;
        }
    }
}
