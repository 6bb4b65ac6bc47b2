package com.google.android.gms.internal.atv_ads_framework;

final class zzba {
    private zzba() {
    }

    /** Spreads a hash code's bits so that a power-of-two table uses all of them. */
    static int zza(int hashCode) {
        return (int) (0x1b873593L * Integer.rotateLeft((int) (hashCode * 0xcc9e2d51L), 15));
    }
}
