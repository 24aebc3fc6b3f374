/*
 * An activity that runs a two-step call-quality feedback flow inside a single container. It first
 * shows a call-check fragment, and on a "no" answer it swaps that for a support fragment. Both
 * fragments report button clicks back through listener callbacks that this activity implements.
 * Fragment instances are looked up by tag before new ones are created, and all adds and removes go
 * through the shared transaction field, which must be begun before it is used and committed
 * afterwards.
 */
package com.zaldatia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zaldatia.R;
import com.zaldatia.listeners.EchoFeedbackStateListener;
import com.zaldatia.listeners.EchoSupportListener;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;

import resource.whitelabel.vender.AppVenderResource;

public class EchoCallQualityFeedback extends FragmentActivity implements
        EchoFeedbackStateListener, EchoSupportListener {
    
    private EchoCallCheckFragment callCheckFragment;
    private EchoSupportFragment supportFragment;
    /**
     * Holds the transaction most recently started by biginFragmentTransaction; replaceFragment and
     * OnNoClicked act on whatever transaction is stored here.
     */
    private FragmentTransaction fragmentTransaction;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        R.layout layoutRes_L = AppVenderResource.layout;
        setContentView(R.layout.call_quality_feedback_echo);
        loadFragments();
        // On recreation the fragment manager restores the fragment it already added, so adding it
        // again would stack a second copy in the container.
        if (savedInstanceState == null) {
            setCallCheckFragment();
        }
        
    }
    
    /*
     * Initialize fragments
     */
    
    public void loadFragments() {
    	
        // Reuses the instance the fragment manager already holds under the tag, so a recreated
        // activity keeps working with the restored fragment instead of an orphaned new one.
        callCheckFragment = getSupportFragmentManager().findFragmentByTag(
                "CallCheckFragment") == null ? new EchoCallCheckFragment()
                : (EchoCallCheckFragment) getSupportFragmentManager()
                        .findFragmentByTag("CallCheckFragment");
        supportFragment = getSupportFragmentManager().findFragmentByTag(
                EchoSupportFragment.TAG) == null ? new EchoSupportFragment()
                : (EchoSupportFragment) getSupportFragmentManager()
                        .findFragmentByTag(EchoSupportFragment.TAG);
        
    }
    
    /*
     * Set the echo call check fragment
     */
    private void setCallCheckFragment() {
        // A transaction can't be reused once committed, so a new one must be started before
        // replaceFragment adds to it and commits.
        biginFragmentTransaction();
        R.id id = AppVenderResource.id;
        replaceFragment(callCheckFragment, id.sip_call_top_container);
    }
    
    /*
     * Begin a new fragment transaction.
     */
    
    private void biginFragmentTransaction() {
        fragmentTransaction = this.getSupportFragmentManager()
                .beginTransaction();
    }
    
    private void commitFragmentTransaction() {
        
        Logger.i("here in commitFragmentTransaction --------");
        fragmentTransaction.commit();
        
    }
    
    private void replaceFragment(Fragment fragment, int layoutId) {
        // With retain-instance off, the fragment is destroyed and rebuilt together with the
        // activity.
        fragment.setRetainInstance(false);
        // The fragment is added rather than replaced, and its tag is chosen by comparing its
        // identity with supportFragment.
        fragmentTransaction.add(layoutId, fragment,
                fragment == supportFragment ? EchoSupportFragment.TAG : EchoCallCheckFragment.TAG);
        commitFragmentTransaction();
        
    }
    
    /*
     * Click callBack of the echo call check fragment.
     */
    @Override
    public void OnYesClicked() {
        // A "yes" answer ends the flow through the normal back handling.
        this.onBackPressed();
    }
    
    @Override
    public void OnNoClicked() {
        biginFragmentTransaction();
        // The remove and the add share one transaction, so the container switches from the call
        // check to support in a single commit.
        this.fragmentTransaction.remove(callCheckFragment);
        R.id id = AppVenderResource.id;
        this.fragmentTransaction.add(id.sip_call_top_container,
                supportFragment, EchoSupportFragment.TAG);
        this.fragmentTransaction.commit();
    }
    
    /*
     * Click callbacks of the echo support fragment.
     */
    
    @Override
    public void OnSupportYesClicked() {
        
        // Builds a send intent for a support email, with the app name in the subject and the
        // username, app version and user agent in the body; the chooser lets the user pick the
        // sending app.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[] { "support@company.example" });
        R.string string = AppVenderResource.string;
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.support_email_text, getString(R.string.app_name)));
        
        String username = PhoenixPreference.getUserInfo(this).getUsername();
        String appVersion = PhoenixUtil.getAppVersion(this);
        String userAgent = PhoenixUtil.getUserAgent(this);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.support_email_txt, username, appVersion, userAgent));
        startActivity(Intent.createChooser(emailIntent,
                getString(R.string.send_email)));
        
    }
    
    @Override
    public void OnSupportNoClicked() {
        this.finish();
        
    }
    
    @Override
    public void OnSupportLinkClicked() {
        
        // The support URL comes from formatting the domain string into the contact_support string,
        // and it is opened in whatever app handles the view intent.
        Uri uri = Uri
                .parse(getString(R.string.contact_support, getString(R.string.domain)));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browserIntent);
    }
    
}
