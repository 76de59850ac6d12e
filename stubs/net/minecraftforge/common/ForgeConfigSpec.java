/*
 * Builds a flat, name-keyed set of int and boolean values. Sections and comments are dropped, so a
 * name repeated in another section replaces the earlier one, where Forge keeps each value under
 * its section path.
 */
package net.minecraftforge.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Stand-in for Forge's ForgeConfigSpec: named values with defaults; sections only group them. */
public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    ForgeConfigSpec(final Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    public Map<String, ConfigValue<?>> getValues() {
        return this.values;
    }

    /** Sets each value from its raw text by name; a missing, malformed or out-of-range value falls back to its default. */
    public void load(final Map<String, String> raw) {
        this.values.forEach((name, value) -> value.load(raw.get(name)));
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
            T parsed;
            try {
                parsed = raw == null ? null : this.parser.apply(raw);
            } catch (final NumberFormatException malformed) {
                parsed = null;
            }
            // The corrected value is not written back to the file, as Forge does.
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
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder push(final String section) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        public Builder comment(final String comment) {
            return this;
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            final IntValue value = new IntValue(defaultValue, min, max);
            this.values.put(name, value);
            return value;
        }

        public BooleanValue define(final String name, final boolean defaultValue) {
            final BooleanValue value = new BooleanValue(defaultValue);
            this.values.put(name, value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(this.values);
        }
    }
}
