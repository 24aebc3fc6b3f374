/*
 * A fragment that asks the user whether they want support, with a question naming the app, yes and
 * no buttons, and a contact link. Views are found in onCreateView, and onAttach casts the host
 * activity to the listener. Click handlers are wired in onActivityCreated, which runs after both,
 * so every click is forwarded straight to the host's callbacks.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.listeners.EchoSupportListener;

import resource.whitelabel.vender.AppVenderResource;

public class EchoSupportFragment extends Fragment {
    /**
     * The host uses this tag both to find an existing instance and to add a new one.
     */
    public static final String TAG = "EchoSupportFragment";
    
    private ImageButton yes;
    private ImageButton no;
    private TextView text;
    private TextView supportLink;
    
    private EchoSupportListener listener;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        R.layout layoutRes_L = AppVenderResource.layout;
        View view = inflater.inflate(R.layout.echo_support_fragement, container,
                false);
        R.id id = AppVenderResource.id;
        text = (TextView) view.findViewById(id.txt);
        supportLink = (TextView) view.findViewById(id.contact_support_link);
        R.string string = AppVenderResource.string;
        // The single-element array supplies the app name as the first format argument of the
        // question string.
        Object[] varis = new Object[1];
        varis[0] = getString(R.string.app_name);
        text.setText(getString(R.string.lbl_support_question, varis));
        yes = (ImageButton) view.findViewById(id.btn_answer_yes);
        no = (ImageButton) view.findViewById(id.btn_answer_no);
        
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        
        super.onAttach(activity);
        
        try {
            
            // If the host does not implement the listener, the cast fails and is rethrown with a
            // message naming the activity.
            listener = (EchoSupportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EchoSupportListener");
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handlers are set here because by now onCreateView has found the buttons and onAttach has
        // set the listener, so neither is still null.
        yes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                listener.OnSupportYesClicked();
                
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                listener.OnSupportNoClicked();
                
            }
        });
        supportLink.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                listener.OnSupportLinkClicked();
            }
        });
        
    }
    
}
