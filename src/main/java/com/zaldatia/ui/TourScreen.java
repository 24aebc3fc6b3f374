/*
 * Runs a four-page onboarding tour: a ViewPager shows one picture per page, while the heading, two
 * text lines, page dots and previous/next buttons sit outside the pager and are rewritten by the
 * page-change listener. The next and previous buttons and horizontal flings step currentState
 * within 0..3, and setState moves the pager to match. onPageSelected then sets currentState to the
 * page actually shown, so pager swipes and button steps stay in agreement. Leaving the tour by the
 * start button or back key is routed by login state and the showTour extra.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.PhoenixPreference;

import resource.whitelabel.vender.AppVenderResource;

public class TourScreen extends Activity {
	
    private ScrollView linesScroll;
	private ViewPager zaldatiaPager;
	private Context cxt;
	private TextView heading,line1,line2;
	private RelativeLayout container;
	private Bitmap tourBitmap;
	/**
	 * Index of the page on screen, 0..3; it changes both through the step buttons and through
	 * onPageSelected.
	 */
	private int currentState = STATE_SCREEN_1;
	private ImageButton nextButton,prevButton;
	public static final String EXTRA_FROM_DASHBOARD="fromDashboard";
    /**
     * Each state value equals its pager position, so setState, onPageSelected and instantiateItem
     * all compare pager positions directly against these constants; the fourth page is named
     * STATE_SCREEN_5 but has index 3.
     */
    private static final int STATE_SCREEN_1 = 0;
    private static final int STATE_SCREEN_2 = 1;
    private static final int STATE_SCREEN_3 = 2;
    private static final int STATE_SCREEN_5 = 3;
    /**
     * Page count returned by getCount; pages past index 3 would get an ImageView that is never
     * added to the pager and no text in onPageSelected.
     */
    private static int VIEWS = 4;
	private Button btnStartZaldatia,btnEarnCredit;
	private GestureDetector gestureDetector;
	private ZaldatiaPagerAdapter pagerAdapter;
    private ImageView navImage1,navImage2,navImage3,navImage5;
    private AnalyticsUtils analyticsUtils;
    /**
     * Stays false when the intent has no extras or no "showTour" key, since Bundle.getBoolean
     * defaults to false.
     */
    private boolean showTour=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.tour_screen);
        btnStartZaldatia=(Button)findViewById(AppVenderResource.id.btnStartZaldatia);
        linesScroll=(ScrollView)findViewById(AppVenderResource.id.linesScroll);
        btnStartZaldatia.setVisibility(View.VISIBLE);
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
        	showTour=bundle.getBoolean("showTour");
        }
        cxt = TourScreen.this;
        nextButton = (ImageButton)findViewById(AppVenderResource.id.btnTourNext);
		prevButton = (ImageButton)findViewById(AppVenderResource.id.btnTourPrevious);
		heading=(TextView)findViewById(AppVenderResource.id.lblTourHeading);
		line1=(TextView)findViewById(AppVenderResource.id.lblTourLine1);
		line2=(TextView)findViewById(AppVenderResource.id.lblTourLine2);
		navImage1=(ImageView)findViewById(AppVenderResource.id.nav_img_1);
		navImage2=(ImageView)findViewById(AppVenderResource.id.nav_img_2);
		navImage3=(ImageView)findViewById(AppVenderResource.id.nav_img_3);
		navImage5=(ImageView)findViewById(AppVenderResource.id.nav_img_5);

		zaldatiaPager = (ViewPager)findViewById(AppVenderResource.id.vopiumpager);
		pagerAdapter = new ZaldatiaPagerAdapter();
		zaldatiaPager.setAdapter(pagerAdapter);
		zaldatiaPager.setOnPageChangeListener(pageListener);
		
        Display display = getWindowManager().getDefaultDisplay();
        // Decoded once and kept: its height sizes the text container below, and its width sets the
        // pager width in instantiateItem.
        tourBitmap=BitmapFactory.decodeResource(getResources(), AppVenderResource.drawable.tour_1);
        // Besides the image height it also subtracts 11.4% of that height; for a 1280 px display
        // and an 800 px image this is 1280 - 800 - 91 = 389 px.
        container = (RelativeLayout)findViewById(AppVenderResource.id.container);
        // text area takes the screen height left over below the tour image
        container.getLayoutParams().height=display.getHeight()-tourBitmap.getHeight()-(int)(tourBitmap.getHeight()*0.114);

        // Touches on the text scroll area and the activity's own unhandled touches go through this
        // one detector, so a fling outside the pager also turns the page.
        gestureDetector=new GestureDetector( new CenterGestureDetector());
        linesScroll.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
		analyticsUtils=AnalyticsUtils.getInstance(this);
		analyticsUtils.trackPageView("/TourScreen");
	}


    @Override
    public void onBackPressed() {
        // A logged-in user who reached the tour with showTour opens ZaldatiaMain with
        // dialogToShow=1. The default back handling still runs afterwards.
        if(PhoenixPreference.isLoggedIn(this) && showTour){
           Intent intent=new Intent(this, ZaldatiaMain.class);
           intent.putExtra("dialogToShow",1);
           startActivity(intent);
           finish();
        }
        super.onBackPressed();
    }

    /**
     * Three exits: logged in with showTour opens ZaldatiaMain with dialogToShow=1, logged in alone
     * just closes, and not logged in goes to signup/login.
     */
    public void onStartZaldatiaClicked(View v){
        if(PhoenixPreference.isLoggedIn(this)&& showTour ){
            Intent intent=new Intent(this, ZaldatiaMain.class);
            intent.putExtra("dialogToShow",1);
            startActivity(intent);
            finish();
        }
        else if(PhoenixPreference.isLoggedIn(this)){
            finish();
        }
        else{
            Intent intent=new Intent(this, SignupLoginScreen.class);
            startActivity(intent);
            finish();
        }
        analyticsUtils.trackEvent("TourScreen","click","start_zaldatia",0);
	}

    /**
     * Opens ZaldatiaMain on tab 4 and closes the tour, whatever the login state.
     */
    public void onEarnCreditClicked(View v){
		Intent intent=new Intent(this, ZaldatiaMain.class);
        intent.putExtra("tabToShow", 4);
        startActivity(intent);
        finish();
	}
	
    /**
     * Clamped at the last index: from 3 the increment gives 4, which is set back to 3, so setState
     * re-selects the page already shown.
     */
    public void onNextButtonClicked(View v){
    	currentState++;
		currentState = (currentState <= STATE_SCREEN_5)?currentState:STATE_SCREEN_5;
		setState();
	}
    /**
     * Clamped at 0 the same way, so a back step on the first page leaves the pager where it is.
     */
    public void onPrevButtonClicked(View v){
    	currentState--;
		currentState = (currentState < STATE_SCREEN_1)?STATE_SCREEN_1:currentState;
		setState();
	}
    /**
     * Only moves the pager; the labels, dots and buttons change when the pager reports the new
     * page to pageListener. Because of the clamping above, currentState always hits one of the
     * four cases.
     */
    private void setState()
    {
		switch (currentState) {
        case STATE_SCREEN_1:
        	zaldatiaPager.setCurrentItem(0);
			break;
		case STATE_SCREEN_2:
			zaldatiaPager.setCurrentItem(1);
			break;
		case STATE_SCREEN_3:
			zaldatiaPager.setCurrentItem(2);
			break;
		case STATE_SCREEN_5:
			zaldatiaPager.setCurrentItem(3);
			break;
		}
	}

    /**
     * Only onPageSelected does work; it rebuilds all of the text, the dots and the button states
     * for the chosen page, so each branch must set every view again.
     */
    public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			if(position == STATE_SCREEN_1){
        		currentState = STATE_SCREEN_1;
        		nextButton.setVisibility(View.VISIBLE);
        		nextButton.setEnabled(true);
        		// INVISIBLE rather than GONE keeps the button's space, so the layout does not
        		// shift on the first page.
        		prevButton.setVisibility(View.INVISIBLE);
        		prevButton.setEnabled(false);
                btnStartZaldatia.setVisibility(View.VISIBLE);
                btnStartZaldatia.setEnabled(true);
        		heading.setText(AppVenderResource.string.tour_heading_1);
        		line1.setText(getString(AppVenderResource.string.tour_line1_1,getString(AppVenderResource.string.app_name)));
        		line2.setText(AppVenderResource.string.tour_line2_1);
        		navImage1.setImageResource(AppVenderResource.drawable.tour_navigation_status_on);
        		navImage2.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage3.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage5.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        	}
        	else if(position == STATE_SCREEN_2){
        		currentState = STATE_SCREEN_2;
        		nextButton.setVisibility(View.VISIBLE);
        		nextButton.setEnabled(true);
        		prevButton.setVisibility(View.VISIBLE);
        		prevButton.setEnabled(true);
                btnStartZaldatia.setVisibility(View.VISIBLE);
                btnStartZaldatia.setEnabled(true);
        		heading.setText(AppVenderResource.string.tour_heading_2);
        		line1.setText(getString(AppVenderResource.string.tour_line1_2,getString(AppVenderResource.string.app_name)));
        		line2.setText(getString(AppVenderResource.string.tour_line2_2, getString(AppVenderResource.string.app_name)));
        		navImage1.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage2.setImageResource(AppVenderResource.drawable.tour_navigation_status_on);
        		navImage3.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage5.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        	}
        	else if(position == STATE_SCREEN_3){
        		currentState = STATE_SCREEN_3;
        		nextButton.setVisibility(View.VISIBLE);
        		nextButton.setEnabled(true);
        		prevButton.setVisibility(View.VISIBLE);
        		prevButton.setEnabled(true);
                btnStartZaldatia.setVisibility(View.VISIBLE);
                btnStartZaldatia.setEnabled(true);
        		heading.setText(AppVenderResource.string.tour_heading_3);
        		// The formatted text must contain the lowercase word "earn": its first index is
        		// where the bold green span starts, and the span runs to the end of the string.
        		String line1String=getString(AppVenderResource.string.tour_line1_3,getString(AppVenderResource.string.app_name));

        		// highlight the text from "earn" to the end
        		SpannableString line1_styled_string=new SpannableString(line1String);
        		line1_styled_string.setSpan(new StyleSpan(Typeface.BOLD),line1String.indexOf("earn"),line1String.length(),0);
        		line1_styled_string.setSpan(new ForegroundColorSpan(0xFF68B403), line1String.indexOf("earn"), line1String.length(),0);
        		line1.setMovementMethod(null);
        		line1.setText(line1_styled_string, TextView.BufferType.SPANNABLE);
        		line2.setText(getString(AppVenderResource.string.tour_line2_3,getString(AppVenderResource.string.app_name)));
        		navImage1.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage2.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage3.setImageResource(AppVenderResource.drawable.tour_navigation_status_on);
        		navImage5.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        	}
        	else if(position == STATE_SCREEN_5){
        		currentState = STATE_SCREEN_5;
        		// On the last page the next button is hidden and disabled, so only previous, start
        		// or a backward fling remain.
        		nextButton.setVisibility(View.INVISIBLE);
        		nextButton.setEnabled(false);
        		prevButton.setVisibility(View.VISIBLE);
        		prevButton.setEnabled(true);
                btnStartZaldatia.setVisibility(View.VISIBLE);
                btnStartZaldatia.setEnabled(true);
        		heading.setText(AppVenderResource.string.tour_heading_5);
        		line1.setText(getString(AppVenderResource.string.tour_line1_5, getString(AppVenderResource.string.app_name)));
        		line2.setText(getString(AppVenderResource.string.tour_line2_5, getString(AppVenderResource.string.app_name)));
        		btnStartZaldatia.setVisibility(View.VISIBLE);
                btnStartZaldatia.setEnabled(true);
        		navImage1.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage2.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage3.setImageResource(AppVenderResource.drawable.tour_navigation_status_off);
        		navImage5.setImageResource(AppVenderResource.drawable.tour_navigation_status_on);
        	}
		}
    };
	
    /**
     * Returns the detector's answer, true only when a fling turned the page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {

        return gestureDetector.onTouchEvent(touchEvent);
    }
    
	/**
	 * Turns horizontal flings into the same clamped steps as the next and previous buttons.
	 */
	private class CenterGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Pixel distances and a pixels-per-second speed: a fling must travel over 100 px sideways,
         * drift at most 250 px vertically and move faster than 50 px/s.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 50;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {            
                        if(e1 == null || e2 == null) 
                        	return false;

                        boolean result = false;
                        // Mostly vertical flings are ignored so that the text scroll view can
                        // still scroll.
                        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                            result = false;
                        } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            // Finger moved right to left, for example from x=400 to x=250 at -600
                            // px/s: 150 > 100 and 600 > 50, so the tour advances.
                            onNextButtonClicked(null);
                            result = true;
                        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            // Finger moved left to right by more than 100 px steps the tour back.
                            onPrevButtonClicked(null);
                            result = true;
                        }
                        
             return result;
        }
    }
	/**
	 * Supplies one ImageView per page, using the tour_1, tour_2, tour_3 and tour_5 pictures for
	 * positions 0 to 3; the pager's own views are the page objects.
	 */
	private class ZaldatiaPagerAdapter extends PagerAdapter {
	
		/**
		 * Removes the ImageView that instantiateItem returned for this position.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((ImageView) view);
	
		}
	
		@Override
		public void finishUpdate(View arg0) {
	
		}
	
		@Override
		public int getCount() {
			return VIEWS;
		}
	
		/**
		 * Each call also resets the pager width to the tour image width, so the pages are as wide
		 * as the picture.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
	
			ImageView imageView = new ImageView(cxt);
			ViewPager mViewPager = (ViewPager)collection;	
			mViewPager.getLayoutParams().width=tourBitmap.getWidth();
	        if(position == STATE_SCREEN_1){
	        	imageView.setBackgroundResource(AppVenderResource.drawable.tour_1);
	        	mViewPager.addView(imageView, 0);
	        }
	        else if(position == STATE_SCREEN_2){
	        	imageView.setBackgroundResource(AppVenderResource.drawable.tour_2);
	        	mViewPager.addView(imageView, 0);
	        }
	        else if(position == STATE_SCREEN_3){
	        	imageView.setBackgroundResource(AppVenderResource.drawable.tour_3);
	        	mViewPager.addView(imageView, 0);
	        }
	        else if(position == STATE_SCREEN_5){
	        	imageView.setBackgroundResource(AppVenderResource.drawable.tour_5);
	        	mViewPager.addView(imageView, 0);
	        }
			return imageView;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the ImageView itself, so identity is the test.
			return view == ((ImageView) object);
		}
	
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
	
		}
	
		/**
		 * No adapter state is saved, and restoreState ignores what it is given.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	
		@Override
		public void startUpdate(View arg0) {
	
		}
	}

}
