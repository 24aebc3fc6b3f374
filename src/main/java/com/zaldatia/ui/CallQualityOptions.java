/*
 * Shows six call-quality problem options with checkboxes and keeps one FeedBackOption per checkbox
 * in a Vector that the checkbox listeners update. When feedback is sent, the selected and
 * unselected option ids become two comma-separated strings. These are forwarded to
 * FeedbackThankScreen together with the call details read from the launching intent's extras, and
 * this screen finishes when that screen returns. Leaving with the back key sets the save flag, so
 * onPause stores a CallFeedbackRequest holding only the call details and sets the stored screen
 * marker to 2.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zaldatia.R;
import com.zaldatia.data.beans.CallFeedbackRequest;
import com.zaldatia.data.beans.FeedBackOption;
import com.zaldatia.utils.CallQualityPreference;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.ToastNotificationUtil;
import com.zaldatia.widget.SingleLineButton;

import java.util.Vector;

public class CallQualityOptions extends Activity {
    private RelativeLayout option1Container;
    private RelativeLayout option2Container;
    private RelativeLayout option3Container;
    private RelativeLayout option4Container;
    private RelativeLayout option5Container;
    private RelativeLayout option6Container;

    private CheckBox checkBox_1;
    private CheckBox checkBox_2;
    private CheckBox checkBox_3;
    private CheckBox checkBox_4;
    private CheckBox checkBox_5;
    private CheckBox checkBox_6;

    private SingleLineButton btnSendFeedback;

    /**
     * Set true by any back key press and reset to false when feedback is sent; onPause reads it to
     * decide whether to store the call details.
     */
    private boolean save;

    /**
     * Position matters: entry i belongs to checkBox_(i+1), and the listeners and the send loop
     * both rely on that order.
     */
    private Vector<FeedBackOption> feedBackOptions = new Vector<FeedBackOption>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_quality_feedback_options);

        option1Container = (RelativeLayout) findViewById(R.id.option1Container);
        option2Container = (RelativeLayout) findViewById(R.id.option2Container);
        option3Container = (RelativeLayout) findViewById(R.id.option3Container);
        option4Container = (RelativeLayout) findViewById(R.id.option4Container);
        option5Container = (RelativeLayout) findViewById(R.id.option5Container);
        option6Container = (RelativeLayout) findViewById(R.id.option6Container);

        checkBox_1 = (CheckBox) findViewById(R.id.checkbox_1);
        checkBox_2 = (CheckBox) findViewById(R.id.checkbox_2);
        checkBox_3 = (CheckBox) findViewById(R.id.checkbox_3);
        checkBox_4 = (CheckBox) findViewById(R.id.checkbox_4);
        checkBox_5 = (CheckBox) findViewById(R.id.checkbox_5);
        checkBox_6 = (CheckBox) findViewById(R.id.checkbox_6);

        Resource.setComponentBackground(this, option1Container, 6);
        Resource.setComponentBackground(this, option2Container, 6);
        Resource.setComponentBackground(this, option3Container, 6);
        Resource.setComponentBackground(this, option4Container, 6);
        Resource.setComponentBackground(this, option5Container, 6);
        Resource.setComponentBackground(this, option6Container, 6);

        btnSendFeedback = (SingleLineButton) findViewById(R.id.btn_call_feedback);
        Resource.setComponentBackground(this, btnSendFeedback, 6);

        // Entries are added in checkbox order, so each listener's fixed index matches its box. For
        // example, checkBox_3 updates index 2, whose id is 6. The ids, not the positions, are what
        // get sent.
        feedBackOptions.add(new FeedBackOption(1, "", "", false));
        feedBackOptions.add(new FeedBackOption(2, "", "", false));
        feedBackOptions.add(new FeedBackOption(6, "", "", false));
        feedBackOptions.add(new FeedBackOption(8, "", "", false));
        feedBackOptions.add(new FeedBackOption(10, "", "", false));
        feedBackOptions.add(new FeedBackOption(12, "", "", false));

        checkBox_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Copies the box state into the model; onSendFeedbackClicked reads only these
                // flags, never the checkboxes themselves.
                FeedBackOption feedBackOption = feedBackOptions.get(0);
                feedBackOption.setSelected(isChecked);
            }
        });

        checkBox_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                FeedBackOption feedBackOption = feedBackOptions.get(1);
                feedBackOption.setSelected(isChecked);
            }
        });

        checkBox_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                FeedBackOption feedBackOption = feedBackOptions.get(2);
                feedBackOption.setSelected(isChecked);
            }
        });

        checkBox_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                FeedBackOption feedBackOption = feedBackOptions.get(3);
                feedBackOption.setSelected(isChecked);
            }
        });

        checkBox_5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                FeedBackOption feedBackOption = feedBackOptions.get(4);
                feedBackOption.setSelected(isChecked);
            }
        });

        checkBox_6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                FeedBackOption feedBackOption = feedBackOptions.get(5);
                feedBackOption.setSelected(isChecked);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Writes -1 as the screen marker every time the screen comes to the front, so a later
        // pause that does not store anything leaves it at -1.
        CallQualityPreference.setCallQualityFeedbackScreen(this, -1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save or discard
        if (save) {
            CallFeedbackRequest callFeedbackRequest = new CallFeedbackRequest();
            Bundle bundle = getIntent().getExtras();

            // The request carries only the four values passed in by the launching intent; the
            // checkbox choices made here are not included.
            callFeedbackRequest.setCallId(bundle.getString("call_id"));
            callFeedbackRequest.setScss(bundle.getString("start_call_signal_strength"));
            callFeedbackRequest.setEcss(bundle.getString("end_call_signal_strength"));
            callFeedbackRequest.setOf(bundle.getString("main_feedback_id"));
            // The marker is set to 2 before the request itself is saved.
            CallQualityPreference.setCallQualityFeedbackScreen(this, 2);
            CallQualityPreference.saveCallQualityFeedback(callFeedbackRequest, this);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any back press sets the flag; the super call below still runs the default back handling,
        // which leads to the pause that performs the save.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            save = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks the options in list order and puts each id into either the checked or the unchecked
     * string. With boxes 1 and 3 ticked, checked is "1,6" and unchecked is "2,8,10,12".
     */
    public void onSendFeedbackClicked(final View view) {
        StringBuffer checkedOptions = new StringBuffer();
        StringBuffer unCheckedOptions = new StringBuffer();

        for (FeedBackOption feedBackOption : feedBackOptions) {
            // Adding the comma only when the buffer is not empty keeps each string free of a
            // leading separator.
            if (feedBackOption.isSelected())
                checkedOptions.append(checkedOptions.length() == 0 ? feedBackOption.getId() : ","
                        + feedBackOption.getId());
            else
                unCheckedOptions.append(unCheckedOptions.length() == 0 ? feedBackOption.getId()
                        : "," + feedBackOption.getId());
        }

        // At least one option must be ticked. Otherwise a toast is shown, nothing is forwarded,
        // and the screen stays open.
        if (checkedOptions.length() > 0) {
            // The call details are passed through unchanged from this screen's own launching
            // intent.
            Bundle bundle = getIntent().getExtras();
            Intent intent = new Intent(this, FeedbackThankScreen.class);
            intent.putExtra("call_id", bundle.getString("call_id"));
            intent.putExtra("start_call_signal_strength", bundle.getString("start_call_signal_strength"));
            intent.putExtra("end_call_signal_strength", bundle.getString("end_call_signal_strength"));
            intent.putExtra("main_feedback_id", bundle.getString("main_feedback_id"));
            intent.putExtra("checked_options", checkedOptions.toString());
            intent.putExtra("unchecked_options", unCheckedOptions.toString());
            startActivityForResult(intent, 1);
            // Clears the flag so the pause caused by opening the thank-you screen does not store
            // the request, even if a back key was pressed earlier.
            save = false;
        } else
            ToastNotificationUtil.showMessageTost(this, getString(R.string.lbl_you_need_to));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes whatever the request or result code is, so returning from the thank-you screen
        // also closes this one.
        finish();
    }

}
