/*
 * Calls each registered static subscriber whose parameter accepts the event, in registration
 * order, with none of Forge's priority or cancellation handling.
 */
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Forge's event bus: a registered class's static {@link SubscribeEvent} methods get the events of their type. */
public class IEventBus {
    private final List<Method> listeners = new ArrayList<>();

    public void register(final Class<?> type) {
        final List<Method> found = Arrays.stream(type.getMethods())
            .filter(method -> method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                && method.getParameterCount() == 1)
            .toList();
        if (found.isEmpty()) {
            throw new IllegalArgumentException(type + " has no static @SubscribeEvent methods");
        }
        this.listeners.addAll(found);
    }

    public void post(final Object event) {
        for (final Method listener : this.listeners) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.invoke(null, event);
                } catch (final InvocationTargetException exception) {
                    throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
                } catch (final IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }
}
