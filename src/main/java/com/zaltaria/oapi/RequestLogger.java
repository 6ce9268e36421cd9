/*
 * Buffers request timing lines and sends them in batches under the "smRequest" tag, but only while
 * the "loggerEnabled" preference is on. addLog appends a line; past 2500 characters it flushes at
 * once, otherwise it starts a 10-second repeating timer. The timer flushes on each tick until it
 * finds the buffer empty, then cancels itself so a later addLog can start a new one.
 */
package com.zaltaria.oapi;

import android.text.TextUtils;

import com.zaltaria.utils.IHappyLogger;
import com.zaltaria.utils.SharedPrefs;

import java.util.Timer;
import java.util.TimerTask;

public class RequestLogger {
	private static RequestLogger sInstance;
	private String logAll = "";

	private boolean timerEnable = false;
	private Timer mTimer;

	private RequestLogger() {
		mTimer = new Timer();
	}

	public static RequestLogger getInstance() {
		if (sInstance == null) {
			sInstance = new RequestLogger();
		}

		return sInstance;
	}

	synchronized public void addLog(String text) {
		if (!SharedPrefs.getInstance().getBoolean("loggerEnabled")) {
			return;
		}
		logAll += text + "\n";

		if (logAll.length() > 2500) {
			sendLog();
		} else {
			sendDataDelayed();
		}
	}

	synchronized private void sendDataDelayed() {
		// At most one timer task is scheduled at a time.
		if (this.timerEnable) return;
		mTimer.schedule(new TimerTask() {
			public void run() {
				if (!sendLog()) {
					this.cancel();
					timerEnable = false;
				}
			}
		}, 10000, 10000);
		this.timerEnable = true;
	}

	synchronized public boolean sendLog() {
		boolean logIsEmpty = TextUtils.isEmpty(logAll);
		if (logIsEmpty) return false;

		IHappyLogger.getInstance().sendLog("smRequest", logAll);
		logAll = "";
		return true;
	}
}
