/*
 * Fragment showing a sign-up and a login button that act as a two-way toggle. onAttach requires
 * the host activity to implement SignUpLoginButtonsListener, and each click forwards to that
 * listener. The pressed button then gets a green background and the other a grey one, with left
 * and right curved shapes keeping the pair visually joined.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaldatia.R;

public class LoginSignUpButtonsFragment extends Fragment{
	
	SignUpLoginButtonsListener signUpLoginButtonsListener; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate
				   (R.layout.login_signup_buttons_fragment, 
				    container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {  
        	// A host that doesn't implement the listener fails here with a message naming the
        	// activity, rather than later on a click.
        	signUpLoginButtonsListener = (SignUpLoginButtonsListener) activity;
                               
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SignUpLoginButtonsListener");
        }

	}
	
	
	/**
	 * When the fragment's activity has completed its own Activity.onCreate(), wire up the
	 * sign up and login buttons and highlight the pressed one
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up through the activity once onActivityCreated runs, when the fragment's inflated
		// layout is part of the activity's view hierarchy.
		final Button signUpButton = (Button)getActivity().findViewById(R.id.btnShowSignUpFragment);
	    final Button loginButton = (Button)getActivity().findViewById(R.id.btnShowLoginFragment);
	    
	    // switch to sign up fragment on button pressed
	    signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUpLoginButtonsListener.onSignUpButtonPressed();
				// Sign-up uses the left-curved drawables and login the right-curved ones, in both
				// colours.
				signUpButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.green_button_left_curve));
				loginButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.grey_button_right_curve));
			}
		});
	    
	 // switch to login fragment on button pressed
	    loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUpLoginButtonsListener.onLoginButtonPressed();
				loginButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.green_button_right_curve));
				signUpButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.grey_button_left_curve));
			}
		});
	}
}
