package com.google.android.gms.internal.atv_ads_framework;

import java.util.AbstractSet;

import javax.annotation.CheckForNull;

/** An immutable set; its list view, made once from zzi(), gives the iteration order. */
abstract class zzbi extends AbstractSet {
    @CheckForNull
    private transient zzbe asList;

    /** Copies the elements into dest from offset on. */
    abstract int zza(Object[] dest, int offset);

    /** The end of the elements in zzg(). */
    abstract int zzb();

    /** The start of the elements in zzg(). */
    abstract int zzc();

    /** Whether this set is a view of a part of a larger array. */
    abstract boolean zzf();

    /** The array that holds the elements, or null. */
    @CheckForNull
    abstract Object[] zzg();

    /** Whether hashCode() is cheap. */
    abstract boolean zzn();

    public abstract zzbu zze();

    abstract zzbe zzi();

    zzbe zzd() {
        zzbe list = asList;
        if (list == null) {
            list = zzi();
            asList = list;
        }
        return list;
    }

    @Override
    public final Object[] toArray() {
        Object[] result = new Object[size()];
        zza(result, 0);
        return result;
    }
}
