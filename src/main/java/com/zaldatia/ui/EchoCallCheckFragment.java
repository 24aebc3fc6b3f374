/*
 * Shows a yes/no question in a fragment and forwards each button press to the host activity
 * through EchoFeedbackStateListener. The cast happens in onAttach, the buttons are found in
 * onCreateView, and the click handlers are set in onActivityCreated, after both have run.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zaldatia.R;
import com.zaldatia.listeners.EchoFeedbackStateListener;

public class EchoCallCheckFragment extends Fragment {

    /**
     * The host activity, cast in onAttach; an activity that does not implement the interface fails
     * there with a ClassCastException.
     */
    private EchoFeedbackStateListener listener;

    public static final String TAG = "CallCheckFragment";

    private ImageButton yes, no;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.echo_call_check_fragment, container, false);

        yes = (ImageButton) view.findViewById(R.id.btn_answer_yes);
        no = (ImageButton) view.findViewById(R.id.btn_answer_no);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (EchoFeedbackStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EchoFeedbackStateListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The buttons are wired here because onCreateView has already set yes and no by this
        // point.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnYesClicked();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnNoClicked();
            }
        });
    }
}
