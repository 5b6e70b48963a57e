// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Keeps its listeners; the host fires them in registration order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /**
     * A null listener is accepted here and fails only when fired; Fabric's register throws at
     * once.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
