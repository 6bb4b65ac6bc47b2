/*
 * Presents the first length slots of an array as a read-only List without copying it. The factory
 * keeps the array reference as given, and listIterator hands the same array and bound to zzbu.
 */
package com.google.android.gms.internal.atv_ads_framework;

import java.util.AbstractList;

/** An immutable list over the first length elements of an array. */
final class zzbe extends AbstractList {
    private final Object[] array;
    private final int length;

    private zzbe(Object[] array, int length) {
        this.array = array;
        this.length = length;
    }

    static zzbe zzi(Object[] array, int length) {
        return new zzbe(array, length);
    }

    @Override
    public Object get(int index) {
        // Checking against length rather than array.length keeps later slots out of reach.
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + length);
        }
        return array[index];
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public zzbu listIterator(int index) {
        return new zzbu(array, length, index);
    }
}
