/*
 * Requests reward values for a user on a background task, then saves any response to preferences
 * and broadcasts an event so other components can refresh.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.content.Intent;

import com.zaldatia.R;
import com.zaldatia.data.beans.RewardValuesRequest;
import com.zaldatia.data.beans.RewardValuesResponse;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.RewardRateTask;

import resource.whitelabel.vender.AppVenderResource;

public class Rewards {
	
	private Context context =  null;
	
	public Rewards(Context context){
		this.context = context;
	}
	
	public void updateRewardValues(String userName){
		// The URL template is filled in with the domain resource string.
		String url = context.getString(AppVenderResource.string.reward_rate_url,context.getString(R.string.domain));
		// A null name falls back to the stored user's name; if the name is still null or empty, no
		// request is sent.
		if(userName==null)
			userName = PhoenixPreference.getUserInfo(context).getUsername();
		if (userName != null && !userName.equals("")) {
			RewardValuesRequest request = new RewardValuesRequest();
			request.setUrl(url);
			request.setPhone(userName);
			new RewardRateTask(new UpdateRewardRates(), request).execute();
		}
	}
	
	
	class UpdateRewardRates implements ITaskListener<RewardValuesResponse>{

		@Override
		public void onPreExecute() {
			// Not used
		}

		@Override
		public void onTaskResult(RewardValuesResponse result, Exception e) {
			// A null result saves nothing and sends no broadcast.
			if(result!=null){
				result.saveToPreferences(context);
				Intent intent = new Intent("com.zaldatia.ui.reward.values.EVENT");
				context.sendBroadcast(intent);
			}
		}
		
	}

}
