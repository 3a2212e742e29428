// Stand-in for the battle runner library, which no registry serves: handlers of one kind of event, called in
// the order they were added.
package dev.robocode.tankroyale.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventSource<T> {
    private final List<Consumer<T>> handlers = new ArrayList<>();

    public void on(Object subscriber, Consumer<T> handler) { handlers.add(handler); }

    void fire(T event) { handlers.forEach(h -> h.accept(event)); }
}
