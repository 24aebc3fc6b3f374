/*
 * Verifies a PIN code in the background. It first asks UserVerificationStatusChecker whether the
 * user is already verified, and only if not does it send the PIN with the stored username and
 * device details to the verification service. The boolean result goes once to the listener, which
 * is then cleared.
 */
package com.zaldatia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zaldatia.R;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.service.factory.ServiceFactory;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;

import java.util.StringTokenizer;

public class VerifyPinTask extends AsyncTask<String, String, Boolean>{

	private VerifyPinTaskListener listener;
	Context context;
	String pinCode;
	
	public interface VerifyPinTaskListener{
		  void onPreExecute();
		  void onVerificationResult(boolean result);
	}
	
	public VerifyPinTask(VerifyPinTaskListener listener, Context context, String pinCode) {
		this.listener = listener;
		this.context = context;
		this.pinCode = pinCode;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(listener != null){
			listener.onVerificationResult(result);
			listener = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(listener != null){
			listener.onPreExecute();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		//first check if user is already verified
		UserVerificationStatusChecker statusChecker = new UserVerificationStatusChecker();
		String userStatusVerificationResponse = statusChecker.checkVerificationStatus(context);
		// A VERIFIED status, in any letter case, returns true without the PIN request; the
		// arguments passed to execute are never read.
		boolean result = "VERIFIED".equalsIgnoreCase(userStatusVerificationResponse);
		if(!result){
			//user is not verified yet, so verify the pin code
			String url = context.getString(R.string.pin_verification_url, context.getString(R.string.domain));
		
			UserInfo uInfo = PhoenixPreference.getUserInfo(context);
			
			String pinVerificationResponse = ServiceFactory.instance().getVerificationService()
					.verify(url, uInfo.getUsername(), pinCode, PhoenixUtil.getUserAgent(context), 
							PhoenixUtil.getAppVersion(context), Build.VERSION.RELEASE, CallUtil.getDeviceId());
			
			result = false;
			try{
				// Only the first '|' token is parsed as the status code: "200|OK" gives true and
				// "401|x" gives false. A null, empty or non-numeric response throws, and the
				// exception is caught, so result stays false.
				StringTokenizer tokens = new StringTokenizer(pinVerificationResponse, "|");
				int status = Integer.parseInt(tokens.nextToken());
				if( status == 200){
					result = true;
				}else{
					result = false;
				}
			}catch (Exception e) {
				
			}
		}
		
		return result;
	}

	public void setTaksListener(VerifyPinTaskListener listener) {
		this.listener = listener;
	}
}
