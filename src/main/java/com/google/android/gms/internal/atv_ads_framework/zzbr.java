/*
 * An immutable hash set backed by two arrays. The array zzb holds the elements densely, for
 * copying and for zzi. The array zzc is an open-addressing table that contains() searches with
 * linear probing. The hash code and size are computed by the caller and stored as given. The
 * shared empty instance zza uses zero-length arrays.
 */
package com.google.android.gms.internal.atv_ads_framework;

import java.util.Iterator;

import javax.annotation.CheckForNull;

final class zzbr extends zzbi {
    static final zzbr zza;
    private static final Object[] EMPTY_ARRAY;
    final transient Object[] zzb;
    private final transient int hashCode;
    final transient Object[] zzc;
    private final transient int mask;
    private final transient int size;

    /**
     * The arrays are stored without copying. The mask must keep every probed slot below
     * table.length. The table must also hold at least one null slot, or a lookup for an absent
     * element would loop forever.
     */
    zzbr(Object[] elements, int hashCode, Object[] table, int mask, int size) {
        this.zzb = elements;
        this.hashCode = hashCode;
        this.zzc = table;
        this.mask = mask;
        this.size = size;
    }

    @Override
    public final boolean contains(@CheckForNull Object obj) {
        Object[] table = this.zzc;
        // This check is needed for the empty instance, whose table has length zero; probing it
        // would index out of bounds.
        if (obj == null || table.length == 0) {
            return false;
        }
        // Linear probing through the hash table until an empty slot is hit
        int index = zzba.zza(obj.hashCode());
        while (true) {
            // For example, with mask 7 and a starting index of 13, the first slot is 5. A mismatch
            // there moves on to slots 6 and 7, then 8 & 7 wraps to 0.
            int slot = index & this.mask;
            Object candidate = table[slot];
            if (candidate == null) {
                return false;
            }
            if (candidate.equals(obj)) {
                return true;
            }
            index = slot + 1;
        }
    }

    @Override
    public final Iterator iterator() {
        return zzd().listIterator(0);
    }

    @Override
    final int zza(Object[] dest, int offset) {
        // Copies only the first size entries. With offset 4 and size 3 it returns 7, the next free
        // position in dest.
        System.arraycopy(this.zzb, 0, dest, offset, this.size);
        return offset + this.size;
    }

    @Override
    public final zzbu zze() {
        return zzd().listIterator(0);
    }

    @Override
    final zzbe zzi() {
        return zzbe.zzi(this.zzb, this.size);
    }

    @Override
    public final int hashCode() {
        return this.hashCode;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    final int zzb() {
        return this.size;
    }

    @Override
    final int zzc() {
        return 0;
    }

    @Override
    final boolean zzf() {
        throw null;
    }

    @Override
    final Object[] zzg() {
        return this.zzb;
    }

    @Override
    final boolean zzn() {
        return true;
    }

    static {
        EMPTY_ARRAY = new Object[0];
        // One shared empty set, built with hash code 0, mask 0 and size 0.
        zza = new zzbr(EMPTY_ARRAY, 0, EMPTY_ARRAY, 0, 0);
    }
}
