/*
 * Binds a cursor of phone rows into picker items that show each number and a label for its type.
 * newView inflates the item layout and keeps its two text views in a holder, then bindView writes
 * the current row's number and type label into them.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zaldatia.R;

public class ContactPickerDetailAdapter extends CursorAdapter {
	
	public ContactPickerDetailAdapter(Context context, Cursor c) {
		super(context, c, false);
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change whenever the cursor's rows shift.
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	/**
	 * Only delegates; the base class swaps in the new cursor and closes the old one.
	 */
	@Override
	public void changeCursor(Cursor newCursor) {
		super.changeCursor(newCursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
		
		final String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		viewHolder.contactNumber.setText(number);
		
		final int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
		
		// Home, mobile and work map to their own labels, and any other type value, custom ones
		// included, shows other.
		switch(type){
			case Phone.TYPE_HOME:
				viewHolder.contactType.setText(context.getResources().getString(R.string.home));
				break;
			case Phone.TYPE_MOBILE:
				viewHolder.contactType.setText(context.getResources().getString(R.string.mobile));
				break;
			case Phone.TYPE_WORK:
				viewHolder.contactType.setText(context.getResources().getString(R.string.work));
				break;
			default:
				viewHolder.contactType.setText(context.getResources().getString(R.string.other));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ContactViewHolder viewHolder =  new ContactViewHolder();
		
		final View view = inflater.inflate(R.layout.contact_picker_detail_item, parent, false);

		viewHolder.contactType = (TextView) view.findViewById(R.id.contact_type);
		viewHolder.contactNumber = (TextView) view.findViewById(R.id.contact_number);

		view.setTag(viewHolder);
		
		return view;
	}
	
	private static final class ContactViewHolder{
		TextView contactNumber;
		TextView contactType;
	}

}
