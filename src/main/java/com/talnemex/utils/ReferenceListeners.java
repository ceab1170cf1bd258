/*
 * Keeps listeners through weak references and passes an event object to each live one through the
 * subclass's handleListener. Listeners are added at the front, so handleListeners calls the newest
 * first. Entries whose listener was collected are dropped during that pass.
 */
package com.talnemex.utils;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class ReferenceListeners<T, V> {

    private final LinkedList<ComparableReference<T>> mListeners = new LinkedList<>();

    public void addListener(final T listener) {
        if (listener != null) {
            final ComparableReference<T> reference = new ComparableReference<>(listener);
            mListeners.addFirst(reference);
        }
    }

    public void removeListener(final T listener) {
        // Builds a throwaway reference only for matching: equals compares referents by identity,
        // so the first entry wrapping this listener is removed.
        mListeners.remove(new ComparableReference<>(listener));
    }

    public void handleListeners(final V object) {
        final Iterator<ComparableReference<T>> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            final WeakReference<T> reference = iterator.next();
            final T listener = reference.get();
            if (listener == null) {
                iterator.remove();
            } else {
                handleListener(listener, object);
            }
        }
    }

    protected abstract void handleListener(final T listener, final V object);

    private static class ComparableReference<R> extends WeakReference<R> {
        ComparableReference(@NonNull R r) {
            super(r);
        }

        @Override
        public int hashCode() {
            // Identity hash of the reference object; LinkedList.remove uses only equals.
            return super.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof ComparableReference
                    && get() == ((ComparableReference) other).get());
        }
    }
}
