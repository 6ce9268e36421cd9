/*
 * Collects app statistics and pushes them to the server with the "statistic.push" request. Counter
 * events (name, value, timestamp) enter through the increment overloads and wait in an in-memory
 * queue. A repeating 10-second timer sends that queue as comma-joined lists until a tick finds it
 * empty. Map-shaped V3 events are serialized with Gson and sent either at once or after a one-shot
 * 10-second delay. A SharedPreferences counter tracks queued events whose push has not yet
 * succeeded. Other helpers track first-session and first-day state, remember which web page is on
 * screen so its close can be counted, and count daily video-view milestones.
 */
package com.galbeto.core.utils.statistics.base;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.oapi.OapiSession;
import com.galbeto.core.utils.DateTime;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.Statistic;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BaseStatistic {

    /**
     * Statistic field ids; the increment overloads send them to the server as decimal strings, so
     * 42 is sent as "42".
     */
    public static final int FIELD_OPEN = 42;//Количество открытий приложения
    public static final int FIELD_FUNNEL_FIRST_OPEN = 2186;//Воронка первого открытия
    public static final int FIELD_FIRST_OPEN = 1;//Воронка первого открытия. step 1

    public static final int FIELD_TRY_LOGOUT_CLOSED = 222;
    public static final int FIELD_CAPTCHA_CLOSE = 223;
    public static final int FIELD_RECOVER_CLOSE = 224;
    public static final int FIELD_MISS_INFO_CLOSE = 225;
    public static final int FIELD_USER_FOUND_CLOSE = 226;

    public static final int FIELD_PHOTOS_UPLOAD_TOTAL = 574;
    public static final int FIELD_PHOTOS_UPLOAD_GALLERY = 575;
    public static final int FIELD_PHOTOS_UPLOAD_SELFIE = 576;


    public static final int FIELD_ADVERT_NEW_START_LOAD = 1006; // попытка старта загрузки новой рекламы
    public static final int FIELD_ADVERT_NEW_ERROR = 1007; // ошибка загрузки новой рекламы
    public static final int FIELD_ADVERT_NEW_NEED_BUT_CANT = 1008; // попытка запуска видео, но пока не загрузилось
    public static final int FIELD_ADVERT_NEW_LOADED = 1009; // успешно загружено новое видео
    public static final int FIELD_ADVERT_NEW_TRY_SHOW = 1010; // попытка запустить показ видео
    public static final int FIELD_ADVERT_NEW_SHOW = 1011; // показ видео прошёл без ошибки
    public static final int FIELD_ADVERT_NEW_CARDS_SHOWED = 1012; // показанные карточки (встроенная реклама)

    /**
     * Page codes stored in OapiSession.PageOnScreen; 0 means no tracked page, which is what
     * clearOnScreen writes.
     */
    public static final int ON_SCREEN_TRY_LOGOUT = 1;
    public static final int ON_SCREEN_CAPTCHA = 2;
    public static final int ON_SCREEN_RECOVER = 3;
    public static final int ON_SCREEN_FOUND = 4;
    public static final int ON_SCREEN_MISS_INFO = 5;

    /**
     * SharedPreferences key for the count of events queued but not yet confirmed sent.
     */
    private static final String KEY_POSSIBLY_LOST_EVENTS = "KEY_POSSIBLY_LOST_EVENTS";

    /**
     * timerEnable - означает включен ли таймер
     * mTimer - сам таймер
     */
    protected boolean timerEnable = false;

    /**
     * Runs the V3 event additions; it is not created in this class, so it must be assigned before
     * addEventV3 or addEventV3WithoutDelay is called.
     */
    protected ExecutorService mExecutorService;
    /**
     * Used by sendDataDelayed to schedule the repeating send; it is not created here and must be
     * assigned before the first counter event is queued.
     */
    protected Timer mTimer;
    protected SharedPreferences mSharedPrefs;

    protected static Statistic instance;

    /**
     * True while a delayed V3 send is pending, so V3 events added within that 10-second window go
     * out in one push.
     */
    private boolean isEventsOnDelay;
    protected Handler mPushActiveClickHandler = new Handler(Looper.getMainLooper());
    protected static final int PUSH_ACTIVE_CLICK_TRACK = 30 * 1000;

    /**
     * Holds each increment worker thread under a random UUID until the thread reports completion
     * through mThreadCallback.
     */
    private ConcurrentHashMap<String, Thread> mThreads = new ConcurrentHashMap<>();
    /**
     * Removes a finished thread's entry; an id that is already gone is ignored.
     */
    private ThreadStatisticsCallback mThreadCallback = id -> {
        if (mThreads != null && mThreads.size() > 0 && mThreads.get(id) != null) {
            mThreads.remove(id);
        }
    };

    private List<StatEvent> mEvents = new ArrayList<>();
    private List<HashMap<String, String>> mEventsV3 = new ArrayList<>();
    private static final String FIELD_VIDEO_STATS = "unity_video_stats_";
    private static final String FIELD_VIDEO_STATS_SHOW = "unity_video_stats_show_";

    /**
     * Counts one occurrence stamped with the current server time. The queueing runs off the
     * caller's thread because the final increment is synchronized. The int key with a value of 0
     * resolves to the (int, int, long) overload, which starts a second thread of its own.
     */
    public void increment(int key) {
        String threadId = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(key, 1, 0);
            mThreadCallback.onDone(threadId);
        });
        mThreads.put(threadId, thread);
        thread.start();
    }

    /**
     * Same as the single-argument int version, but with an explicit value; the call again passes
     * through the (int, int, long) overload and its extra thread.
     */
    public void increment(int key, int value) {
        String threadId = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            increment(key, value, 0);
            mThreadCallback.onDone(threadId);
        });
        mThreads.put(threadId, thread);
        thread.start();
    }

    /**
     * Turns the int key into its decimal string, for example 574 becomes "574", and queues it on a
     * new thread.
     */
    public void increment(int key, int value, long timestamp) {
        String id = UUID.randomUUID().toString();
        Thread th = new Thread(() -> {
            increment(key + "", value, timestamp);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, th);
        th.start();
    }

    /**
     * With a String key, the three-argument call resolves directly to the synchronized (String,
     * int, long) overload, so only one worker thread is started.
     */
    public void increment(String key) {
        String id = UUID.randomUUID().toString();
        Thread th = new Thread(() -> {
            increment(key, 1, 0);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, th);
        th.start();
    }

    public void increment(String key, int value) {
        String id = UUID.randomUUID().toString();
        Thread th = new Thread(() -> {
            increment(key, value, 0);
            mThreadCallback.onDone(id);
        });
        mThreads.put(id, th);
        th.start();
    }

    /**
     * The add is done under the instance lock that sendEvents also holds, so the list is not
     * changed while it is being serialized and cleared. Exceptions inside the task are swallowed.
     */
    public void addEventV3(HashMap<String, String> event) {
        mExecutorService.execute(() -> {
            try {
                synchronized (BaseStatistic.this) {
                    mEventsV3.add(event);
                }
                sendEventsDelayed();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Queues the event and pushes the whole V3 queue at once, including events still waiting for a
     * delayed send.
     */
    public void addEventV3WithoutDelay(HashMap<String, String> event) {
        mExecutorService.execute(() -> {
            try {
                synchronized (BaseStatistic.this) {
                    mEventsV3.add(event);
                }
                sendEvents();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Arms a single send 10 seconds from now unless one is already pending. Each arming creates
     * its own scheduled pool; shutdown lets the already scheduled task still run and then frees
     * the pool.
     */
    private synchronized void sendEventsDelayed() {
        if (isEventsOnDelay) {
            return;
        }

        ScheduledExecutorService worker = Executors.newScheduledThreadPool(2);
        worker.schedule(() -> {
            BaseStatistic.this.sendEvents();
            // Cleared only after the send, so events added during the wait rely on this pending
            // task rather than scheduling another.
            isEventsOnDelay = false;
        }, 10000, TimeUnit.MILLISECONDS);
        worker.shutdown();
        isEventsOnDelay = true;
    }

    /**
     * Sends every queued V3 event as one JSON array of objects, for example [{"k":"v"}] for a
     * single one-entry map.
     */
    private synchronized void sendEvents() {
        if (mEventsV3.isEmpty()) {
            return;
        }
        String events = new Gson().toJson(mEventsV3);

        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("client", "MeetingSM");
        params.put("fields", events);
        params.put("uuid", getDeviceId());
        params.put("adv_id", CoreApp.getGoogleAid());
        params.put("app_build", "1.1.50");
        params.put("app_version", 214);
        OapiRequest oapiRequest = new OapiRequest("statistic.push", params, 3);
        oapiRequest.dontRestoreTokenWithWebView().setNoRetry().send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement response) {
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                Log.e("push", "error");
            }
        });
        // The queue is emptied as soon as the request is handed off, whether or not the push later
        // succeeds.
        mEventsV3.clear();
    }

    /**
     * Increment stat value
     *
     * @param key       fields
     * @param value     value of field
     * @param timestamp unix timestamp of time when event occur
     */
    public synchronized void increment(String key, int value, long timestamp) {
        // Callers that pass 0 or a negative timestamp get the current server time instead.
        if (timestamp <= 0) {
            timestamp = DateTime.getServerTimestamp();
        }
        // Each queued event also raises the persisted possibly-lost count, which goes down only
        // when a push containing it succeeds.
        mEvents.add(new StatEvent(key, value, timestamp));
        incrementEvents(1);
        sendDataDelayed();
    }

    /**
     * Starts a task that first runs 10 seconds from now and then every 10 seconds, unless one is
     * already running. Each tick resends the whole queue, so events stay in every push until a
     * successful response removes them. For example, with events added at 0 s, pushes go out at 10
     * s; if that push succeeds, the tick at 20 s finds the queue empty and stops.
     */
    private synchronized void sendDataDelayed() {
        if (timerEnable) return;

        //Для того, чтобы исключить вероятность потери какого-либо события,
        //мы 1 раз в 10 секунд запускаем отсылку событий
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!sendData()) { //событий для отсылки нет
                    // Only this task is cancelled, so mTimer stays usable for the next
                    // sendDataDelayed call.
                    this.cancel();  //значит отключаем таймер
                    timerEnable = false;
                }
            }
        }, 10 * 1000, 10 * 1000);
        timerEnable = true;
    }

    public void setSharedPrefs(SharedPreferences sharedPrefs) {
        mSharedPrefs = sharedPrefs;
    }

    /**
     * Increment count of waiting events
     */
    public void incrementEvents(int value) {
        // Without preferences set, counting is skipped silently, and the same holds in
        // decrementEvent.
        if (mSharedPrefs == null) return;
        int waiting = mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
        mSharedPrefs.edit().putInt(KEY_POSSIBLY_LOST_EVENTS, waiting + value).apply();
    }

    /**
     * Decrement count of waiting events
     */
    public void decrementEvent(int value) {
        if (mSharedPrefs == null) return;
        int waiting = mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
        mSharedPrefs.edit().putInt(KEY_POSSIBLY_LOST_EVENTS, waiting - value).apply();
    }

    /**
     * Since the count is persisted while the queue lives only in memory, a nonzero value after the
     * process restarts reflects events that were queued but never confirmed.
     */
    public int getPossiblyLostEvents() {
        return mSharedPrefs.getInt(KEY_POSSIBLY_LOST_EVENTS, 0);
    }

    /**
     * Sending data to server
     *
     * @return true if events exists else false
     */
    public synchronized boolean sendData() {
        // An empty queue returns false, which is what stops the repeating timer task.
        if (mEvents.isEmpty()) {
            return false;
        }
        // The batch size is taken now so that only these events are removed and counted down on
        // success.
        final int eventsCount = mEvents.size();
        final ArrayList<String> fields = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<String> timestamps = new ArrayList<>();
        // Builds three parallel lists indexed alike. For example, ("42",1,t1) and ("574",2,t2)
        // give fields "42,574", values "1,2" and timestamps "t1,t2".
        for (StatEvent event : mEvents) {
            fields.add(event.getName());
            values.add(String.valueOf(event.getValue()));
            timestamps.add(String.valueOf(event.getTimestamp()));
        }

        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("client", "MeetingSM");
        params.put("fields", TextUtils.join(",", fields));
        params.put("values", TextUtils.join(",", values));
        params.put("timestamps", TextUtils.join(",", timestamps));
        params.put("uuid", getDeviceId());
        params.put("adv_id", CoreApp.getGoogleAid());
        params.put("app_build", "1.1.50");
        params.put("app_version", 214);

        OapiRequest oapiRequest = new OapiRequest("statistic.push", params);
        oapiRequest.dontRestoreTokenWithWebView().setNoRetry().send(new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement response) {
                // Only the events of this batch are removed; events added while it was on its way
                // stay queued.
                synchronized (BaseStatistic.this) {
                    mEvents.subList(0, Math.min(eventsCount, mEvents.size())).clear();
                }
                decrementEvent(eventsCount);
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
            }
        });

        // True means a request was sent, not that it was delivered.
        return true;
    }


    /**
     * Joins with the delimiter between items. For example, ["a","b","c"] with "," appends "a," and
     * "b," in the loop and then "c", giving "a,b,c". A null or empty list gives "".
     */
    public String joinArrayListString(ArrayList<String> list, String delim) {
        int listSize;
        if (list == null || (listSize = list.size()) == 0) {
            return "";
        } else {
            StringBuilder stringbuilder = new StringBuilder();
            int loop;
            for (loop = 0; loop < listSize - 1; loop++) {
                stringbuilder.append(list.get(loop));
                stringbuilder.append(delim);
            }
            return stringbuilder.toString() + list.get(loop);
        }
    }

    public boolean isFirstSession() {
        // Once the lock is set, every later call returns false.
        if (SharedPrefs.getPersistInstance().isLock("firstSessionEnded")) {
            return false;
        }
        //app open second time
        long lastClose = SharedPrefs.getPersistInstance().getLastCloseDate();
        // The close date is stored in seconds by saveLastCloseDate; a stored value of 0 falls
        // through to true.
        if (lastClose > 0) {
            long now = System.currentTimeMillis() / 1000;
            // if app open within 10 minutes it`s first session
            if (now - lastClose > 10 * 60) {
                SharedPrefs.getPersistInstance().lock("firstSessionEnded");
                return false;
            } else {
                SharedPrefs.getPersistInstance().removeLastCloseDate();
                return true;
            }
        }
        //if app first open it`s first session
        return true;
    }

    public void saveLastCloseDate() {
        long now = System.currentTimeMillis() / 1000;
        SharedPrefs.getPersistInstance().saveLastCloseDate(now);
    }

    /**
     * The first call stores the current time in seconds, and every later call returns that stored
     * value.
     */
    public long firstOpenDate() {
        long fod = SharedPrefs.getPersistInstance().getFirstOpenDate();
        if (fod == 0) {
            fod = System.currentTimeMillis() / 1000;
            SharedPrefs.getPersistInstance().setFirstOpenDate(fod);
        }

        return fod;
    }

    /**
     * True while fewer than 86400 seconds (24 hours) have passed since the stored first-open time.
     */
    public boolean isFirstDay() {
        long now = System.currentTimeMillis() / 1000;
        return now - firstOpenDate() < 86400;
    }

    /**
     * Maps web page names to page codes; any other name, including ON_SCREEN_TRY_LOGOUT's page,
     * clears the tracked page.
     */
    public void webStat(String page) {
        switch (page) {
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
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setOnScreenPage(int page) {
        OapiSession.getInstance().PageOnScreen = page;
    }

    /**
     * Counts a close for whichever page is recorded, then clears it. Code 0 or an unknown code
     * counts nothing.
     */
    public void pageCloseStat() {
        int pageOnScreen = OapiSession.getInstance().PageOnScreen;
        switch (pageOnScreen) {
            case BaseStatistic.ON_SCREEN_TRY_LOGOUT:
                increment(BaseStatistic.FIELD_TRY_LOGOUT_CLOSED);
                break;
            case BaseStatistic.ON_SCREEN_CAPTCHA:
                increment(BaseStatistic.FIELD_CAPTCHA_CLOSE);
                break;
            case BaseStatistic.ON_SCREEN_RECOVER:
                increment(BaseStatistic.FIELD_RECOVER_CLOSE);
                break;
            case BaseStatistic.ON_SCREEN_MISS_INFO:
                increment(BaseStatistic.FIELD_MISS_INFO_CLOSE);
                break;
            case BaseStatistic.ON_SCREEN_FOUND:
                increment(BaseStatistic.FIELD_USER_FOUND_CLOSE);
                break;
        }
        clearOnScreen();
    }

    @SuppressWarnings("WeakerAccess")
    public void clearOnScreen() {
        OapiSession.getInstance().PageOnScreen = 0;
    }

    /**
     * The identifier is cached under "deviceID" after the first lookup, so later calls return the
     * same value.
     */
    public static String getDeviceId() {
        String deviceId = SharedPrefs.getInstance().get("deviceID");
        if (deviceId == null) {
            deviceId = CoreApp.getDeviceIdentifier();
            SharedPrefs.getInstance().set("deviceID", deviceId);
        }
        return deviceId;
    }

    /**
     * Returns lowercase hex with each byte padded to two digits, for example byte 0x0A becomes
     * "0a". The input is encoded with the platform default charset. If MD5 is unavailable, "" is
     * returned.
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The per-day view count resets when the stored day differs from today. For example, the third
     * view today counts the plain key and the "_3" milestone. From the tenth view on, every view
     * counts "_10".
     */
    public void videoStats(String zone) {
        String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        String todayRec = SharedPrefs.getInstance().get("statsVideoDay");
        int cnt = 0;
        if (todayRec != null && todayRec.equals(today)) {
            cnt = SharedPrefs.getInstance().getInt("statsVideoCnt", 0);
        }
        cnt++;
        SharedPrefs.getInstance().set("statsVideoCnt", cnt);
        SharedPrefs.getInstance().set("statsVideoDay", today);
        incrementVideoStats(zone, "");
        if (cnt == 1) incrementVideoStats(zone, "_1");
        else if (cnt == 3) incrementVideoStats(zone, "_3");
        else if (cnt == 5) incrementVideoStats(zone, "_5");
        else if (cnt >= 10) incrementVideoStats(zone, "_10");
    }

    /**
     * Each call produces two counter events, for example zone "main" with key "_1" gives
     * "unity_video_stats_main_1" and "unity_video_stats_common_1".
     */
    private void incrementVideoStats(String zone, String key) {
        increment(FIELD_VIDEO_STATS + zone + key);
        increment(FIELD_VIDEO_STATS + "common" + key);
    }

    /**
     * Counts a show for the zone and for the shared "common" total.
     */
    public void incrementVideoShows(String zone) {
        increment(FIELD_VIDEO_STATS_SHOW + zone);
        increment(FIELD_VIDEO_STATS_SHOW + "common");
    }
}
