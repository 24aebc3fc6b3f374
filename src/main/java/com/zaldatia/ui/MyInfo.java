/*
 * Shows the stored first name, last name, e-mail and user name from the default shared preferences
 * in an editable form and sends the edited values to the server through a
 * SaveUserInfoOnServerTask. The activity is the task's listener: onPreExecute shows a progress
 * dialog, and onResult removes it, detaches itself, then either closes the screen on a "200"
 * response or shows an error alert that also closes it. When the configuration changes,
 * onRetainNonConfigurationInstance hands the running task to the next instance with its listener
 * cleared, and onCreate attaches the new instance again.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldatia.log.Logger;
import com.zaldatia.task.SaveUserInfoOnServerTask;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.StringUtils;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This screen shows information about the current user like first name, last name, etc... that can be edited
 */
public class MyInfo extends Activity implements SaveUserInfoOnServerTask.SaveUserInfoOnServerTaskListener {
    /**
     * The dialog for connecting with the server
     */
    private static final int CONNECTING_DIALOG = 1;
    /**
     * Id for the invalid e-mail alert; it must differ from CONNECTING_DIALOG because
     * onCreateDialog picks the dialog by id.
     */
    private static final int ERROR_WRONG_EMAIL_DIALOG = 2;
    /**
     * onCreate casts the value under this key to a Bitmap, so callers must put a Bitmap extra
     * here.
     */
    public static final String EXTRA_USER_IMAGE_KEY = "userImageKey";
    private LinearLayout myInfoHeaderLayout;
    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtEmail;
    private SharedPreferences settings;
    /**
     * Holds the task started by the latest save, or the one retained from a previous instance; it
     * is the object handed over across configuration changes.
     */
    private SaveUserInfoOnServerTask saveUserInfoOnServerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.my_info);

        myInfoHeaderLayout = (LinearLayout) findViewById(AppVenderResource.id.myInfoHeaderLayout);
        txtFirstName = (EditText) findViewById(AppVenderResource.id.txtFirstName);
        txtLastName = (EditText) findViewById(AppVenderResource.id.txtLastName);
        txtEmail = (EditText) findViewById(AppVenderResource.id.txtEmail);

        Resource.setComponentBackground(this, myInfoHeaderLayout, 2);

        // Missing keys fall back to an empty string, so the fields start blank when nothing is
        // stored yet.
        settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        txtFirstName.setText(settings.getString("firstName", ""));
        txtLastName.setText(settings.getString("lastName", ""));
        txtEmail.setText(settings.getString("email", ""));
        Button btnMyNumber = (Button) findViewById(AppVenderResource.id.btnMyNumber);
        // The user name appears on a button and cannot be edited here.
        btnMyNumber.setText(settings.getString("userName", ""));
        // Both the extras and the key are checked, so without an image the view keeps its layout
        // default.
        if (getIntent().getExtras() != null && getIntent().getExtras().get(EXTRA_USER_IMAGE_KEY) != null) {
            ImageView userImage = (ImageView) findViewById(AppVenderResource.id.userImage);
            userImage.setImageBitmap((Bitmap) getIntent().getExtras().get(EXTRA_USER_IMAGE_KEY));
        }
        // Returns null on a fresh start; after a rotation it returns the task from the old
        // instance, and resetting the listener routes that task's callbacks to this instance.
        saveUserInfoOnServerTask = (SaveUserInfoOnServerTask) getLastNonConfigurationInstance();
        if (null != saveUserInfoOnServerTask) {
            saveUserInfoOnServerTask.setTaskListener(this);
        }
    }

    /**
     * Called when save button is clicked
     * We validate the e-mail and post the user info to the server
     *
     * @param view view
     */
    public void onSaveInfoClicked(View view) {
        String strEmail = txtEmail.getText().toString();
        // An invalid address only opens the error dialog, and nothing is sent.
        if (!StringUtils.isValidEmailAddress(strEmail)) {
            showDialog(ERROR_WRONG_EMAIL_DIALOG);
        } else {
            // The URL comes from the update_user_info_url string resource, with the domain string
            // passed as its format argument.
            String updateUserInfoUrl = getString(AppVenderResource.string.update_user_info_url, this.getString(AppVenderResource.string.domain));
            String firstName = txtFirstName.getText().toString();
            String lastName = txtLastName.getText().toString();
            String userAgent = PhoenixUtil.getUserAgent(this);
            // Each valid click builds a new task that replaces the field, so the retained task is
            // always the latest one.
            saveUserInfoOnServerTask = new SaveUserInfoOnServerTask(settings, updateUserInfoUrl, firstName, lastName, strEmail, userAgent);
            // The listener is set before execute so the onPreExecute callback already reaches this
            // activity.
            saveUserInfoOnServerTask.setTaskListener(this);
            saveUserInfoOnServerTask.execute((Void[]) null);
        }
    }

    @Override
    public void onPreExecute() {
        showDialog(CONNECTING_DIALOG);
    }

    @Override
    public void onResult(String responseCode) {
        try {
            // Any exception here is logged and ignored, so the response code below is still
            // handled; clearing the listener stops further callbacks to this activity.
            removeDialog(CONNECTING_DIALOG);
            saveUserInfoOnServerTask.setTaskListener(null);
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
        }
        // Only the exact string "200" counts as success; any other value, including null, leads to
        // the error alert.
        if ("200".equals(responseCode)) {
            finish();
        } else {
            // Pressing OK on the error alert also finishes the activity, so the screen closes
            // whether or not the save worked.
            new AlertDialog.Builder(MyInfo.this)
                    .setPositiveButton(getString(AppVenderResource.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setTitle(getString(AppVenderResource.string.error)).setMessage(getString(AppVenderResource.string.error_saving_user_info_on_server)).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Ids that are not listed here return null.
        switch (id) {
            case CONNECTING_DIALOG:
                dialog = ProgressDialog.show(this, getString(AppVenderResource.string.connecting), getString(AppVenderResource.string.please_wait));
                break;
            case ERROR_WRONG_EMAIL_DIALOG:
                dialog = new AlertDialog.Builder(MyInfo.this)
                        .setTitle(getString(AppVenderResource.string.error))
                        .setMessage(getString(AppVenderResource.string.pleae_enter_valid_email))
                        .setPositiveButton(getString(AppVenderResource.string.btn_ok), new DialogInterface.OnClickListener() {
                            // Removing the dialog instead of dismissing it makes the next
                            // showDialog call build it again.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(ERROR_WRONG_EMAIL_DIALOG);
                            }
                        }).show();
        }
        return dialog;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Clears any progress dialog left over from before the activity was stopped; if that
            // fails, the failure is logged.
            this.removeDialog(CONNECTING_DIALOG);
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Clearing the listener before the hand-over keeps task callbacks away from the instance
        // being destroyed; the method returns null if no save was started.
        if (saveUserInfoOnServerTask != null) {
            saveUserInfoOnServerTask.setTaskListener(null);
        }
        return saveUserInfoOnServerTask;
    }
}
