/*
 * Runs content-resolver queries and updates in the background for an Activity, optionally showing
 * a loading dialog from construction onward. Cursors for the three query tokens go to the
 * OnQueryComplete callback, and every completed query or update dismisses the dialog.
 */
package com.zaldatia.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.database.Cursor;

import com.zaldatia.interfaces.OnQueryComplete;
import com.zaldatia.ui.BaseListView;

import resource.whitelabel.vender.AppVenderResource;

public final class QueryHandler extends AsyncQueryHandler {

	private BaseListView baseListView;
	private Activity activity;
	private OnQueryComplete onQueryComplete;
	private ProgressDialog progressDialog;
	/*
	 * Query tokens
	 */
	public static final int CALL_HISTORY_QUERY_TOKEN =1;
	public static final int MESSAGE_INFO_QUERY_TOKEN =2;
	public static final int MESSAGE_HISTORY_TOKEN = 3;
	public static final int UPDATE_CALL_HISTORY_SEEN_FEILD_TOKEN = 4;
	public static final int UPDATE_MESSAGE_HISTORY_UNREAD_COUNT_TOKEN = 5;

	
	public QueryHandler(Activity pActivity, OnQueryComplete onQueryComplete,boolean showDialog){
	    super(pActivity.getContentResolver());
		activity = pActivity;
		this.onQueryComplete = onQueryComplete;
		if(showDialog){
			progressDialog = new ProgressDialog(pActivity);
			progressDialog.setMessage(pActivity.getString(AppVenderResource.string.str_loading));
			progressDialog.show();
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		super.onUpdateComplete(token, cookie, result);
		dismissProgressDialog();
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		switch (token) {
		case CALL_HISTORY_QUERY_TOKEN:
		case MESSAGE_INFO_QUERY_TOKEN:
		case MESSAGE_HISTORY_TOKEN :
			onQueryComplete.cursorOnQueryComplete(cursor);
			break;
		default:
			break;
		}
		dismissProgressDialog();
	}
	
	public void dismissProgressDialog(){
		// With no dialog this does nothing; exceptions from dismiss are caught and printed so
		// completion callbacks never fail on it.
		try{
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
