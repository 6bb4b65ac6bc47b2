/*
 * Checks zzbr against instances built by hand. setOf hashes each element with zzba.zza into a
 * power-of-two table, probing forward past taken slots. It then hands zzbr a copy of the elements,
 * their summed hash codes, the table, its mask and the count.
 */
package com.google.android.gms.internal.atv_ads_framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class zzbrTest {

    /** Builds the set as the package's builder would: a power-of-two table filled by zzba.zza and linear probing. */
    private static zzbr setOf(Object... elements) {
        // The table always has more slots than elements, so each probe loop ends: 24 elements give
        // 16 * 2 = 32 slots, and 4 give 4 * 2 = 8.
        int tableSize = Integer.highestOneBit(elements.length) * 2;
        Object[] table = new Object[tableSize];
        int hashCode = 0;
        for (Object element : elements) {
            hashCode += element.hashCode();
            // Masking with tableSize - 1 folds a negative or too-large spread hash into 0 to
            // tableSize - 1.
            int slot = zzba.zza(element.hashCode());
            while (table[slot & (tableSize - 1)] != null) {
                slot++;
            }
            table[slot & (tableSize - 1)] = element;
        }
        return new zzbr(elements.clone(), hashCode, table, tableSize - 1, elements.length);
    }

    private static Object[] numbers(int count) {
        Object[] numbers = new Object[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = i * 31;
        }
        return numbers;
    }

    @Test
    public void containsFindsEveryElementPastCollisionsAndNothingElse() {
        Object[] elements = numbers(24);
        zzbr set = setOf(elements);
        for (Object element : elements) {
            assertTrue(element.toString(), set.contains(element));
        }
        // 1 is no multiple of 31, "0" is a String rather than Integer 0, and null must give false.
        assertFalse(set.contains(1));
        assertFalse(set.contains("0"));
        assertFalse(set.contains(null));
    }

    @Test
    public void iteratesAndCopiesInElementOrderWithTheSetsSizeAndHashCode() {
        Object[] elements = {"kiwi", "apple", "fig", "banana"};
        zzbr set = setOf(elements);
        List<Object> seen = new ArrayList<>();
        for (Iterator<?> it = set.iterator(); it.hasNext(); ) {
            seen.add(it.next());
        }
        assertArrayEquals(elements, seen.toArray());
        assertArrayEquals(elements, set.toArray());
        Object[] larger = new Object[6];
        // Writing starts at offset 2, and the return value is the index after the last copy, 2 + 4
        // = 6.
        assertEquals(6, set.zza(larger, 2));
        assertArrayEquals(new Object[] {null, null, "kiwi", "apple", "fig", "banana"}, larger);
        assertEquals(4, set.size());
        assertEquals(new HashSet<>(seen).hashCode(), set.hashCode());
        assertEquals(new HashSet<>(seen), set);
    }

    @Test
    public void theEmptySetHoldsNothing() {
        assertEquals(0, zzbr.zza.size());
        assertFalse(zzbr.zza.iterator().hasNext());
        assertFalse(zzbr.zza.contains("a"));
        assertEquals(0, zzbr.zza.toArray().length);
    }
}
