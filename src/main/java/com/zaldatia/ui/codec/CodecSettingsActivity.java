/*
 * Lets the user reorder codecs in a drag-and-drop list, enable or disable each one, and applies
 * the result when the screen is left. One ArrayList is filled from ZaldatiaCodec.values() and
 * sorted by ascending priority. It is then passed to DragAndDropAdapter, which keeps that same
 * list, so drops in the adapter and checkbox clicks here change one shared list. The drag, drop
 * and remove listeners are attached only when the layout's list view is a DragAndDropListView.
 */
package com.zaldatia.ui.codec;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaldatia.R;
import com.zaldatia.sip.ZaldatiaCodecs.ZaldatiaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class CodecSettingsActivity extends ListActivity {
	private DragAndDropAdapter adapter;
	/**
	 * Copy of every codec value; its order is the order shown and, on back, the priority order.
	 */
	private ArrayList<ZaldatiaCodec> codecs = new ArrayList<ZaldatiaCodec>(Arrays.asList(ZaldatiaCodec.values()));

    /**
     * Reorders the shared list through the adapter, then redraws the visible rows so they show the
     * new order.
     */
    private DropListener mDropListener =
        new DropListener() {
            public void onDrop(int from, int to) {
                ListAdapter adapter = getListAdapter();
                if (adapter instanceof DragAndDropAdapter) {
                    ((DragAndDropAdapter)adapter).onDrop(from, to);
                    getListView().invalidateViews();
                }
            }
        };
        
    /**
     * Forwards to the adapter, whose onRemove leaves the list unchanged.
     */
    private RemoveListener mRemoveListener =
        new RemoveListener() {
            public void onRemove(int which) {
                ListAdapter adapter = getListAdapter();
                if (adapter instanceof DragAndDropAdapter) {
                    ((DragAndDropAdapter)adapter).onRemove(which);
                    getListView().invalidateViews();
                }
            }
        };
        
        /**
         * Hides the dragged row and marks it selected while it is dragged, then restores
         * visibility and background on stop; movement during the drag is ignored.
         */
        private DragListener mDragListener = new DragListener() {
        	
        	public void onDrag(int x, int y, ListView listView) {
        	}
        	
        	public void onStartDrag(View itemView) {
        		itemView.setVisibility(View.INVISIBLE);
        		itemView.setBackgroundResource(R.drawable.list_selection_on);
        	}
        	
        	public void onStopDrag(View itemView) {
        		itemView.setVisibility(View.VISIBLE);
	        	itemView.setBackgroundResource(R.drawable.list_selection_off);
        	}
        	 
        };
                
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drag_drop_listview);
        
        // Sorting must happen before the adapter is built so the first display matches stored
        // priorities: priorities 2, 0, 1 show as 0, 1, 2. Equal priorities keep their values()
        // order because Collections.sort is stable.
        Collections.sort(codecs, comparator);
        
        for(int i=0;i<codecs.size();i++){
        	Log.v("codec name: ",codecs.get(i).getCodecName()+" "+codecs.get(i).getPriority());
        }
        adapter = new DragAndDropAdapter(this, codecs);
        setListAdapter(adapter);
     
        ListView listView = getListView();
        if (listView instanceof DragAndDropListView) {
	        ((DragAndDropListView)listView).setDropListener(mDropListener);
	        ((DragAndDropListView)listView).setRemoveListener(mRemoveListener);
	        ((DragAndDropListView)listView).setDragListener(mDragListener);
        }
    }
    
    public void onEnableCodecClicked(View view) {
    	CheckBox chk = (CheckBox) view;
    	// The tag is the codec that getView set for this row, so the click maps to that row's
    	// current codec.
    	ZaldatiaCodec curZaldatiaCodec = (ZaldatiaCodec) chk.getTag();
    	int curZaldatiaCodecPos = codecs.indexOf(curZaldatiaCodec);
    	
    	Log.v("index",""+curZaldatiaCodecPos);
    	
    	// Only the codec's own flag changes here; the list is then refreshed so every checkbox
    	// reflects the flags.
    	if (chk.isChecked()) {
    		chk.setChecked(true);
	    	codecs.get(curZaldatiaCodecPos).setEnabled(true);
    	} 
    	else {
    		codecs.get(curZaldatiaCodecPos).setEnabled(false);
    		chk.setChecked(false);
    	}
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onBackPressed() {
     // Edits reach ZaldatiaCodec only here. The list index becomes the priority, so three rows get
     // 0, 1, 2, top first.
     int len = codecs.size();
     
     // Store the list order as priorities and apply each codec's enabled state
     for(int i=0;i<len;i++){
    	 Log.v("codec","  on back pressed "+codecs.get(i).getCodecName());
    	 ZaldatiaCodec.setPriorities(codecs.get(i),i);
    	 
    	 if(codecs.get(i).isEnabled()){
    		 ZaldatiaCodec.enable(codecs.get(i));
    	 }else{
    		 ZaldatiaCodec.disable(codecs.get(i)); 
    	 }
    	 
     }
     
     super.onBackPressed();
    }
    
    /**
     * Orders by ascending priority with plain comparisons instead of subtraction, and returns 0 on
     * ties.
     */
    public Comparator<ZaldatiaCodec> comparator=new Comparator<ZaldatiaCodec>() {

       public int compare(ZaldatiaCodec zaldatiaCodec1, ZaldatiaCodec zaldatiaCodec2) {
        return (zaldatiaCodec1.getPriority()>zaldatiaCodec2.getPriority()?1:(zaldatiaCodec1.getPriority()<zaldatiaCodec2.getPriority()?-1:0));
       }
      };
}
