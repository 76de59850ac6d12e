/*
 * Keeps Mixin's global properties in a plain map keyed by name, where ModLauncher uses typed
 * Blackboard keys.
 */
package net.minecraftforge.fml.loading;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Stand-in for the global property store of Forge's loader: a plain map. */
public class MixinHostProperties implements IGlobalPropertyService {
    private final Map<String, Object> properties = new HashMap<>();

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public IPropertyKey resolveKey(final String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(final IPropertyKey key) {
        return (T) this.properties.get(((Key) key).name());
    }

    @Override
    public void setProperty(final IPropertyKey key, final Object value) {
        this.properties.put(((Key) key).name(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(final IPropertyKey key, final T defaultValue) {
        return (T) this.properties.getOrDefault(((Key) key).name(), defaultValue);
    }

    @Override
    public String getPropertyString(final IPropertyKey key, final String defaultValue) {
        return String.valueOf(this.properties.getOrDefault(((Key) key).name(), defaultValue));
    }
}
