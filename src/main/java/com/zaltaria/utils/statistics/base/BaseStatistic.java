/*
 * Collects usage counters and ad-hoc events and pushes them in batches to the "statistic.push" API
 * method. Counter events go into mEvents through the synchronized increment(String, int, long); a
 * repeating 10-second Timer task then sends them with sendData as comma-joined fields, values and
 * timestamps. Map events go into mEventsV3 on mExecutorService and are sent as one JSON array by
 * sendEvents, either after a 10-second delay or at once. A persisted counter of possibly lost
 * events rises for each queued counter event and falls when a batch succeeds. Nothing here assigns
 * mTimer or mExecutorService, so they must be set before increment or addEventV3 is called.
 */
package com.zaltaria.utils.statistics.base;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zaltaria.application.BaseApp;
import com.zaltaria.application.IHappy;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.oapi.OapiSession;
import com.zaltaria.utils.DateTime;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.Statistic;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BaseStatistic {

    protected static Statistic instance;
    /**
     * Preferences key of the possibly-lost counter, kept in mSharedPrefs rather than the shared
     * SharedPrefs store.
     */
    private static final String KEY_POSSIBLY_LOST_EVENTS = "KEY_POSSIBLY_LOST_EVENTS";
    public static final int FIELD_OPEN = 42;
    public static final int FIELD_FIRST_OPEN = 1;
    public static final int FIELD_TRY_LOGOUT_CLOSED = 222;
    public static final int FIELD_MISS_INFO_CLOSE = 225;
    public static final int FIELD_CAPTCHA_CLOSE = 223;
    public static final int FIELD_RECOVER_CLOSE = 224;
    public static final int FIELD_USER_FOUND_CLOSE = 226;
    /**
     * Page ids stored in OapiSession PageOnScreen; pageCloseStat maps each to its close counter,
     * and 0 means no tracked page.
     */
    public static final int ON_SCREEN_TRY_LOGOUT = 1;
    public static final int ON_SCREEN_CAPTCHA = 2;
    public static final int ON_SCREEN_RECOVER = 3;
    public static final int ON_SCREEN_FOUND = 4;
    public static final int ON_SCREEN_MISS_INFO = 5;
    public static final int FIELD_FUNNEL_FIRST_OPEN = 2186;
    public static final int FIELD_PHOTOS_UPLOAD_TOTAL = 574;
    public static final int FIELD_PHOTOS_UPLOAD_GALLERY = 575;
    public static final int FIELD_PHOTOS_UPLOAD_SELFIE = 576;
    public static final int FIELD_ADVERT_NEW_START_LOAD = 1006;
    public static final int FIELD_ADVERT_NEW_ERROR = 1007;
    public static final int FIELD_ADVERT_NEW_NEED_BUT_CANT = 1008;
    public static final int FIELD_ADVERT_NEW_LOADED = 1009;
    public static final int FIELD_ADVERT_NEW_TRY_SHOW = 1010;
    public static final int FIELD_ADVERT_NEW_SHOW = 1011;
    public static final int FIELD_ADVERT_NEW_CARDS_SHOWED = 1012;
    protected Timer mTimer;
    protected ExecutorService mExecutorService;
    protected SharedPreferences mSharedPrefs;
    /**
     * True while the repeating send task is scheduled on mTimer, so sendDataDelayed schedules at
     * most one at a time.
     */
    protected boolean timerEnable = false;
    private static final String FIELD_VIDEO_STATS = "unity_video_stats_";
    private static final String FIELD_VIDEO_STATS_SHOW = "unity_video_stats_show_";
    protected Handler mPushActiveClickHandler = new Handler(Looper.getMainLooper());
    /**
     * Worker threads keyed by a random UUID; each entry is removed by mThreadCallback when its
     * thread finishes.
     */
    private HashMap<String, Thread> mThreads = new HashMap<>();
    private List<StatEvent> mEvents = new ArrayList<>();
    private List<HashMap<String, String>> mEventsV3 = new ArrayList<>();
    /**
     * True while a delayed V3 send is pending; events added in that window go out with it.
     */
    private boolean isEventsOnDelay;

    /**
     * Drops the finished thread's entry; an unknown key or empty map leaves the map unchanged.
     */
    private ThreadStatisticsCallback mThreadCallback = doneKey -> {
        if (mThreads != null && mThreads.size() > 0 && mThreads.get(doneKey) != null) {
            mThreads.remove(doneKey);
        }
    };

    protected static final int PUSH_ACTIVE_CLICK_TRACK = 30 * 1000; // 30 секунд

    /**
     * The int overloads without a timestamp call increment(int, int, long), which starts a second
     * thread, so an int field passes through two threads before it reaches the synchronized String
     * overload.
     */
    public void increment(final int field) {
        final String key = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, 1, 0L);
            mThreadCallback.onDone(key);
        });
        mThreads.put(key, thread);
        thread.start();
    }

    public void increment(final int field, final int value) {
        final String key = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, value, 0L);
            mThreadCallback.onDone(key);
        });
        mThreads.put(key, thread);
        thread.start();
    }

    public void increment(final int field, final int value, final long timestamp) {
        final String key = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            // Concatenating with "" turns the int into a String, so this resolves to the
            // synchronized overload, e.g. field 42 becomes name "42".
            increment("" + field, value, timestamp);
            mThreadCallback.onDone(key);
        });
        mThreads.put(key, thread);
        thread.start();
    }

    /**
     * String fields call increment(String, int, long) directly, so one thread is used; 0L there
     * means server time.
     */
    public void increment(final String field) {
        final String key = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, 1, 0L);
            mThreadCallback.onDone(key);
        });
        mThreads.put(key, thread);
        thread.start();
    }

    public void increment(final String field, final int value) {
        final String key = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(field, value, 0L);
            mThreadCallback.onDone(key);
        });
        mThreads.put(key, thread);
        thread.start();
    }

    public void addEventV3(HashMap<String, String> fields) {
        // The add and send run on the executor; any exception is swallowed, so a failure leaves
        // neither a log nor a retry.
        mExecutorService.execute(() -> {
            try {
                mEventsV3.add(fields);
                sendEventsDelayed();
            } catch (Exception e) {

            }
        });
    }

    /**
     * Sends everything queued at once, including events still waiting for a pending delayed send.
     */
    public void addEventV3WithoutDelay(HashMap<String, String> fields) {
        mExecutorService.execute(() -> {
            try {
                mEventsV3.add(fields);
                sendEvents();
            } catch (Exception e) {

            }
        });
    }

    private synchronized void sendEventsDelayed() {
        if (isEventsOnDelay) {
            return;
        }
        // A new scheduler is made per delayed send; shutdown right after schedule still lets the
        // already scheduled delayed task run, then the pool ends.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        scheduler.schedule(() -> {
            sendEvents();
            // Cleared only after the send, so the next event after it starts a fresh 10-second
            // delay.
            isEventsOnDelay = false;
        }, 10000, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
        isEventsOnDelay = true;
    }

    /**
     * All pending V3 events go out as one JSON array. The sent events are removed only on success,
     * so after an error they are resent with the next send, and events added meanwhile stay queued.
     */
    private synchronized void sendEvents() {
        if (mEventsV3.isEmpty()) {
            return;
        }
        final int eventsCount = mEventsV3.size();
        Gson gson = new Gson();
        String fieldsString = gson.toJson(mEventsV3);
        OapiRequest.Parameters parameters = new OapiRequest.Parameters();
        parameters.put("client", "MeetingSM");
        parameters.put("fields", fieldsString);
        parameters.put("uuid", getDeviceId());
        parameters.put("adv_id", IHappy.getGoogleAid());
        parameters.put("app_build", "1.0.77");
        parameters.put("app_version", 83);
        OapiRequest.OapiCallback callback = new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                synchronized (BaseStatistic.this) {
                    // Math.min keeps the range valid if the list shrank meanwhile, e.g. 5 sent but
                    // 3 left clears those 3.
                    mEventsV3.subList(0, Math.min(eventsCount, mEventsV3.size())).clear();
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                Log.e("push", "error");
            }
        };
        // setNoRetry makes this a single attempt; a failed batch waits for the next send of this
        // queue.
        new OapiRequest("statistic.push", parameters, 3).dontRestoreTokenWithWebView().setNoRetry().send(callback);
    }

    /**
     * A timestamp of zero or less, as passed by the shorter overloads, is replaced by server time.
     * Each call counts one possibly lost event until a successful sendData removes it.
     */
    public synchronized void increment(String field, int value, long timestamp) {
        if (timestamp <= 0L) {
            timestamp = DateTime.getServerTimestamp();
        }
        mEvents.add(new StatEvent(field, value, timestamp));

        incrementEvents(1);
        sendDataDelayed();
    }

    private synchronized void sendDataDelayed() {
        if (timerEnable) {
            return;
        }

        // First run after 10 s, then every 10 s; when sendData finds the queue empty the task
        // cancels itself and clears timerEnable, so the next increment schedules a new one.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!sendData()) {
                    cancel();
                    timerEnable = false;
                }
            }
        }, 10000, 10000);
        timerEnable = true;
    }

    public void setSharedPrefs(SharedPreferences sharedPrefs) {
        mSharedPrefs = sharedPrefs;
    }

    /**
     * Both counter methods do nothing until setSharedPrefs supplies preferences; amounts are added
     * as given, so a negative count lowers the total.
     */
    public void incrementEvents(int count) {
        if (mSharedPrefs == null) {
            return;
        }

        int events = mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
        mSharedPrefs.edit().putInt(KEY_POSSIBLY_LOST_EVENTS, events + count).apply();
    }

    public void decrementEvent(int count) {
        if (mSharedPrefs == null) {
            return;
        }

        int events = mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
        mSharedPrefs.edit().putInt(KEY_POSSIBLY_LOST_EVENTS, events - count).apply();
    }

    public int getPossiblyLostEvents() {
        // Unlike the counter methods this has no null check, so setSharedPrefs must have been
        // called first.
        return mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
    }

    /**
     * Returns false only when the queue is empty, which stops the timer; true means a request was
     * sent, not that it succeeded.
     */
    public synchronized boolean sendData() {
        if (mEvents.isEmpty()) {
            return false;
        }
        final int eventsCount = mEvents.size();

        ArrayList<String> fields = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> timestamps = new ArrayList<>();

        // The three lists stay parallel, e.g. events ("42",1,t1) and ("1",2,t2) give fields
        // "42,1", values "1,2" and timestamps "t1,t2".
        for (StatEvent event : mEvents) {
            fields.add(event.getName());
            values.add(String.valueOf(event.getValue()));
            timestamps.add(String.valueOf(event.getTimestamp()));
        }

        OapiRequest.Parameters paramsObj = new OapiRequest.Parameters();

        paramsObj.put("client", "MeetingSM");
        paramsObj.put("fields", TextUtils.join(",", fields));
        paramsObj.put("values", TextUtils.join(",", values));
        paramsObj.put("timestamps", TextUtils.join(",", timestamps));
        paramsObj.put("uuid", getDeviceId());
        paramsObj.put("adv_id", BaseApp.getGoogleAid());
        paramsObj.put("app_build", "1.0.77");
        paramsObj.put("app_version", 83);

        OapiRequest.OapiCallback callback = new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                synchronized (BaseStatistic.this) {
                    mEvents.subList(0, Math.min(eventsCount, mEvents.size())).clear();
                }
                // Lowers the counter by the number sent, matching the one added per queued event;
                // on error events stay queued for the next tick.
                decrementEvent(eventsCount);
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
            }

        };

        final OapiRequest oapiRequest = new OapiRequest(
                "statistic.push",
                paramsObj
        );

        oapiRequest.dontRestoreTokenWithWebView().setNoRetry().send(callback);

        return true;
    }

    /**
     * Joins with the delimiter between items only, e.g. ["a","b","c"] and "," give "a,b,c"; null
     * or empty gives "". The loop leaves i at the last index, which is appended without a
     * delimiter.
     */
    public String joinArrayListString(ArrayList<String> list, String delimiter) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i;
        int lastIndex = list.size() - 1;
        for (i = 0; i < lastIndex; i++) {
            sb.append(list.get(i)).append(delimiter);
        }
        return sb.toString() + list.get(i);
    }

    /**
     * Once "firstSessionEnded" is locked this is always false. If the app last closed over 600 s
     * ago it locks and returns false; within 600 s it removes the close date and stays true, e.g.
     * closed at 1000, now 1500. No close date also gives true.
     */
    public boolean isFirstSession() {
        if (SharedPrefs.getPersistInstance().isLock("firstSessionEnded")) {
            return false;
        }

        long lastCloseDate = SharedPrefs.getPersistInstance().getLastCloseDate();
        if (lastCloseDate > 0) {
            long dateNow = System.currentTimeMillis() / 1000;
            if (dateNow - lastCloseDate > 10 * 60) {
                SharedPrefs.getPersistInstance().lock("firstSessionEnded");
                return false;
            } else {
                SharedPrefs.getPersistInstance().removeLastCloseDate();
            }
        }

        return true;
    }

    public void saveLastCloseDate() {
        // Stored in seconds, the unit isFirstSession compares against.
        long dateNow = System.currentTimeMillis() / 1000;
        SharedPrefs.getPersistInstance().saveLastCloseDate(dateNow);
    }

    public long firstOpenDate() {
        // A stored 0 means no first-open date yet, so the current second is stored and returned.
        long res = SharedPrefs.getPersistInstance().getFirstOpenDate();
        if (res == 0) {
            res = System.currentTimeMillis() / 1000;
            SharedPrefs.getPersistInstance().setFirstOpenDate(res);
        }
        return res;
    }

    public boolean isFirstDay() {
        long dateNow = System.currentTimeMillis() / 1000;
        long firstOpenDate = firstOpenDate();
        // True within 86400 s of the first open; the first call ever stores now and so returns
        // true.
        if (dateNow - firstOpenDate < 24 * 60 * 60) {
            return true;
        }
        return false;
    }

    public void webStat(String route) {
        // Routes other than the four listed clear the page, so a later pageCloseStat counts
        // nothing.
        switch (route) {
            case "captcha":
                setOnScreenPage(ON_SCREEN_CAPTCHA);
                break;
            case "recover":
                setOnScreenPage(ON_SCREEN_RECOVER);
                break;
            case "found":
                setOnScreenPage(ON_SCREEN_FOUND);
                break;
            case "miss":
                setOnScreenPage(ON_SCREEN_MISS_INFO);
                break;
            default:
                clearOnScreen();
                break;
        }
    }

    public void setOnScreenPage(int pageId) {
        OapiSession.getInstance().PageOnScreen = pageId;
    }

    public void pageCloseStat() {
        // Page 0 or an unlisted id counts nothing; the page is cleared in all cases, so one close
        // is counted once.
        switch (OapiSession.getInstance().PageOnScreen) {
            case ON_SCREEN_TRY_LOGOUT:
                increment(FIELD_TRY_LOGOUT_CLOSED);
                break;
            case ON_SCREEN_CAPTCHA:
                increment(FIELD_CAPTCHA_CLOSE);
                break;
            case ON_SCREEN_RECOVER:
                increment(FIELD_RECOVER_CLOSE);
                break;
            case ON_SCREEN_FOUND:
                increment(FIELD_USER_FOUND_CLOSE);
                break;
            case ON_SCREEN_MISS_INFO:
                increment(FIELD_MISS_INFO_CLOSE);
                break;
        }

        clearOnScreen();
    }

    public void clearOnScreen() {
        OapiSession.getInstance().PageOnScreen = 0;
    }

    public static String getDeviceId() {
        // The identifier is looked up once and cached under "deviceID"; later calls return the
        // stored value.
        String result = SharedPrefs.getInstance().get("deviceID");
        if (result == null) {
            result = IHappy.getDeviceIdentifier();
            SharedPrefs.getInstance().set("deviceID", result);
        }
        return result;
    }

    private static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF avoids sign extension and padding gives two lowercase digits
                // per byte, e.g. 0x0A becomes "0a".
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                builder.append(h);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void videoStats(String gateway) {
        // The count is per local calendar day; a new date restarts it at 1.
        String day = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        int videoDayCount = 0;
        String lastDay = SharedPrefs.getInstance().get("statsVideoDay");
        if (lastDay != null && lastDay.equals(day)) {
            videoDayCount = SharedPrefs.getInstance().getInt("statsVideoCnt", 0);
        }
        videoDayCount++;
        SharedPrefs.getInstance().set("statsVideoCnt", videoDayCount);
        SharedPrefs.getInstance().set("statsVideoDay", day);
        incrementVideoStats(gateway, "");

        // Every video bumps the base counters; the 1st, 3rd and 5th of a day also bump their
        // milestone, and every video from the 10th on bumps "_10", while the 2nd, 4th and 6th to
        // 9th add nothing more.
        if (videoDayCount == 1) {
            incrementVideoStats(gateway, "_1");
        } else if (videoDayCount == 3) {
            incrementVideoStats(gateway, "_3");
        } else if (videoDayCount == 5) {
            incrementVideoStats(gateway, "_5");
        } else if (videoDayCount >= 10) {
            incrementVideoStats(gateway, "_10");
        }
    }

    /**
     * Each bump goes to a gateway key and a "common" key, e.g. gateway "x" with "_1" gives
     * "unity_video_stats_x_1" and "unity_video_stats_common_1".
     */
    private void incrementVideoStats(String gateway, String addition) {
        increment(FIELD_VIDEO_STATS + gateway + addition);
        increment(FIELD_VIDEO_STATS + "common" + addition);
    }

    public void incrementVideoShows(String gateway) {
        // Counts a show under the gateway key and again under the "common" key.
        increment(FIELD_VIDEO_STATS_SHOW + gateway);
        increment(FIELD_VIDEO_STATS_SHOW + "common");
    }
}
