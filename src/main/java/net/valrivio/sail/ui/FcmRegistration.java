package net.valrivio.sail.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.events.GcmChangedEvent;
import net.valrivio.sail.request.ApiRequest;

import org.json.JSONObject;

/**
 * Keeps the FCM token in the "sail_gcm" prefs file. A new token is fetched when none is stored,
 * the app version changed, or the stored expiry has passed.
 */
public class FcmRegistration {

	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static void ensureRegistered(Context context) {
		// Empty means missing, stale or expired, so every call in that state starts another fetch.
		if (getStoredRegistrationId(context).length() == 0) {
			fetchTokenAsync(context);
		}
	}

	/**
	 * Gets the current registered ID for application on GCM service, if there is one.
	 * 
	 * @param context
	 *            application's context.
	 * @return registration ID, or empty string if there is no existing registration ID.
	 */
	private static String getStoredRegistrationId(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.length() == 0) {
			return "";
		}
		// an app update or an expired registration invalidates the stored id
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		} else if (isRegistrationExpired(context)) {
			return "";
		}
		return registrationId;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("sail_gcm", Context.MODE_PRIVATE);
	}

	/** @see android.content.pm.PackageInfo#versionCode */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is fatal here, and the exception propagates to both callers.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/** Checks if the registration has expired. */
	private static boolean isRegistrationExpired(Context context) {
		// A missing expiry defaults to -1, so that registration always counts as expired.
		final long expirationTime = getPrefs(context).getLong("onServerExpirationTimeMs", -1);
		return System.currentTimeMillis() > expirationTime;
	}

	private static void fetchTokenAsync(final Context context) {
		new Thread() {

			public void run() {
                // The completion listener is added without an executor, so it runs on the main
                // thread, not on this one.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(task -> onTokenFetched(context, task));
			}

			private void onTokenFetched(final Context context, Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Logger2.logException(task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();
				Logger2.log("fcm token => " + token);

				// save to prefs
				if (!TextUtils.isEmpty(token)) {
					UserPrefs.getInstance().setFcm(token);
					UserPrefs.getInstance().getUser().fcm = token;
					GlobalApplication.postEvent(new GcmChangedEvent());
				}

                // register the token on the server for an existing user
                if ( UserPrefs.getInstance().getUser().isExist ) {
                    new ApiRequest()
                        .withLogin()
                        .execute(object -> onServerRegistered(context, token, object), null);
                }

            }

            private void onServerRegistered(Context context, String registrationId, JSONObject object) {
                storeRegistrationId(context, registrationId);
            }


        }.start();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param registrationId
	 *            registration ID
	 */
	private static void storeRegistrationId(Context context, String registrationId) {
		final SharedPreferences prefs = getPrefs(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", registrationId);
		editor.putInt("appVersion", appVersion);
		// re-register after 7 days
		long expirationTime = System.currentTimeMillis() + 7 * DateUtils.DAY_IN_MILLIS;
		editor.putLong("onServerExpirationTimeMs", expirationTime);
		// apply() writes to disk asynchronously, but later reads in this process already see the
		// new values.
		editor.apply();
	}
}
