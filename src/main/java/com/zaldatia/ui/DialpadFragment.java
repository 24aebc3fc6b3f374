/*
 * Shows a twelve-key dialpad whose taps both edit the number text and report a tone to the host
 * activity. onAttach keeps the host as a SipCallControlStateListener, onCreateView inflates the
 * layout and gives each key a DialKeyListener, and onActivityCreated binds those listeners again.
 * On each tap the listener inserts the key's character into the shared text view and then calls
 * onSendDtmf with the key code, so onAttach must have run before any key is pressed.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.listeners.SipCallControlStateListener;

/**
 * Fragment which provides Phone-Call control layout.
 */
public class DialpadFragment  extends Fragment {

	/** The fragment tag. */
	public static final String TAG = "DialpadFragment";
	
	/** The call control listener. */
	private SipCallControlStateListener sipCallControlStateListener;
	
	/** The context. */
	private Activity context;
	
	/** The dialpad header. */
	private LinearLayout dialpadHeaderLayout;
	
	/** The address view. */
	private TextView addressView;
	
	/** The button One. */
	private ImageButton btnOne;

	/** The button Two. */
	private ImageButton btnTwo;
	
	/** The button Three. */
	private ImageButton btnThree;
	
	/** The button Four. */
	private ImageButton btnFour;
	
	/** The button Five. */
	private ImageButton btnFive;
	
	/** The button Six. */
	private ImageButton btnSix;
	
	/** The button Seven. */
	private ImageButton btnSeven;
	
	/** The button Eight. */
	private ImageButton btnEight;
	
	/** The button Nine. */
	private ImageButton btnNine;
	
	/** The button Zero. */
	private ImageButton btnZero;
	
	/** The button Star. */
	private ImageButton btnStar;
	
	/** The button Hash. */
	private ImageButton btnHash;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The view is inflated with attachToRoot false because the fragment manager adds the
    	// returned view to the container itself.
    	View view = inflater.inflate(R.layout.dial_pad, container, false);    	
    	dialpadHeaderLayout = (LinearLayout) view.findViewById(R.id.dialpadHeaderLayout);

    	addressView = (TextView) view.findViewById(R.id.dtmf_text_view);
    	
    	// DIGITS
    	btnOne = (ImageButton) view.findViewById(R.id.btn_1);
    	// Each key gets a listener bound to the shared text view and a KeyEvent code, so star and
    	// hash get their inserted character from the same lookup as the digits.
    	btnOne.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_1));

    	btnTwo = (ImageButton) view.findViewById(R.id.btn_2);
        btnTwo.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_2));
    	
        btnThree = (ImageButton) view.findViewById(R.id.btn_3);
        btnThree.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_3));
		
        btnFour = (ImageButton) view.findViewById(R.id.btn_4);
        btnFour.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_4));
		
        btnFive = (ImageButton) view.findViewById(R.id.btn_5);
        btnFive.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_5));

        btnSix = (ImageButton) view.findViewById(R.id.btn_6);
        btnSix.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_6));
		
        btnSeven = (ImageButton) view.findViewById(R.id.btn_7);
        btnSeven.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_7));

        btnEight = (ImageButton) view.findViewById(R.id.btn_8);
        btnEight.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_8));
		
        btnNine = (ImageButton) view.findViewById(R.id.btn_9);
        btnNine.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_9));

        btnZero = (ImageButton) view.findViewById(R.id.btn_0);
        btnZero.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_0));
		
        btnStar = (ImageButton) view.findViewById(R.id.btn_star);
        btnStar.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_STAR));
		
        btnHash = (ImageButton) view.findViewById(R.id.btn_hash);
        btnHash.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_POUND));
            		
    	return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
    	// A view keeps only one click listener, so these calls replace the ones set in
    	// onCreateView and each key still inserts one character and sends one tone per tap.
    	btnOne.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_1));
    	btnTwo.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_2));
        btnThree.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_3));
        btnFour.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_4));
        btnFive.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_5));
        btnSix.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_6));
        btnSeven.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_7));
        btnEight.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_8));
        btnNine.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_9));
        btnZero.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_0));
        btnStar.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_STAR));
        btnHash.setOnClickListener(new DialKeyListener(addressView, KeyEvent.KEYCODE_POUND));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The activity is stored before the cast, so context is set even when the cast below
			// fails.
			this.context = activity;
			
			// The host must implement the listener, because every key tap calls onSendDtmf on it;
			// otherwise attaching fails with a ClassCastException naming the activity.
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SipCallStateListener");
		}	
	}	
	
	/**
	 * Handles one dialpad key by holding the text view to edit and the KeyEvent code to insert and
	 * send.
	 */
	class DialKeyListener implements View.OnClickListener {
		final TextView mAddressView;
    	final int mKeyCode;

    	DialKeyListener(TextView anAddress, int aKeyCode) {
    		mKeyCode = aKeyCode; 
    		mAddressView = anAddress;
    	}
    	
    	@Override
    	public void onClick(View v) {
	        
	  		// With no cursor or selection getSelectionStart returns -1, so the character is
	  		// appended at the end; for example, text "12" and key 5 give "125", while a cursor at
	  		// 1 gives "152".
	  		int lBegin = mAddressView.getSelectionStart();
	        if (lBegin == -1) {
		        lBegin = mAddressView.getEditableText().length();
	        }
	        
	        if (lBegin >= 0){
		  		// A synthetic key-down event turns the key code into its character through
		  		// getNumber, such as '7' for KEYCODE_7 or '#' for KEYCODE_POUND.
		  		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN , mKeyCode);
		  		mAddressView.getEditableText().insert(lBegin, String.valueOf(event.getNumber()));
	        }
	        
	        // The tone is sent after the text edit.
	        sipCallControlStateListener.onSendDtmf(mKeyCode);
    	}
    }	
}
