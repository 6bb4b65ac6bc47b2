/*
 * Walks the first length slots of an array in both directions with one cursor that sits between
 * elements, for zzbe.listIterator. next reads at the cursor and then moves it up, while previous
 * moves it down and then reads. So nextIndex is the cursor and previousIndex is one less, and the
 * three mutators always throw UnsupportedOperationException.
 */
package com.google.android.gms.internal.atv_ads_framework;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/** An iterator over the first length elements of an array that can't change them. */
final class zzbu implements ListIterator {
    private final Object[] array;
    private final int length;
    private int position;

    zzbu(Object[] array, int length, int position) {
        this.array = array;
        this.length = length;
        this.position = position;
    }

    @Override
    public boolean hasNext() {
        return position < length;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return array[position++];
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // From position 2, previous returns array[1] and leaves the cursor at 1, so a following
        // next returns that same element.
        return array[--position];
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(Object element) {
        throw new UnsupportedOperationException();
    }
}
