/*
 * Lets the user earn credit by posting to Twitter or Facebook, by inviting a contact picked from
 * the contacts screen, or by sending an email invitation. On creation it starts GetTextToPostTask
 * to fetch the suggested post texts and reward labels from the server, and two broadcast receivers
 * refresh the labels or fetch again later. Posting goes through PostTask, which calls back into
 * this activity's onPreExecute and onTaskResult. The shared postingType field picks the network,
 * the prefilled text and the progress dialog id, so it must be set before a post dialog is shown
 * or a PostTask runs.
 */
package com.zaldatia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.UserInfo;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.InvitationSenderTask;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.FacebookPreference;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.ToastNotificationUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.http.AccessToken;

/**
 *
 * This class shows the options to earn credit: posting on Twitter or Facebook and inviting friends.
 */

public class EarnCreditScreen extends InvitationSenderTask.InvitationTaskTaskListener implements ITaskListener<String> {


    /**
     * Null means no Twitter token is known yet, which sends the user through TwitterAuthScreen
     * first; it is restored from preferences in onCreate and replaced by the auth screen's result.
     */
    private String twitterAuthToken;
    /**
     * Suggested Twitter text taken from field 2 of the server response; it stays null until that
     * response arrives and prefills the post dialog.
     */
    private String twitterMessage;


    /**
     * Dialog id for the fetch progress dialog; it differs from the posting ids 0 and 1, so
     * onCreateDialog shows the generic connecting message for it.
     */
    private final int GETTING_TEXT_TO_POST = 2;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the results apart by these
     * values.
     */
    private final int TWITTER_REQUEST_CODE = 0;
    private final int INVITE_FRIEND_REQUEST_CODE = 1;

    public static final String ACTION_LOAD_TEXT__EVENT =
            "com.zaldatia.ui.load.facebook.twitter.text.EVENT";

    /**
     * These values are also used as dialog ids, because onPreExecute and onTaskResult show and
     * remove the dialog whose id is the current postingType.
     */
    public static final int POSTING_ON_TWITTER = 0;
    public static final int POSTING_ON_FACEBOOK = 1;

    private TextView tellFriendRewardTextview;
    private TextView twitterFbRewardTextview;

    /**
     * Chooses between the Twitter and Facebook branches in PostTask.doInBackground and picks the
     * text that prefills the post dialog.
     */
    private int postingType;

    private TextView tvInviteViaEmail;

    private Facebook mFacebook;
    private static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream"};
    /**
     * Request code passed to Facebook.authorize; onActivityResult forwards only this code, and
     * only on RESULT_OK, to authorizeCallback.
     */
    final int AUTHORIZE_ACTIVITY_RESULT_CODE = 1234567;
    public final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Suggested Facebook text from field 1 of the server response; it is posted as is once an app
     * request dialog completes.
     */
    private String facebookMessage="";

    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn_credit);
        // Both background tasks read the username from this object, and the posting calls also
        // read the password.
        userInfo = PhoenixPreference.getUserInfo(this);

        // Starts the fetch at once, so the reward labels set just below are replaced if the server
        // sends a complete response.
        new GetTextToPostTask(new GetTextToPost()).execute();

        twitterAuthToken = PhoenixPreference.restoreTwitterAuthToken(this);

        tellFriendRewardTextview = (TextView) findViewById(R.id.tell_friend_reward_textview);
        twitterFbRewardTextview = (TextView) findViewById(R.id.twitter_fb_reward_textview);
        tvInviteViaEmail = (TextView) findViewById(R.id.tvInviteViaEmail);
        // Fills the labels from stored preference values, so they show something before or without
        // a server reply.
        tellFriendRewardTextview.setText(getString(R.string.lbl_earn_credit_line1, getString(R.string.app_name),
                PhoenixPreference.getTellFriendRewardInSmallUnits(this)));
        twitterFbRewardTextview.setText(getString(R.string.lbl_earn_credit_line2,
                PhoenixPreference.getFacebookRewardValue(this)));
        tvInviteViaEmail.setText(getString(R.string.lbl_earn_credit_line3, getString(R.string.app_name)));
        // Both receivers are unregistered in onDestroy; the registration and unregistration must
        // stay paired.
        registerReceiver(rewardValuesReceiver, new IntentFilter("com.zaldatia.ui.reward.values.EVENT"));
        registerReceiver(loadTwitterFacebookTextReceiver, new IntentFilter(ACTION_LOAD_TEXT__EVENT));
        mFacebook = new Facebook(APP_ID);
    }

    /**
     * Reads the reward values from preferences again when the reward broadcast arrives; the
     * intent's extras are not used.
     */
    private BroadcastReceiver rewardValuesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            tellFriendRewardTextview.setText(getString(R.string.lbl_earn_credit_line1,getString(R.string.app_name), PhoenixPreference.getTellFriendRewardInSmallUnits(EarnCreditScreen.this)));
            twitterFbRewardTextview.setText(getString(R.string.lbl_earn_credit_line2, PhoenixPreference.getFacebookRewardValue(EarnCreditScreen.this)));
        }
    };

    /**
     * Starts a new fetch of the post texts each time the load text broadcast arrives.
     */
    private BroadcastReceiver loadTwitterFacebookTextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetTextToPostTask(new GetTextToPost()).execute();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Twitter result is handled whenever data is present, whatever the result code; the
        // new token is used for the post dialog and then saved.
        if(requestCode == TWITTER_REQUEST_CODE && data!=null){
            twitterAuthToken = data.getExtras().getString("auth_token");
            postingType = POSTING_ON_TWITTER;
            showDialogToPostText(getString(R.string.post_on_twitter), R.drawable.twitter);
            PhoenixPreference.saveTwitterAuthToken(this,twitterAuthToken);
        }
        else if (requestCode == INVITE_FRIEND_REQUEST_CODE && resultCode == RESULT_OK) {
            String number = data.getExtras().getString("phone_number");
            String name = data.getExtras().getString("display_name");
            new InvitationSenderTask(this, name, PhoenixUtil.excludeDashesFromNumber(number), PhoenixUtil.getUserAgent(this)).execute((Void[]) null);
        }
        else if(requestCode == AUTHORIZE_ACTIVITY_RESULT_CODE && resultCode == RESULT_OK) {
            // Hands the login result to the Facebook object, which then calls
            // FacebookLoginDialogListener.
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(rewardValuesReceiver);
        unregisterReceiver(loadTwitterFacebookTextReceiver);
    }

    /**
     * Checks for a data connection first, then either sends the user to Twitter login (the post
     * dialog follows in onActivityResult) or opens the post dialog at once.
     */
    public void onSendAdTwitterClicked(View view) {

        if(NetworkUtils.isDataPlanAvailable()) {
            if(twitterAuthToken==null){
                Intent twitterIntent = new Intent(this, TwitterAuthScreen.class);
                startActivityForResult(twitterIntent, TWITTER_REQUEST_CODE);
            } else {
                postingType = POSTING_ON_TWITTER;
                showDialogToPostText(getString(R.string.post_on_twitter),R.drawable.twitter);
            }
        } else {
            ToastNotificationUtil.showMessageTost(this, getString(R.string.gprs_wifi_not_available));
        }
    }

    public void onSendAdFacebook(View view) {
        if(NetworkUtils.isDataPlanAvailable()) {
            // Loads the saved Facebook token into mFacebook before isSessionValid is checked;
            // without this step a saved session would not count and the user would be asked to log
            // in again.
            FacebookPreference.restoreFacebookAccessToken(mFacebook,EarnCreditScreen.this);
            if (mFacebook.isSessionValid()) {
                postingType = POSTING_ON_FACEBOOK;
                facebookRequest();
            } else
                mFacebook.authorize(this, PERMISSIONS, AUTHORIZE_ACTIVITY_RESULT_CODE, new FacebookLoginDialogListener());
        } else {
            ToastNotificationUtil.showMessageTost(this, getString(R.string.gprs_wifi_not_available));
        }
    }

    /**
     * Opens ContactsScreen with the value 3 under the contact book type key; the pick comes back
     * under INVITE_FRIEND_REQUEST_CODE.
     */
    public void onSendAdMessage(View view) {
        Intent intent = new Intent(this, ContactsScreen.class);
        intent.putExtra(getString(R.string.contact_book_type_id), 3);
        startActivityForResult(intent, INVITE_FRIEND_REQUEST_CODE);
    }

    /**
     * Hands the invitation to any app the user picks from the chooser; this path earns nothing in
     * this class and needs no network check.
     */
    public void onSendAdEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_invitation_text, getString(R.string.app_name), getString(R.string.domain)));
        startActivity(Intent.createChooser(intent, getString(R.string.invite_by_email)));
    }

    /**
     * Builds a modal, non-cancelable dialog whose text box is prefilled from twitterMessage or
     * facebookMessage, depending on postingType.
     */
    public void showDialogToPostText(String title, int icon){
        LayoutInflater factory = LayoutInflater.from(this);
        View editor = factory.inflate(R.layout.twitter_facebook_post,null);
        final EditText userMessage = (EditText)editor.findViewById(R.id.user_message_content);
        userMessage.setText(postingType==POSTING_ON_TWITTER? twitterMessage:facebookMessage);
        new AlertDialog.Builder(EarnCreditScreen.this).setIcon(icon).setTitle(title)
                .setView(editor)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.post), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty text shows a toast and no post is sent, yet the dialog still
                        // closes on the button press.
                        if(userMessage.getText().length()==0)
                            ToastNotificationUtil.showMessageTost(EarnCreditScreen.this, getString(R.string.enter_text_first));
                        else
                            new PostTask(EarnCreditScreen.this, userMessage.getText().toString()).execute();
                    }
                })
                .setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }


    /**
     * Posts the text and reports the message to show, or null, to its listener; the activity
     * passes itself as that listener.
     */
    class PostTask extends AsyncTask<Void, Void, String> {

        private ITaskListener<String> listener;

        private String textToPost;
        private Exception exception;

        public PostTask(ITaskListener<String> tweetTaskListener, String textToPost) {
            this.listener = tweetTaskListener;
            this.textToPost = textToPost;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The listener is cleared after the first delivery, so a result reaches it at most
            // once.
            if(listener!=null) {
                listener.onTaskResult(result, exception);
                listener = null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(listener!=null) {
                listener.onPreExecute();
            }

        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null when the Twitter branch fails with anything other than a
            // TwitterException, so onTaskResult shows no toast.
            String message = null;
            if(postingType==POSTING_ON_TWITTER) {


                try {
                    Twitter twitter = new Twitter();
                    twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
                    twitter.setOAuthAccessToken(new AccessToken(twitterAuthToken));
                    // The tweet is sent first; only after it succeeds is the post reported to the
                    // server.
                    twitter.updateStatus(textToPost);
                    String facebookPostUrl = getString(R.string.twitter_post_url, getString(R.string.domain));

                    String result = ServiceFactory.getInstance().getTwitterFacebookPostService().postTwitterOrFacebookText(facebookPostUrl, userInfo.getUsername(), userInfo.getPassword(), textToPost);
                    if (result != null && result.length() > 0) {
                        // The server reply is pipe separated and field 1 is shown: for example
                        // "1|Credit added" becomes "Credit added", while a reply with one field or
                        // an empty reply gives the generic error text.
                        String[] arr = result.split("[|]");
                        if (arr.length >= 2 ){
                            message = arr[1];
                        }
                        else
                            message = getString(R.string.error_while_prcessing);
                    } else {
                        message = getString(R.string.error_while_prcessing);
                    }

                } catch (TwitterException e) {
                    if (e.getMessage() == null) {
                        message = getString(R.string.error_while_prcessing);
                    } else {
                        // Shows the text between the error tags of the Twitter error message.
                        message = PhoenixUtil.catchPattern(e.getMessage(), "<error>", "</error>");
                    }
                }catch (Exception e) {

                }
            } else{
                // Facebook posts are reported to the server only; the Facebook side already
                // happened in the app request dialog.
                message = postOnServer(textToPost);
            }
            return message;

        }

        public void setTaskListener(ITaskListener<String> tweetTaskListener) {
            this.listener = tweetTaskListener;
        }
    }

    /**
     * Fetches the pipe-separated text and reward data, and hands the raw string, or null on any
     * exception, to a GetTextToPost listener.
     */
    class GetTextToPostTask extends AsyncTask<Void, Void, String> {

        private ITaskListener<String> listener;
        private Exception exception;

        public GetTextToPostTask(ITaskListener<String> tweetTaskListener) {
            this.listener = tweetTaskListener;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(listener!=null) {
                listener.onTaskResult(result, exception);
                listener = null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(listener!=null) {
                listener.onPreExecute();
            }

        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            try {


                String messageUrl = getString(R.string.get_twitter_fb_text_url, getString(R.string.domain));

                // The device id is sent with the username to the text URL.
                String imei=CallUtil.getDeviceId();
                result = ServiceFactory.getInstance().getTwitterFacebookPostService()
                        .getTextToPost(messageUrl, userInfo.getUsername(), imei);
            } catch (Exception e) {
            }

            return result;

        }

    }

    @Override
    public void onUpdateInviteCount(String message, boolean sent) {
    }

    @Override
    public void onPreExecute() {
        // Shows the progress dialog for the current network; the same id is removed in
        // onTaskResult.
        showDialog(postingType);
    }

    /**
     * Maps dialog ids to titles: 0 is the tweet title, 1 (POSTING_ON_FACEBOOK) is the Facebook
     * title, and any other id, such as GETTING_TEXT_TO_POST, gets the connecting title.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog progressDialog;
        if(id==0)
            progressDialog = ProgressDialog.show(this, getString(R.string.posting_tweet),
                getString(R.string.please_wait), true, true);
        else if (id == POSTING_ON_FACEBOOK) {
            progressDialog = ProgressDialog.show(this, getString(R.string.post_on_facebook),
                    getString(R.string.please_wait), true, true);
        } else {
            progressDialog = ProgressDialog.show(this, getString(R.string.connecting_with_dots),
                getString(R.string.please_wait), true, true);
        }
        return progressDialog;
    }

    @Override
    public void onTaskResult(String message, Exception exception) {

        // Removes the dialog shown under postingType, so that field must not change between
        // onPreExecute and this call.
        removeDialog(postingType);

        if(message != null) {
            ToastNotificationUtil.showMessageTost(this, message);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends the post to the server's Facebook URL and returns field 1 of a pipe-separated reply; a
     * reply with one field comes back unchanged and I/O failures give the generic error text.
     */
    private String postOnServer(String textToPost) {
        String message;
        try {
            String facebookPostUrl = getString(R.string.facebook_post_url, getString(R.string.domain));
            message = ServiceFactory.getInstance().getTwitterFacebookPostService()
                    .postTwitterOrFacebookText(facebookPostUrl, userInfo.getUsername(), userInfo.getPassword(), textToPost);
            if (message != null && message.length() > 0) {
                // For example "1|Posted" returns "Posted", while "Posted" with no pipe is returned
                // as is.
                String[] arr = message.split("[|]");
                if (arr.length >= 2)
                    message = arr[1];
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            message = getString(R.string.error_while_prcessing);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            message = getString(R.string.error_while_prcessing);
        } catch (IOException e) {
            e.printStackTrace();
            message = getString(R.string.error_while_prcessing);
        }

        return message;
    }

    /**
     * After a successful login it starts the app request dialog and saves the new token for the
     * next visit; errors and cancel do nothing.
     */
    private final class FacebookLoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            postingType = POSTING_ON_FACEBOOK;
            facebookRequest();
            FacebookPreference.saveFacebookAccessToken(mFacebook,EarnCreditScreen.this);
        }

        public void onFacebookError(FacebookError error) {}

        public void onError(DialogError error) {}

        public void onCancel() {}
    }

    /**
     * Handles the fetch result: it marks the text as loaded in the application object, stores both
     * post texts, and updates the reward labels when the reply is long enough.
     */
    class GetTextToPost implements ITaskListener<String> {

        @Override
        public void onPreExecute() {
            showDialog(GETTING_TEXT_TO_POST);
        }

        @Override
        public void onTaskResult(String s, Exception e) {
            removeDialog(GETTING_TEXT_TO_POST);
            // Pipe-separated response: status, Facebook text, Twitter text, then reward values
            if(s!=null && s.startsWith("200|")){
                ((Zaldatia)getApplicationContext()).setTextLoaded(true);
                Log.i("com.zaldatia",">>>>"+s);
                // A non-null reply that does not start with "200|" changes nothing, not even the
                // loaded flag.
                String updatedMessages[] = s.split("[|]");
                // At least three fields are needed to read field 1 (Facebook text) and field 2
                // (Twitter text).
                if(updatedMessages.length>=3) {
                    facebookMessage = updatedMessages[1];
                    twitterMessage = updatedMessages[2];
                }
                // The labels change only with at least 13 fields and "200" in field 3: for
                // example, fields 10, 11 and 12 of "5", "3" and "pts" give "5 pts" and "3 pts".
                if(updatedMessages.length>=13 && updatedMessages[3].equals("200")){
                    Log.i("com.zaldatia",">>>>|"+updatedMessages[10]+updatedMessages[12]);
                    tellFriendRewardTextview.setText(getString(R.string.lbl_earn_credit_line1,getString(R.string.app_name), updatedMessages[10]+" " + updatedMessages[12]));
                    Log.i("com.zaldatia",">>>>||"+updatedMessages[11]+updatedMessages[12]);
                    twitterFbRewardTextview.setText(getString(R.string.lbl_earn_credit_line2, updatedMessages[11]+" "+ updatedMessages[12]));
                }
            } else if(s==null) {
                ((Zaldatia)getApplicationContext()).setTextLoaded(false);
            }
        }

    }

    /**
     * A completed app request dialog with any returned keys counts as sent and posts
     * facebookMessage through PostTask; an empty bundle is treated as cancelled.
     */
    public class AppRequestsListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {

            Iterator<String> it = values.keySet().iterator();
            if (it.hasNext()) {
                // postingType is already POSTING_ON_FACEBOOK on this path, so the task takes the
                // postOnServer branch.
                new PostTask(EarnCreditScreen.this, facebookMessage).execute();
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(), "App request cancelled", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        public void onFacebookError(FacebookError e) {

            Toast.makeText(getApplicationContext(), "Facebook Error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }

        public void onCancel() {


            Toast toast = Toast.makeText(getApplicationContext(), "App request cancelled", Toast.LENGTH_SHORT);
            toast.show();
        }

        public void onError(DialogError e) {
        }
    }


    /**
     * Opens the Facebook apprequests dialog; AppRequestsListener decides whether to post.
     */
    private void facebookRequest() {

        Bundle params = new Bundle();
        params.putString("message", "Test request message.");

        mFacebook.dialog(this, "apprequests", params, new AppRequestsListener());
    }

}
