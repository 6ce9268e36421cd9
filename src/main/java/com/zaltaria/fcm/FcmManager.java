package com.zaltaria.fcm;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.zaltaria.application.IHappy;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.utils.DateTime;
import com.zaltaria.utils.SharedPrefs;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single shared manager for push registration; register() needs an Activity so Play Services can
 * show a resolution dialog.
 */
public class FcmManager {
	
	private static FcmManager mInstance;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TOPICS[] = { "global" };

	private FcmManager() {}
	
	/**
	 * Getting the Singleton instance of the class.
	 */
	public static FcmManager getInstance() {
		if (mInstance == null) {
			mInstance = new FcmManager();
		}
		
		return mInstance;
	}

	/**
	 * Registers the device for push notifications if Play Services are available and sends a new token to the server.
	 */
	public void register(Activity activity) {
		// Check device for Play Services APK.
        if (FcmManager.checkPlayServices(activity)) {
            // Request the current instance ID token.
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(Task<InstanceIdResult> task) {
							// A failed token request clears the "gcmSentToServer" flag.
							if (!task.isSuccessful()) {
								SharedPrefs.getInstance().set("gcmSentToServer", false);
								return;
							}

							if (task.getResult() == null) {
								return;
							}

							String token = task.getResult().getToken();

							// The saved id is written only after the server accepts a token, so a
							// token that failed to send differs from it and is sent again on the
							// next call.
							String savedGcmId = SharedPrefs.getInstance().getRegistrationId();
							if (savedGcmId == null || !savedGcmId.equals(token)) {
								sendRegistrationToServer(token);
							}

							// Topics are subscribed on every successful token result, even when
							// the token has not changed.
							subscribeTopics();
						}
					});
        }
	}

	/**
	 * Runs on its own single thread because deleteInstanceId() blocks; shutdown() still lets the
	 * queued task finish.
	 */
	public void unregister() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Runnable task = () -> {
			// Read before deleting the instance id, so the server gets the token it knows.
			String token = SharedPrefs.getInstance().getRegistrationId();

			try {
				FirebaseInstanceId.getInstance().deleteInstanceId();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The server unsubscribe and the local clear run even if deleting the instance id
			// failed.
			OapiRequest.Parameters params = new OapiRequest.Parameters();
			params.put("app_id", IHappy.getAppId());
			params.put("push_token", token);
			new OapiRequest("push.unsubscribe", params).send();

			SharedPrefs.getInstance().clearRegistrationId();
		};

		executor.execute(task);
		executor.shutdown();
	}
	
	/**
	 * Sends the push token to the server and stores it locally once the server accepts it.
	 */
	private void sendRegistrationToServer(final String token) {
		// A null token is neither sent nor stored.
		if (token == null) {
			return;
		}
		
		OapiRequest.Parameters params = new OapiRequest.Parameters();
		params.put("app_id", IHappy.getAppId());
		params.put("push_token", token);
		params.put("mask", 0);
		params.put("gmt", DateTime.getTimeZoneOffset() / 3600);
		new OapiRequest("push.subscribe", params).send(new OapiRequest.OapiCallback() {
			@Override
			public void onSuccess(JsonElement response) {
				SharedPrefs.getInstance().setRegistrationId(token);
			}

			// Errors are ignored, which leaves the saved id unchanged, so the next register()
			// sends the token again.
			@Override
			public void onError(OapiRequest.OapiError error) {}
		});
	}
	
	/**
	 * Subscribe to any GCM/FCM topics of interest, as defined by the TOPICS constant.
	 */
	private void subscribeTopics() {
        for (String topic : TOPICS) {
			FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If it doesn't, display a dialog that allows users to download the APK from the Google Play
	 * Store or enable it in the device's system settings.
	 */
	private static boolean checkPlayServices(Activity activity) {
		GoogleApiAvailability gms = GoogleApiAvailability.getInstance();
		
	    int resultCode = gms.isGooglePlayServicesAvailable(activity);
	    
	    // Any result other than SUCCESS returns false, whether or not a dialog is shown.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (gms.isUserResolvableError(resultCode)) {
	            gms.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        
	        return false;
	    }
	    
	    return true;
	}
}
