/*
 * Shows service messages from a cursor, one row per message, with a heading, body text, a
 * clickable HTML link and a creation date. newView inflates the row and attaches a
 * MessageViewHolder as its tag, and bindView fills those views from the current row. Ids are list
 * positions and are not stable.
 */
package com.zaldatia.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zaldatia.R;

import java.util.Date;

public class ServiceMessageAdapter extends CursorAdapter {

	public ServiceMessageAdapter(final Activity activity, final Cursor cursor) {
		super(activity, cursor, false);
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0) ? true : false;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		
		// Relies on newView having stored the holder as the tag; a view from elsewhere would fail
		// this cast.
		final MessageViewHolder messageViewHolder = (MessageViewHolder) view.getTag();

		messageViewHolder.messageTitle.setText(cursor.getString(cursor.getColumnIndex("message_heading")));
		messageViewHolder.messageText.setText(cursor.getString(cursor.getColumnIndex("message_text")));
		// Without LinkMovementMethod the anchors produced by Html.fromHtml would show as styled
		// text but would not respond to taps.
		messageViewHolder.messageLink.setMovementMethod(LinkMovementMethod.getInstance());
		messageViewHolder.messageLink.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("message_link"))));
		// date_created is read as epoch milliseconds and shown as day/month/four-digit year, with
		// no time of day.
		final Date date = new Date(cursor.getLong(cursor.getColumnIndex("date_created")));
		messageViewHolder.timeStamp.setText(DateFormat.format("dd/MM/yyyy", date));
		
	}

	@Override
	public View newView(final Context context, final Cursor paramCursor, final ViewGroup paramViewGroup) {
		final LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final MessageViewHolder messageViewHolder = new MessageViewHolder();
		final View view = inflator.inflate(R.layout.service_message_item, paramViewGroup, false);
		messageViewHolder.messageTitle = (TextView) view.findViewById(R.id.service_txt_heading);
		messageViewHolder.messageText = (TextView) view.findViewById(R.id.service_txt_message);
		messageViewHolder.messageLink = (TextView) view.findViewById(R.id.service_link);
		messageViewHolder.timeStamp = (TextView) view.findViewById(R.id.timeStamp);
		
		view.setTag(messageViewHolder);
		
		return view;
		
	}

	/**
	 * Caches the four text views of a row so that bindView does not search the view tree on every
	 * bind.
	 */
	private static final class MessageViewHolder {
		TextView		messageTitle;
		TextView		messageText;
		TextView		messageLink;
		TextView		timeStamp;
	}

}
