/*
 * Receives the adapter position of a tapped list row.
 */
package com.solnetor.util;

public interface RvOnClickListener {
    void onItemClick(int position);
}
