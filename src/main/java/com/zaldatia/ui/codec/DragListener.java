/*
 * Callbacks for a row's drag start, movement and stop.
 */
package com.zaldatia.ui.codec;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	
	abstract void onDrag(int x, int y, ListView listView);
	abstract void onStartDrag(View itemView);
	abstract void onStopDrag(View itemView);
	 
}
