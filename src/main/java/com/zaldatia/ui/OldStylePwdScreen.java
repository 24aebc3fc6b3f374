/*
 * Password entry step of login for the phone number passed in the intent extras. The Go image
 * becomes enabled once at least four characters are typed, and onGoClicked sends a LoginRequest
 * through CheckUserVerificationStatusTask. LoginResponseListener shows a connecting dialog while
 * the task runs. When the server returns the OK code, the listener writes the verification flags
 * and credentials to the default preferences, clears the previous user's data if the user name
 * changed, and calls redirectToDashboard, which opens the call splash screen or the main screen.
 * Other results only show a toast. The activity also acts as an IDialogManagerListener for a
 * hardware check progress dialog, which is closed in onPause.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaldatia.Zaldatia;
import com.zaldatia.data.beans.LoginRequest;
import com.zaldatia.data.beans.LoginResponse;
import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;
import com.zaldatia.service.ServiceFactory;
import com.zaldatia.syncadapter.ContactsManager;
import com.zaldatia.task.CheckUserVerificationStatusTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.NetworkUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.utils.country.CurrentLocation;
import com.zaldatia.utils.devicespecs.HardwareSpecsUtil;

import resource.whitelabel.vender.AppVenderResource;

public class OldStylePwdScreen extends Activity implements IDialogManagerListener {

    private EditText passwordTextView;
    private ImageView goImg;
    /**
     * Set in onGoClicked and read later by LoginResponseListener, which stores it after a
     * successful verification.
     */
    String password = "";
    private PasswordTransformationMethod passwordTransformationMethod;
    private Zaldatia zaldatia;
    /**
     * Dialog id used only by showProgressDialog and closeDialog.
     */
    private static final int PROGRESS_DIALOG_HARDWARE_CHECK = 100001;
    private String username = null;
    /**
     * These routing values are filled from the intent extras in redirectToDashboard, not in
     * onCreate.
     */
    private boolean loginToCall = false;
    private boolean loginToSms = false;
    private int callType;
    private CallUtil.RoutingDecision shouldZaldatiaRout = null;
    private CallUtil callUtil;
    private String numberToCall = "";
    /**
     * When this is false, the main screen is opened with the showTour extra.
     */
    private Boolean isLoginRoot = false;
    public static final String IS_PASSWORD_REQUESTED = "is_password_requested";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.old_login_style);
        passwordTextView = (EditText) findViewById(AppVenderResource.id.login_password);
        goImg = (ImageView) findViewById(AppVenderResource.id.go);
        passwordTransformationMethod = new PasswordTransformationMethod();
        passwordTextView.setTransformationMethod(passwordTransformationMethod);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, username stays null and isLoginRoot stays false.
        if (extras != null) {
            username = extras.getString("user_phone_number");
            isLoginRoot = extras.getBoolean("is_login_root");
        }
        zaldatia = (Zaldatia) this.getApplicationContext();
        // Go starts disabled; the text watcher below turns it on and off.
        goImg.setEnabled(false);
        passwordTextView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                // Enabled only at four characters or more: "123" leaves Go disabled, while "1234"
                // enables it.
                if (s.length() >= 4) {
                    goImg.setEnabled(true);
                } else {
                    goImg.setEnabled(false);
                }
            }
        });
    }


    @Override
    protected void onResume() {

        // When the stored SIP decision based on hardware is STATE_INVALID, the HardwareSpecsUtil
        // singleton is initialised with this activity before the screen resumes.
        if (PhoenixPreference
                .shouldSipBeEnabledBasedOnHardwareSepcs(this) == HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID) {
            HardwareSpecsUtil.initSingletonInstance(this);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onGoClicked(View view) {

        // An empty field shows the enter_valid_code toast and sends nothing.
        if (passwordTextView.getText().toString().equals(""))
            ToastNotificationUtil.showMessageTost(this,
                    getString(AppVenderResource.string.enter_valid_code));
        else {
            password = passwordTextView.getText().toString();
            // Without a data connection, a toast is shown and no request is made.
            if (NetworkUtils.isDataPlanAvailable()) {
                LoginRequest request = new LoginRequest();
                request.setUsername(username);
                request.setPassword(password);
                // The task receives the application context, while its listener is an inner class
                // that calls back into this activity.
                new CheckUserVerificationStatusTask(new LoginResponseListener(), request,
                        this.getApplicationContext()).execute();
                hideSoftKeyboard(view);
            } else {
                ToastNotificationUtil.showMessageTost(this,
                        getString(AppVenderResource.string.gprs_wifi_not_available));
            }
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Flag 0 asks for a plain hide with no extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showPasswordText(View view) {
        CheckBox checkBox = (CheckBox) view;
        // An unchecked box puts the password mask back, and a checked box removes the
        // transformation so the text is shown in plain form.
        if (!checkBox.isChecked()) {
            passwordTextView.setTransformationMethod(passwordTransformationMethod);
        } else {
            passwordTextView.setTransformationMethod(null);
        }
        // Puts the cursor back at the end of the text after the transformation changes.
        passwordTextView.setSelection(passwordTextView.getText().length());
    }

    /**
     * This method redirects the user after a successful verification: to the
     * call splash screen when logging in to call, otherwise to the main screen
     */
    private void redirectToDashboard(final LoginResponse loginResponse) {
        // The extras are read again at redirect time to choose between the call, SMS and default
        // paths.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loginToCall = extras.getBoolean("login_to_call_key");
            shouldZaldatiaRout = (CallUtil.RoutingDecision) extras.getSerializable("should_zaldatia_routing_decision");
            numberToCall = extras.getString(Intent.EXTRA_PHONE_NUMBER);
            callType = extras.getInt("call_type");
            loginToSms = extras.getBoolean(PromptonSMSActivity.LOGIN_TO_SMS);

        }
        // The call path has priority: if both login_to_call_key and LOGIN_TO_SMS are true, only
        // the call splash screen opens.
        if (loginToCall) {
            callUtil = new CallUtil(zaldatia, numberToCall);
            Intent callSplashIntent = new Intent(this, CallSplashScreen.class);
            callSplashIntent.putExtra(Intent.EXTRA_PHONE_NUMBER,
                    callUtil.getDialedNumberInInternationalFormat());
            callSplashIntent.putExtra("should_zaldatia_routing_decision",
                    shouldZaldatiaRout);
            callSplashIntent.putExtra("call_type", callType);
            // Records the category "VMCall", action "Routed", label "UserSelected" and value 0
            // before the call screen starts.
            AnalyticsUtils.getInstance(getApplicationContext()).trackEvent(
                    "VMCall", "Routed",
                    "UserSelected", 0);
            startActivity(callSplashIntent);
            finish();
        } else if (loginToSms) {
            // The SMS path opens the main screen with no first-time or tour extras.
            Intent activityIntent = new Intent();
            activityIntent.setClass(this, ZaldatiaMain.class);
            startActivity(activityIntent);
            finish();
        } else {
            Intent dialogueActivityIntent = new Intent(this, ZaldatiaMain.class);
            final SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // The flag defaults to true when absent; this method only reads it and never writes
            // it.
            final boolean isFirstTime = settings
                    .getBoolean("isFirstTime", true);
            if (isFirstTime) {
                ((Zaldatia) this.getApplicationContext()).getModuleInitializer()
                        .initializeRewards(this, loginResponse.getUserName());
                dialogueActivityIntent.putExtra("dialogToShow", 6);
            }
            // The tour flag is added only when the login did not start from the login root.
            if (!isLoginRoot)
                dialogueActivityIntent.putExtra("showTour", true);

            startActivity(dialogueActivityIntent);
            finish();
        }
    }

    /**
     * Handles the verification result: on success the credentials are stored
     * and the user is redirected, otherwise an error message is shown
     */
    public class LoginResponseListener implements ITaskListener<LoginResponse> {
        /**
         * The connecting dialog is shown before the verification task does its work.
         */
        public void onPreExecute() {
            showDialog(DIALOG_CONNECTING);
        }

        public void onTaskResult(LoginResponse loginResponse, Exception e) {
            // The dialog is removed first, whatever the outcome.
            removeDialog(DIALOG_CONNECTING);
            // A response that was never initialised leads straight to the server_timed_out toast.
            if (loginResponse.isInit()) {
                // Status codes are compared with integers parsed from string resources; the same
                // is done for the timeout and invalid user codes below.
                if (loginResponse.getStatusCode() == Integer.parseInt(getString(AppVenderResource.string.srvr_code_ok))) {
                    final SharedPreferences settings =
                            PreferenceManager.getDefaultSharedPreferences(OldStylePwdScreen.this);
                    final SharedPreferences.Editor settingEditor = settings.edit();
                    settingEditor.putBoolean("isVerified", true);
                    settingEditor.putBoolean("isLoggedIn", true);
                    // check if the same user or a new user is logging in
                    String preUserName = settings.getString("userName",
                            "");

                    // a new user: delete the calls, message history and reset the contacts sync
                    if (!preUserName.equals(loginResponse.getUserName())) {
                        settingEditor.remove("firstName");
                        settingEditor.remove("lastName");
                        settingEditor.remove("email");
                        ServiceFactory.getInstance().getLogContentService()
                                .deleteCallHistory(OldStylePwdScreen.this);
                        ServiceFactory.getInstance().getMessageContentService()
                                .deleteMessageHistory(OldStylePwdScreen.this);
                        PhoenixPreference
                                .removeLastDialedNumber(OldStylePwdScreen.this);
                        settingEditor.putBoolean(getString(AppVenderResource.string.sync_performed_pref_key),
                                false);
                        Resources resources = getResources();
                        String mimeType = resources
                                .getString(AppVenderResource.string.zaldatia_profile_mime_type);
                        ContactsManager.updateExpiryTime(getContentResolver(), mimeType);
                    }
                    // These values are written on every successful login, whether or not the user
                    // is new.
                    settingEditor.putBoolean("shouldPostContacts", true);
                    settingEditor.putString("userName", loginResponse.getUserName());
                    settingEditor.putString("password", password);
                    // commit writes synchronously, so the stored credentials are already saved
                    // when redirectToDashboard runs.
                    settingEditor.commit();
                    /**
                     * Setting the home country MCC
                     */
                    CurrentLocation.getInstance(OldStylePwdScreen.this)
                            .setHomeCountryMCC("" + loginResponse.getHomemCC().get(0));


                } else if (loginResponse.getStatusCode() == Integer
                        .parseInt(getString(AppVenderResource.string.connection_timed_out))) {
                    ToastNotificationUtil.showMessageTost(OldStylePwdScreen.this,
                            getString(AppVenderResource.string.connection_time_out));
                } else if (loginResponse.getStatusCode() == Integer
                        .parseInt(getString(AppVenderResource.string.srvr_code_invalid_user))) {
                    ToastNotificationUtil.showMessageTost(OldStylePwdScreen.this,
                            getString(AppVenderResource.string.invalid_user));
                } else
                    ToastNotificationUtil.showMessageTost(OldStylePwdScreen.this,
                            loginResponse.getMessage());
            } else
                ToastNotificationUtil.showMessageTost(OldStylePwdScreen.this,
                        getString(AppVenderResource.string.server_timed_out));
            // The success test is repeated so the redirect happens only after the preferences are
            // saved and the MCC is set.
            if (loginResponse.isInit()) {
                if (loginResponse.getStatusCode() == Integer.parseInt(getString(AppVenderResource.string.srvr_code_ok))) {
                    redirectToDashboard(loginResponse);
                }
            }
        }
    }

    /**
     * Dialog for connecting to the server
     */
    public static final int DIALOG_CONNECTING = 1;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Only DIALOG_CONNECTING is built here; any other id falls to the default case and returns
        // null.
        switch (id) {
            case DIALOG_CONNECTING:
                dialog = ProgressDialog.show(this,
                        getString(AppVenderResource.string.connecting),
                        getString(AppVenderResource.string.please_wait));
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void showProgressDialog() {
        try {
            // Any exception from showing the dialog is logged instead of thrown.
            showDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
        }
    }

    @Override
    public void closeDialog() {
        try {
            // dismissDialog throws when no dialog with this id was shown, so that case is caught
            // and logged.
            dismissDialog(PROGRESS_DIALOG_HARDWARE_CHECK);
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
        }
    }

    @Override
    protected void onPause() {
        // The hardware check dialog is closed each time the activity pauses, before the base class
        // pauses.
        closeDialog();
        super.onPause();
    }

}
