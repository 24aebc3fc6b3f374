/*
 * Looks up a phone number in the contacts provider and decodes that contact's photo. When there is
 * no match, no photo or an exception, it falls back to the bundled avatar drawable. The listener
 * is called only with a non-null bitmap, and it receives any exception caught along the way.
 */
package com.zaldatia.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.zaldatia.R;

import java.io.InputStream;

public class UserImageFetcherTask extends AsyncTask<Void, Void, Bitmap> {
	
	private ITaskListener<Bitmap> listener;
	private Context context;
	private String number;
	
	private Exception exception;
	
	public UserImageFetcherTask(Context context, ITaskListener<Bitmap> userImageFetcherTaskListener, String number) 
	{
		super();
		this.listener = userImageFetcherTaskListener;
		this.context = context;
		this.number = number;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) 
	{
		Cursor cursor = null;
		
		try
		{
			// The number is URL-encoded and appended to the phone lookup filter URI, and only the
			// _ID column is requested.
			Uri phoneLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(phoneLookupUri, new String[] {PhoneLookup._ID}, null, null, null);
			
			// Only the first matching contact is used. With no match, the code falls through to
			// the avatar.
			if(cursor.moveToFirst())
			{
				long id = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
				
				Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
				
				if(uri != null)
				{
					InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
					
					if(input != null)
					{
						// decodeStream yields null for undecodable data. That null skips the
						// listener in onPostExecute.
						return BitmapFactory.decodeStream(input);
					}
				}
			}
		}
		
		catch(Exception e)
		{
			exception = e;
		}
		
		finally
		{
			// Runs even after the early return above, so the cursor is closed on every path.
			if(cursor != null)
			{
				cursor.close();
			}
		}

		// Reached with no match, no photo or after an exception. In the exception case the avatar
		// goes to the listener together with that exception.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// A null bitmap means no callback at all, so the listener hears nothing in that case.
		if (result != null) {
			listener.onTaskResult(result, exception);
			
		}
	}
}
