package com.pririto.angelica.rendering.tesr;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Objects handed out in order and taken back all at once by {@link #clear()}, keeping their allocations. */
final class Pool<T> {
    private final ObjectArrayList<T> items = new ObjectArrayList<>();
    private final Supplier<T> factory;
    private final Consumer<T> reset;
    private int used;

    Pool(Supplier<T> factory, Consumer<T> reset) {
        this.factory = factory;
        this.reset = reset;
    }

    T acquire() {
        if (used == items.size()) items.add(factory.get());
        return items.get(used++);
    }

    int size() {
        return used;
    }

    void clear() {
        for (int i = 0; i < used; i++) reset.accept(items.get(i));
        used = 0;
    }

    /** Clears and drops the pooled objects too. */
    void release() {
        clear();
        items.clear();
        items.trim();
    }
}
