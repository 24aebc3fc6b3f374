package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone's account manager where Robolectric's does not play the system (robolectric.properties
 * names this shadow): adding an account of a type (addAccount) runs the authenticator the app's
 * manifest declares for that type, as the system does. It binds the service of the action
 * android.accounts.AccountAuthenticator whose meta-data names the type, calls its addAccount,
 * starts the screen the authenticator asks for when an activity was given (that screen's answer
 * ends the request), and hands the result to the callback on the main thread. Another app's type
 * is left to Robolectric's account manager.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
			Bundle addAccountOptions, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		final Request request = new Request(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		try {
			ServiceInfo found = null;
			for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
				if (accountType.equals(typeOf(app, info.serviceInfo))) {
					found = info.serviceInfo;
				}
			}
			if (found == null) { // another app's account type, such as Google's: Robolectric plays it
				return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
			}
			Service service = Robolectric.buildService(Class.forName(found.name).asSubclass(Service.class), bind).create().get();
			// the system is the caller the authenticator lets in
			shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
			IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
			authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
				@Override
				public void onResult(Bundle result) {
					Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
					if (screen != null && activity != null) {
						activity.startActivity(screen);
					} else {
						request.end(result, null);
					}
				}

				@Override
				public void onRequestContinued() {
				}

				@Override
				public void onError(int code, String message) {
					request.end(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
							: new AuthenticatorException(message));
				}
			}, accountType, authTokenType, requiredFeatures, addAccountOptions != null ? addAccountOptions : new Bundle());
		} catch (Exception e) {
			request.end(null, e instanceof AuthenticatorException ? e : new AuthenticatorException(e));
		}
		return request;
	}

	/** The account type an authenticator service's meta-data (xml/...) declares. */
	private static String typeOf(Application app, ServiceInfo service) throws Exception {
		XmlResourceParser xml = service.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
		if (xml == null) {
			return null;
		}
		while (xml.next() != XmlPullParser.START_TAG) {
			// to the account-authenticator element
		}
		int type = xml.getAttributeResourceValue(ANDROID, "accountType", 0);
		return type != 0 ? app.getString(type) : xml.getAttributeValue(ANDROID, "accountType");
	}

	/** One addAccount request: done once the authenticator (or its screen) answers. */
	private static final class Request implements AccountManagerFuture<Bundle> {
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		private final CountDownLatch done = new CountDownLatch(1);
		private Bundle result;
		private Exception failure;

		Request(AccountManagerCallback<Bundle> callback, Handler handler) {
			this.callback = callback;
			this.handler = handler;
		}

		synchronized void end(Bundle result, Exception failure) {
			if (done.getCount() == 0) {
				return;
			}
			this.result = result;
			this.failure = failure;
			done.countDown();
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.run(Request.this);
					}
				});
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return done.getCount() == 0;
		}

		@Override
		public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
			return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException,
				AuthenticatorException {
			try {
				if (!done.await(timeout, unit)) {
					throw new OperationCanceledException("no answer yet");
				}
			} catch (InterruptedException e) {
				throw new OperationCanceledException(e);
			}
			if (failure instanceof OperationCanceledException) {
				throw (OperationCanceledException) failure;
			} else if (failure != null) {
				throw (AuthenticatorException) failure;
			}
			return result;
		}
	}
}
