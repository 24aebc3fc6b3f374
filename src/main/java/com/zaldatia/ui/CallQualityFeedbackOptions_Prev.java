/*
 * Shows the quality_feedback_options string array as a list, one row per entry, through a private
 * ArrayAdapter that fills each row's title TextView.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldatia.R;

import java.util.Arrays;
import java.util.List;

public class CallQualityFeedbackOptions_Prev extends ListActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.call_quality_feedback_options_list);
		
		CallQualityOptionsAdapter dataAdapter = new CallQualityOptionsAdapter(this, R.layout.call_quality_feedback_item, 
								Arrays.asList(getResources().getStringArray(R.array.quality_feedback_options)));
		setListAdapter(dataAdapter);
	}
	
	private class CallQualityOptionsAdapter extends ArrayAdapter<String>{
		List<String> items;
		
		public CallQualityOptionsAdapter(Context context, int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as it is, and the item layout is inflated only when
			// none is given. In both cases the title is reset to the entry at position.
			View fView = convertView;
			if (fView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				fView = inflater.inflate(R.layout.call_quality_feedback_item, null);
			}
			
			TextView title = (TextView) fView.findViewById(R.id.feedbackItemTitle);
			title.setText(items.get(position));
			return fView;
		}
	}
}
