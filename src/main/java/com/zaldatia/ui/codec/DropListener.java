/*
 * Receives a dropped row's start and end positions.
 */
package com.zaldatia.ui.codec;

public interface DropListener {
    void onDrop(int from, int to);
}
