/*
 * Shows the message_templates string array as a list and returns the tapped template's text to the
 * caller. The adapter's constructor loads the array into DATA, which getCount and getView then
 * read, so DATA is set only once onCreate builds the adapter. A tap puts the text under the
 * "message" extra and sets RESULT_OK on this activity, or on its parent when it has one, then
 * finishes.
 */
package com.zaldatia.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.utils.Resource;

public class MessageTemplateScreen extends ListActivity {

	private LinearLayout templateHeaderLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_template);

		templateHeaderLayout = (LinearLayout) findViewById(R.id.templateHeaderLayout);
		Resource.setComponentBackground(this, templateHeaderLayout, 2);

		setListAdapter(new MessageTemplateAdapter());
	}

	/**
	 * Filled by the adapter constructor, not here; it stays null until setListAdapter's argument
	 * has been built.
	 */
	private String[] DATA;

	class ViewHolder {
		public TextView templateText;
	}

	private class MessageTemplateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MessageTemplateAdapter() {
			mInflater = LayoutInflater.from(MessageTemplateScreen.this);
			DATA = getResources().getStringArray(R.array.message_templates);
		}

		@Override
		public int getCount() {
			return DATA.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the index, not the template; the text comes from DATA or the row's holder.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows: a row is inflated and tagged with a new holder only when
			// convertView is null; otherwise the holder stored in its tag is fetched.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.template_item, null);
				holder = new ViewHolder();
				holder.templateText = (TextView) convertView.findViewById(R.id.template_message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.templateText.setText(DATA[position]);

			return convertView;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the text back from the holder tag that getView set on the row.
		ViewHolder holder = (ViewHolder) v.getTag();
		Bundle extras = new Bundle();
		extras.putString("message", holder.templateText.getText().toString());
		Intent mIntent = new Intent();
		mIntent.putExtras(extras);
		// When this activity runs inside a parent, the result is set on the parent instead of on
		// this activity.
		if (getParent() == null) {
			setResult(RESULT_OK, mIntent);
		} else {
			getParent().setResult(RESULT_OK, mIntent);
		}

		finish();
	}

}
