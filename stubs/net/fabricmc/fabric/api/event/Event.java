// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps listeners in registration order;
// the invoker (built by the event's owner from the live listener list) calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    /** The factory gets the live listener list and returns a T that calls the listeners it holds. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host entry point: calling this fires the event. */
    public T invoker() {
        return invoker;
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
