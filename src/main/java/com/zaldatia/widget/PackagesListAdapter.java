/*
 * Lists purchasable packages as rows with a title, a description and a buy button. A package that
 * is already subscribed gets a disabled, half-transparent button showing its expiry date, and any
 * other package gets a buy button with its currency symbol and price. Each button is tagged with
 * its row position and given the owning AddCreditScreen as its click listener, so the screen can
 * use the tag to find the package in its own list.
 */
package com.zaldatia.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.ui.AddCreditScreen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PackagesListAdapter extends BaseAdapter{
	public static final String THIS_FILE = "PackagesListAdapter";
	
	AddCreditScreen mContext;
	ArrayList<com.zaldatia.data.beans.Package> mPackages;
	
	/**
	 * Parses expiry strings such as "yyyy-MM-dd HH:mm:ss Z" with a zone offset and reformats them
	 * as day/month/two-digit year; the formatters are reused by every row.
	 */
	SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/M/yy");
	
	public PackagesListAdapter(AddCreditScreen pContext, ArrayList<com.zaldatia.data.beans.Package> pPackages) 
	{
		mContext = pContext;
		mPackages = pPackages;
	}
	
	@Override
	public int getCount() 
	{
		// A null package list is treated as empty rather than failing.
		return (mPackages != null) ? mPackages.size(): 0;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the position itself, not the package, so callers must index the list themselves.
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
		View row = convertView;
		
		// Recycled rows are reused, so each branch below resets the button state the other branch
		// may have changed.
		if(row == null)
		{
			row = (View) View.inflate(mContext, R.layout.package_layout, null);
		}
		
		TextView productTitle = (TextView) row.findViewById(R.id.productTitle);
		productTitle.setText(""+mPackages.get(position).getPackageName());
		
		TextView productDescription = (TextView) row.findViewById(R.id.productDescription);
		productDescription.setText(""+mPackages.get(position).getDescription());
		
		Button buyPackage = (Button) row.findViewById(R.id.buyPackage);
		
		String formateddate = "";
		if(mPackages.get(position).isSubscribed())
		{
			try
			{
				java.util.Date outputdate = inputDateFormat.parse(mPackages.get(position).getExpiryDate());
				formateddate = outputDateFormat.format(outputdate);
			}
			catch (ParseException pe) 
			{
				// If parsing fails the error is logged and the label is still built with an empty
				// date.
				Logger.e(pe.getMessage(), pe);
			}
			//Already subscribed
			buyPackage.setText(mContext.getString(R.string.already_subscribed, formateddate));
			buyPackage.setEnabled(false);
			
			// The background is mutated before its alpha is changed so that other buttons sharing
			// the same drawable stay opaque; alpha 128 is about half.
			Drawable drawable = buyPackage.getBackground().mutate();
			drawable.setAlpha(128);
			buyPackage.setBackgroundDrawable(drawable);
			buyPackage.setTextColor(buyPackage.getTextColors().withAlpha(238));
		}
		else
		{
			//Buy now
			buyPackage.setText(mContext.getString(R.string.btn_lbl_buy_now)+" "+mPackages.get(position).getCurrencySymbol()+mPackages.get(position).getPrice());
			// Restores the normal background and enabled state, which a recycled subscribed row
			// may have changed.
			buyPackage.setBackgroundResource(R.drawable.button_background);
			buyPackage.setEnabled(true);
		}
		
		
		ImageView productIcon = (ImageView) row.findViewById(R.id.productIcon);
		
		
		// The position tag is how the screen's click handler identifies which package was chosen.
		buyPackage.setTag(position);
		
		buyPackage.setOnClickListener(mContext);
		return row;
	}




}
