package com.zaldatia.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import backend.Backend;
import host.Device;
import host.Network;

import java.util.concurrent.Callable;

/** What the sign-up and login tests do on the device: sign up from the launcher, wait for screens and toasts. */
final class SignupSteps {
	final Device device;

	SignupSteps() throws Exception {
		device = Device.start();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(device.app);
	}

	/** From the launcher, signs up with the number and waits for the code screen. */
	void signUp(String number) throws Exception {
		device.tap("btnStartZaldatia").type("login_number", number).tap("sign_up");
		await(EnterCodeScreen.class);
	}

	/** Signs up, reads the password in the SMS, leaves the app and opens it again; returns the password. */
	String signUpAndLeave(String number) throws Exception {
		long mark = Backend.logMark();
		signUp(number);
		String sms = Network.deliverSms(device, mark);
		device.back();
		reopen();
		return sms.substring(sms.lastIndexOf(' ') + 1);
	}

	/** Opens the app from the launcher again after the user has left it. */
	void reopen() throws Exception {
		device.open(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName()));
	}

	void await(final Class<? extends Activity> screen) throws Exception {
		device.await(screen.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device.screen() != null && device.screen().getClass() == screen;
			}
		});
	}

	void awaitStarted(final Class<? extends Activity> screen) throws Exception {
		device.await(screen.getSimpleName() + " started", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return device.started() != null && device.started().getComponent().getClassName().equals(screen.getName());
			}
		});
	}

	void awaitToast(int message) throws Exception {
		device.awaitToast(device.app.getString(message));
	}
}
