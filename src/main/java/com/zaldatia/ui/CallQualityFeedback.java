/*
 * Asks the user to rate a finished call with five buttons. Each button passes the call id, both
 * signal strengths and a fixed feedback id to a follow-up screen: the thank-you screen for the top
 * three ratings, and the options screen for Poor and Very bad. Whatever that screen returns, this
 * one finishes. If the user leaves with the back key instead, onPause stores a feedback request
 * that has no chosen option. onResume and onPause also record the screen state through
 * CallQualityPreference (-1 while shown, 1 once saved), and the checkbox writes the inverse of its
 * state as the show-again preference.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaldatia.R;
import com.zaldatia.data.beans.CallFeedbackRequest;
import com.zaldatia.data.beans.FeedBackOption;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.CallQualityPreference;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.Resource;
import com.zaldatia.widget.SingleLineButton;

import java.util.Vector;

public class CallQualityFeedback extends Activity {

    /**
     * Holds one option per button, in button order, so the list index used by each click handler
     * selects its feedback id.
     */
    private Vector<FeedBackOption> feedBackOptions;
    private SingleLineButton btnExcellent;
    private SingleLineButton btnGreat;
    private SingleLineButton btnOk;
    private SingleLineButton btnPoor;
    private SingleLineButton btnVeryBad;
    /**
     * Set only by the back key and cleared by every rating click, so leaving for a follow-up
     * screen does not also store a no-choice feedback.
     */
    private boolean save;
    /**
     * May be null; onPause then saves nothing, and createIntent adds no extras, not even
     * main_feedback_id.
     */
    private Bundle bundle;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        feedBackOptions = new Vector<FeedBackOption>();
        bundle = this.getIntent().getExtras();

        // When launched from recents, it opens ZaldatiaMain and finishes. finish does not return
        // from onCreate, so the layout below is still built.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent i = new Intent(this, ZaldatiaMain.class);
            startActivity(i);
            finish();
        }
        setContentView(R.layout.call_quality_feedback_main);

        btnExcellent = (SingleLineButton) findViewById(R.id.btn_excellent);
        btnGreat = (SingleLineButton) findViewById(R.id.btn_great);
        btnOk = (SingleLineButton) findViewById(R.id.btn_ok);
        btnPoor = (SingleLineButton) findViewById(R.id.btn_poor);
        btnVeryBad = (SingleLineButton) findViewById(R.id.btn_verybad);

        CheckBox showPasswordCB = (CheckBox) findViewById(R.id.shouldShowCallFeedbackScreen);
        showPasswordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A ticked box means "don't show again", so the stored flag is its negation.
                PhoenixPreference.setCallQualityFeedbackOptionShowAgain(CallQualityFeedback.this, !isChecked);

            }
        });


        Resource.setComponentBackground(this, btnExcellent, 6);
        Resource.setComponentBackground(this, btnGreat, 6);
        Resource.setComponentBackground(this, btnOk, 6);
        Resource.setComponentBackground(this, btnPoor, 6);
        Resource.setComponentBackground(this, btnVeryBad, 6);

        // Ids in button order are 1, 2, 4, 6 and 8; only the id is read later, so the other fields
        // are left empty.
        feedBackOptions.add(new FeedBackOption(1, "", "", false));

        feedBackOptions.add(new FeedBackOption(2, "", "", false));

        feedBackOptions.add(new FeedBackOption(4, "", "", false));

        feedBackOptions.add(new FeedBackOption(6, "", "", false));

        feedBackOptions.add(new FeedBackOption(8, "", "", false));
    }

    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the state stays -1 unless a back-key exit in onPause sets it to
        // 1.
        CallQualityPreference.setCallQualityFeedbackScreen(this, -1);

    }

    protected void onPause() {
        super.onPause();
        Logger.i("here in on pause feedbck --" + isFinishing());
        if (save && bundle != null) {
            CallFeedbackRequest callFeedbackRequest = new CallFeedbackRequest();
            callFeedbackRequest.setCallId(bundle.getString("call_id"));
            callFeedbackRequest.setScss(bundle.getString("start_call_signal_strength"));
            callFeedbackRequest.setEcss(bundle.getString("end_call_signal_strength"));
            // No option was picked on a back-key exit, so "of" is sent empty.
            callFeedbackRequest.setOf("");
            CallQualityPreference.setCallQualityFeedbackScreen(this, 1);
            CallQualityPreference.saveCallQualityFeedback(callFeedbackRequest, this);
        }

    }

    /**
     * Only marks the exit for saving; super then handles the key as usual.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            save = true;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * Excellent reads index 0, so the thank-you screen receives main_feedback_id "1".
     */
    public void onExcellentClicked(View v) {
        Intent startThankingScreen = createIntent(FeedbackThankScreen.class, String
                .valueOf(feedBackOptions.get(0).getId()));
        save = false;
        startActivityForResult(startThankingScreen, 1);


    }

    public void onGreatClicked(View v) {

        Intent startThankingScreen = createIntent(FeedbackThankScreen.class, String
                .valueOf(feedBackOptions.get(1).getId()));
        save = false;
        startActivityForResult(startThankingScreen, 1);


    }

    public void onOkClicked(View v) {

        Intent startThankingScreen = createIntent(FeedbackThankScreen.class, String
                .valueOf(feedBackOptions.get(2).getId()));
        save = false;
        startActivityForResult(startThankingScreen, 1);


    }

    /**
     * Poor reads index 3, so the options screen receives main_feedback_id "6".
     */
    public void onPoorClicked(View v) {

        Intent startOtherOptionsScreen = createIntent(CallQualityOptions.class, String
                .valueOf(feedBackOptions.get(3).getId()));
        save = false;
        startActivityForResult(startOtherOptionsScreen, 1);

    }

    public void onVeryBadClicked(View v) {

        Intent startOtherOptionsScreen = createIntent(CallQualityOptions.class, String
                .valueOf(feedBackOptions.get(4).getId()));
        save = false;
        startActivityForResult(startOtherOptionsScreen, 1);

    }

    /**
     * Every click uses request code 1, and any result or cancel closes this screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Copies the three call extras from the launching bundle and adds the chosen feedback id; with
     * no bundle the intent only names the target class.
     */
    private Intent createIntent(Class<?> clazz, String mainFeedbackId) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        if (bundle != null) {
            intent.putExtra("call_id", bundle.getString("call_id"));
            intent.putExtra("start_call_signal_strength", bundle
                    .getString("start_call_signal_strength"));
            intent
                    .putExtra("end_call_signal_strength", bundle.getString("end_call_signal_strength"));
            intent.putExtra("main_feedback_id", mainFeedbackId);
        }
        return intent;
    }

}
