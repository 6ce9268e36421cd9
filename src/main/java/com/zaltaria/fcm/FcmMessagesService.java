/*
 * Turns each incoming Firebase data message into a system notification that opens WebViewActivity
 * at the message's url. onMessageReceived copies the payload into a map and passes it to
 * createNotification. That method reads the type, sound, vibrate, title, text, url and timestamp
 * keys and logs a metric. It then builds the notification through the icon, priority and defaults
 * helpers, posts it, and finally increments a statistic keyed on the type. The type is both the
 * notification id and the PendingIntent request code, so a new message of a given type replaces
 * the earlier one of that type.
 */
package com.zaltaria.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.Statistic;

import java.util.Calendar;
import java.util.HashMap;

public class FcmMessagesService extends FirebaseMessagingService {

	// Types of push
	public static final int TYPE_MESSAGE_FIRST = 36;
	public static final int TYPE_MESSAGES_NEW = 14;
	public static final int TYPE_CHANGE_AVATAR = 42;
	public static final int TYPE_NO_AVATAR = 7;
	public static final int TYPE_NEW_USERS = 46;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);

		createNotification(new HashMap<String, String>(message.getData()));
	}

	private void createNotification(HashMap<String, String> data) {
		// A missing type becomes 0; a present but non-numeric type makes Integer.parseInt throw
		// NumberFormatException.
		int type = data.get("type") == null ? 0 : Integer.parseInt(data.get("type"));
		boolean userHasSound = data.get("sound") != null;
		boolean userHasVibrate = data.get("vibrate") != null;

		// Without explicit flags, sound and vibration are only used during the day
		boolean hasSound = userHasSound ? Boolean.parseBoolean(data.get("sound")) : isDayTime();
		// Boolean.parseBoolean is true only for "true" (any case), so a present flag such as "1"
		// switches the effect off rather than falling back to the time of day.
		boolean hasVibrate = userHasVibrate ? Boolean.parseBoolean(data.get("vibrate")) : isDayTime();

		String title = data.get("title");
		String text = data.get("text");
		String url = data.get("url");
		// Timestamp is required: Long.parseLong throws NumberFormatException when the key is
		// absent or not numeric.
		long timestamp = Long.parseLong(data.get("timestamp"));

		MetricaManager.getInstance().send("NOTIFICATIONS", "income_"+type);

		Intent notificationIntent = new Intent(IHappy.getAppContext(), WebViewActivity.class);
		notificationIntent.putExtra("url", url);
		notificationIntent.putExtra("notifyType", type);
		notificationIntent.putExtra("notifyTimestamp", timestamp);

		// FLAG_CANCEL_CURRENT cancels any pending intent with the same request code (the type)
		// before creating this one, so a tap always carries the newest url and timestamp for that
		// type.
		PendingIntent notifyIntent = PendingIntent.getActivity(
				IHappy.getAppContext(),
				type,
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		String channelId = "ihappy_push";
		NotificationCompat.Builder notification = new NotificationCompat.Builder(IHappy.getAppContext(), channelId);
		// Priority and the sound/vibrate defaults bitmask come from the helpers below, chosen per
		// type and per flags.
		notification
				.setContentIntent(notifyIntent)
				.setSmallIcon(getSmallIcon(type))
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(text)
				.setPriority(getPriority(type))
				.setDefaults(getDefaults(hasSound, hasVibrate))
				.setColor(ContextCompat.getColor(IHappy.getAppContext(), R.color.colorAccent))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		NotificationManager nm = (NotificationManager) IHappy.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// Using the type as id means a second message of type 14 overwrites the first instead
			// of stacking.
			nm.notify(type, notification.build());
		}

		onMessageReceivedUpdateStatistic(type, timestamp);
	}

	/**
	 * True from 07:00 through 22:59 device local time; at 23:30 or 06:59 it is false.
	 */
	private boolean isDayTime() {
		int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hours >= 7 && hours < 23;
	}

	private void onMessageReceivedUpdateStatistic(int type, long time) {
		// The statistic key is the type offset by 5100, so TYPE_MESSAGES_NEW (14) counts under
		// 5114, dated by the message timestamp.
		Statistic.getInstance().increment(type + 5100, 1, time);
	}

	/**
	 * ORs the system default flags together; with both false the result is 0, so the notification
	 * gets no default sound or vibration.
	 */
	private int getDefaults(boolean hasSound, boolean hasVibrate) {
		int defaults = 0;
		defaults |= hasSound ? Notification.DEFAULT_SOUND : 0;
		defaults |= hasVibrate ? Notification.DEFAULT_VIBRATE : 0;

		return defaults;
	}

	/**
	 * The three avatar and new-user types get HIGH; every other type, including unknown or 0, gets
	 * MAX.
	 */
	private int getPriority(int type) {
		switch (type) {
			case TYPE_CHANGE_AVATAR:
			case TYPE_NO_AVATAR:
			case TYPE_NEW_USERS:
				return NotificationCompat.PRIORITY_HIGH;

			default:
				return NotificationCompat.PRIORITY_MAX;
		}
	}

	/**
	 * Returns the same drawable for every type.
	 */
	private int getSmallIcon(int type) {
		return R.drawable.ic_push;
	}
}
