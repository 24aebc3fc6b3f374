/*
 * Receives the position of a row to remove.
 */
package com.zaldatia.ui.codec;

public interface RemoveListener {
    void onRemove(int which);
}
