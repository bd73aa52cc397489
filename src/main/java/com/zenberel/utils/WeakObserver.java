/*
 * Keeps listeners through weak references, so a listener that nothing else holds can be collected.
 * Entries whose referent is gone are pruned whenever removeListener or getListeners walks the
 * list. All three methods lock the instance, and getListeners returns a new list.
 */
package com.zenberel.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Listeners held through weak references, so registering does not keep them alive. */
public class WeakObserver<T> {

    private final List<WeakReference<T>> listeners = new ArrayList<>();

    public synchronized void addListener(T listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public synchronized void removeListener(T listener) {
        Iterator<WeakReference<T>> it = listeners.iterator();
        while (it.hasNext()) {
            T l = it.next().get();
            // This compares by identity: it removes every entry for this exact object, duplicates
            // included, and also drops dead entries it passes.
            if (l == null || l == listener) {
                it.remove();
            }
        }
    }

    /** A snapshot of the listeners still alive. */
    public synchronized Iterable<T> getListeners() {
        // The copy lets callers iterate while other threads add or remove listeners.
        List<T> result = new ArrayList<>();
        Iterator<WeakReference<T>> it = listeners.iterator();
        while (it.hasNext()) {
            T l = it.next().get();
            if (l == null) {
                it.remove();
            } else {
                result.add(l);
            }
        }
        return result;
    }
}
