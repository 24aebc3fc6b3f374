/*
 * Supplies a list view with a fixed two-row settings menu (call settings and notifications), each
 * row showing a label, its own icon and a shared arrow icon. The constructor loads every bitmap
 * and string once. getView then only binds cached values, reusing row views through a tag-stored
 * holder.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatia.R;

public class MainSettingsAdapter extends BaseAdapter {

	private Context context;

	private String[] settingsItemText;
	private Bitmap[] settingsItemIcons;
	private Bitmap arrowIcon;
	
	private LayoutInflater mInflater;
	
	public MainSettingsAdapter(Context context)
	{
 		mInflater = LayoutInflater.from(context);
 		this.context = context;
 		// Icons and labels are parallel arrays indexed by row position, so both must keep the same
 		// length and order.
 		this.settingsItemIcons = new Bitmap[2];
 		this.settingsItemIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.call_icon);
 		this.settingsItemIcons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
 		this.arrowIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.normal_arrow_icon);
 		
 		this.settingsItemText = new String[2];
 		this.settingsItemText[0] = this.context.getString(R.string.lbl_call_settings);
 		this.settingsItemText[1] = this.context.getString(R.string.lbl_notifications);
	}
	
	@Override
	public int getCount() 
	{
		// The row count comes from the label array alone, so adding a label without an icon would
		// overflow settingsItemIcons in getView.
		return settingsItemText.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the boxed position rather than the label, so callers identify a row by its
		// index, for example 1 for notifications.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no recyclable row exists, so one is inflated and its child
		// lookups are cached in a holder to skip findViewById on reuse.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.main_settings_list_item, null);
			holder = new ViewHolder();
			holder.settingsListDisplayText = (TextView) convertView.findViewById(R.id.main_settings_list_item_text);
			holder.settingsListDisplayIcon = (ImageView) convertView.findViewById(R.id.main_settings_list_item_icon);
			holder.settingsListArrowIcon = (ImageView) convertView.findViewById(R.id.main_settings_list_item_arrow_icon);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		holder.settingsListDisplayText.setText(this.settingsItemText[position]);
		holder.settingsListDisplayIcon.setImageBitmap(this.settingsItemIcons[position]);
		// Every row gets the same arrow bitmap instance.
		holder.settingsListArrowIcon.setImageBitmap(this.arrowIcon);

		
		return convertView;
	}

	class ViewHolder 
	{	
		TextView settingsListDisplayText;
		ImageView settingsListDisplayIcon;
		ImageView settingsListArrowIcon;
	}
}
