/*
 * Shows the codec list as rows of a name and a checkbox and moves entries when a row is dropped.
 * The list is the one the settings activity holds, so reorders here are seen there and decide the
 * priorities saved on back. onRemove leaves the list as it is.
 */
package com.zaldatia.ui.codec;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.ZaldatiaCodecs.ZaldatiaCodec;

import java.util.ArrayList;

public final class DragAndDropAdapter extends BaseAdapter
                                          implements RemoveListener, DropListener {
    private LayoutInflater mInflater;
    private ArrayList<ZaldatiaCodec> codecs;
    VSipManager mSipManager;
    
    CodecSettingsActivity activity;
    /**
     * Per-row view references stored in the row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder{
    	ZaldatiaCodec codec;
    	TextView text;
        CheckBox checkBox;
    }
   
    public DragAndDropAdapter(CodecSettingsActivity context, ArrayList<ZaldatiaCodec> codecs) {
        mInflater = LayoutInflater.from(context);
        this.activity = context;
        mSipManager = VSipManager.getInstance();
        this.codecs=codecs;
    }

    public int getCount() {
        return codecs.size();
    }

    @Override
	public Object getItem(int position) {
        return codecs.get(position);
    }

    /**
     * The id is the position, so a codec's id changes whenever it is moved.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drag_list_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.itemText);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.enable_codec);
            convertView.setTag(holder);
            holder.codec =codecs.get(position);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // Text, checked state and checkbox tag are set on every call, recycled rows included, so a
        // reused view never shows the previous codec.
        holder.text.setText(codecs.get(position).getCodecName());
        holder.checkBox.setChecked((codecs.get(position).isEnabled())?true:false);
        holder.checkBox.setTag(codecs.get(position));
        return convertView;
    }

    public void onRemove(int which) {
    }

    public void onDrop(int from, int to) {
    	
        // Remove, then insert: with [A, B, C], from 0 and to 2, the list becomes [B, C], then [B,
        // C, A], so to counts positions after the removal.
        ZaldatiaCodec temp = codecs.get(from);
        codecs.remove(from);
        codecs.add(to, temp);
        
        notifyDataSetChanged();
        Logger.i("to--------------------"+to+"\tfrom>>>"+from);
    }
}
