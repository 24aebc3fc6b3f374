/*
 * Decides what happens when a number is handed to the app to dial. A user who is not logged in
 * goes to LoginSignUp, a non-registered account goes to PinVerificationScreen, and with the
 * service already on, the intent's data URI is forwarded to ContactInfoScreen; each of these
 * finishes this activity. Otherwise a dialog asks to turn the service on, and only its buttons end
 * the activity.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zaldatia.Zaldatia;
import com.zaldatia.service.SipService;
import com.zaldatia.utils.CallUtil;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;

public class ZaldatiaOnPromptDialogActivity extends Activity
{
    /**
     * Application object, cast once in onCreate and handed to CallUtil.
     */
    private Zaldatia zaldatia;
    private static final int DIALOG_TURN_ZALDATIA_ON = 1;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        zaldatia = (Zaldatia) getApplicationContext();
        // Order matters: the login check comes before the registration check, and both come before
        // the service state.
        if (!PhoenixPreference.isLoggedIn(this))
        {
            startActivity(new Intent(this, LoginSignUp.class));
            finish();
        }
        else if (PhoenixPreference.isNonRegd(this))
        {
            startActivity(new Intent(this, PinVerificationScreen.class));
            finish();
        }
        else if (PhoenixPreference.isZaldatiaServiceOn(this))
        {
            String phoneNumber = PhoenixUtil.getPhoneNumberFromIntentData(this, getIntent(), false);
            CallUtil callUtil = new CallUtil(zaldatia, phoneNumber);
            callUtil.isInternationalNumber(phoneNumber);
            Intent startIntent = new Intent(this, ContactInfoScreen.class);
            // The original intent's data is passed on unchanged, so ContactInfoScreen receives the
            // same number source.
            startIntent.setData(getIntent().getData());
            startActivity(startIntent);
            finish();
        }
        else
        {
            // The first showDialog call with this id goes through onCreateDialog below.
            showDialog(DIALOG_TURN_ZALDATIA_ON);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // Only DIALOG_TURN_ZALDATIA_ON is built here; any other id goes to the superclass.
        switch (id)
        {
        case DIALOG_TURN_ZALDATIA_ON:
            dialog = new AlertDialog.Builder(this)
                            .setTitle("Zaldatia is OFF")
                            .setMessage("To save money when you call global you need to turn Zaldatia ON")
                            .setPositiveButton("Turn ON", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    removeDialog(DIALOG_TURN_ZALDATIA_ON);
                                    // The state is saved first, so the next launch takes the
                                    // isZaldatiaServiceOn branch and skips this prompt.
                                    PhoenixPreference.setZaldatiaServiceState(ZaldatiaOnPromptDialogActivity.this, true);
                                    // Starts SipService right away, then forwards the original
                                    // data to ContactInfoScreen just as the service-on branch of
                                    // onCreate does.
                                    startService(new Intent(ZaldatiaOnPromptDialogActivity.this, SipService.class));
                                    Intent startIntent = new Intent(ZaldatiaOnPromptDialogActivity.this, ContactInfoScreen.class);
                                    startIntent.setData(getIntent().getData());
                                    startActivity(startIntent);
                                    finish();

                                }
                            }).setNegativeButton("No Thanks", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Declining only closes the prompt; the service state stays
                                    // off, so the next launch asks again.
                                    removeDialog(DIALOG_TURN_ZALDATIA_ON);
                                    finish();
                                }
                            }).show();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

}
