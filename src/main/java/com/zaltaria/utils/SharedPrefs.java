/*
 * Gives the app one key-value store on top of Android SharedPreferences: key-name constants, typed
 * getters and setters with fixed defaults, and helpers for login data, rate-popup state, billing
 * backup and a daily video-ad counter. Three lazily created, synchronized singletons each wrap
 * their own preference file: a shared default file, a per-user file, and a persistent file. Every
 * helper reads or writes the SharedPreferences held by the instance it is called on, so the same
 * key can hold different values in different files. All writes go through Editor.apply(): the
 * in-memory value changes at once and the disk write happens in the background.
 */
package com.zaltaria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zaltaria.application.IHappy;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPrefs {

    /**
     * File name for the default and per-user instances; the per-user file is this name with the
     * user id appended directly.
     */
    public static final String PREF_NAME = "sharedprefs";
    public static final String PREF_NAME_PERSIST = "sharedprefs-persist";

    public static final String KEY_TOKEN = "accessToken";
    public static final String KEY_TUTORIAL = "tutorialComplete";
    public static final String KEY_FIRST_REGISTER_SENT = "firstRegisterSent";
    public static final String KEY_BOOST_ATTENTION_SHOWED = "boostAttentionShowed";
    public static final String KEY_RL_USER = "rl_user_id";
    public static final String KEY_RL_PASSWORD = "rl_password";

    public static final String SENT_TOKEN_TO_SERVER = "gcmSentToServer";
    public static final String KEY_GCM_REG_ID = "gcm_reg_id";

    public static final String KEY_HIDE_CLOSER_IN_HELPER_UPLOAD_BOX = "hideCloserInHelperUploadBox";

    public static final String KEY_LAST_CLOSE_DATE = "lastCloseDate";
    public static final String KEY_HAS_BOOST_ATTENTION = "hasBoostAttention";

    public static final String KEY_FIRST_LOGIN = "firstLogin";
    public static final String KEY_FIRST_SESSION = "firstSessionEnded";
    public static final String KEY_ASSIST_ID = "assistID";
    public static final String KEY_SUPPORT_ID = "supportID";
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_TRACK_ID = "trackId";
    public static final String KEY_GEO_LAST_TIME = "geoLastTime";
    public static final String KEY_REFRESH_SECRET = "refresh_secret";

    public static final String KEY_MAIL_SETTINGS = "settingsMail";
    public static final String KEY_CONVERSATION_OPENED = "conversationOpened";
    public static final String KEY_AUDIO_GREETING_IS_ENABLE = "audioGreetings";
    public static final String KEY_DRAWER_SHOWED = "drawerShowed";
    public static final String KEY_VIP_TRIIAL_LOCK = "vip_trial_lock";
    public static final String KEY_IG_PROMO_LOCK = "instagram_trial_lock";
    public static final String KEY_ADVERT_MEDIATOR = "advertMediator";

    public static final String KEY_RATE_FROM = "ratePopupFrom";
    public static final String KEY_RATE_NEED_OPEN = "ratePopupNeedOpenT";

    public static final String KEY_RATE_CLOSE_TIME = "ratePopupCloseDate";
    public static final String KEY_RATE_CLOSE_COUNT = "ratePopupCloseCount";

    public static final String KEY_VIDEO_ADS_DAY_COUNTER = "videoAdsDayCounter";
    public static final String KEY_VIDEO_ADS_COUNTER = "unityAdsDayCounter";
    public static final String KEY_VIDEO_ADS_DAY = "videoAdsDay";
    public static final String KEY_VIDEO_STATS_CNT = "statsVideoCnt";
    public static final String KEY_VIDEO_STATS_DAY = "statsVideoDay";

    public static final String KEY_CLICK_ONCE = "alreadyClickOnes";
    public static final String KEY_CLICK_ONCE_YES = "alreadyClickYes";
    public static final String KEY_USER_GENDER = "currentUserGender";
    public static final String KEY_ADV_ID = "oapi_cookie_name";
    public static final String KEY_USER_BEEN_IN_APP = "userBeenInApp";
    public static final String KEY_ENABLE_NATIVE_PAGE_SIGNUP = "enable_native_page_signup";

    public static final String KEY_INSTALL_TRACK_LOCK = "installTrackLock";
    public static final String KEY_BILLING_BACKUP_TYPE = "billing_backup_type";
    public static final String KEY_BILLING_BACKUP_SIGN = "billing_backup_sign";
    public static final String KEY_BILLING_BACKUP_DATA = "billing_backup_data";
    public static final String KEY_BILLING_BACKUP_SOURCE = "billing_backup_source";
    public static final String KEY_BILLING_BACKUP_PAYWALL = "billing_backup_paywall";

    public static final String KEY_TIME_FOR_MISCLICK_AD_OVERLAY = "timeForMisclickAdOverlay";
    public static final String KEY_FIRST_OPEN_DATE = "firstOpenDate";
    public static final String KEY_ENABLE_NEW_USER_PROFILE = "enableNewUserProfile";

    public static final String KEY_SHOW_ADVERT_AFTER_MESSAGE = "showAdvertAfterMessage";
    public static final String KEY_SHOW_ADVERT_ON_PROFILE = "showAdvertOnProfile";
    public static final String KEY_FIRST_ENTER_AFTER_REG = "firstEnterAfterReg";

    public static final String KEY_SHOW_INLINE_ADVERT_IN_COINS = "showInlineAdvertInCoins";
    public static final String KEY_SHOW_INLINE_ADVERT_IN_LIKES = "showInlineAdvertInLikes";
    public static final String KEY_REPLACE_NATIVE_TO_CARD_AD_IN_GAME_FEED = "replaceNativeToCardAdInGameFeed";
    public static final String KEY_SHOW_INLINE_ADVERT_IN_GAME = "showInlineAdvertInGame";
    public static final String KEY_SHOW_INLINE_ADVERT_IN_FEED = "showInlineAdvertInEvent";
    public static final String KEY_SHOW_INLINE_ADVERT_IN_PROFILE = "showInlineAdvertInProfile";
    public static final String KEY_SHOW_INLINE_ADVERT_IN_WANNA_MEET = "showInlineAdvertInMutual";
    public static final String KEY_SHOW_INLINE_ADVERT_IN_CHAT = "showInlineAdvertInChat";

    public static final String KEY_MAX_TIME_FOR_INTERSTITIALS_MISCLICK_ACCEPT =
            "maxTimeForInterstitialsMisclickAccept";

    public static final String KEY_INSTALL_DATE = "keyInstallDate";
    public static final String KEY_USER_ID_PREF = "user_id";
    public static final String KEY_LOCAL_NOTIFICATION_DELAY_TIME = "notificationDelayTime";

    public static final String KEY_LOCAL_NOTIFICATION_LAST_SHOW_TIME = "notificationLastDateShow";
    public static final String KEY_INTERNATIONAL = "international";
    public static final String KEY_INTERNATIONAL_BACKEND_ID = "internationalBackendId";
    public static final String KEY_HAS_FIRST_REACTION_IN_GAME = "hasFirstReactionInGame";
    public static final String KEY_INTERNATIONAL_FROZEN = "international_frozen";
    public static final String KEY_INTERNATIONAL_SET = "international_set";
    public static final String KEY_INTERNATIONAL_SET_FROM_QUERY = "international_set_from_query";
    public static final String KEY_TIME_FOR_RELOAD_INLINE_ADVERT_IN_GAME =
            "timeForReloadInlineAdvertInGame";
    public static final String KEY_SHOW_LAST_CHANCE_MUTUAL_DIALOG = "showLastChanceMutualDialog";
    public static final String KEY_IS_SHOW_SEND_MESSAGE_DIALOG = "isShowSendMessageDialog";
    public static final String KEY_SEND_MESSAGE_DELAY_TIME_IN_SECS = "sendMessageDelayInSecs";
    public static final String KEY_USER_LOCATION_RECEIVED_SUCCESS = "userLocationReceivedSuccess";
    public static final String KEY_LOGGER_ENABLED = "loggerEnabled";
    public static final String KEY_SIGNUP_GENDER = "signup_gender";
    public static final String KEY_LAST_FS_VISIT_TIMESTAMP = "lastFsVisitTimestamp";
    public static final String KEY_LAST_LIKE_TIMESTAMP = "lastLikeTimestamp";

    public static final String KEY_IS_USER_CLOSED_SUPPORT_CHAT_INFO_BADGE_BEFORE
            = "isUserClosedSupportChatInfoBadgeBefore";

    /**
     * This key, and the mutual and wanna-meet last-show keys below, use the same string as
     * KEY_LOCAL_NOTIFICATION_LAST_SHOW_TIME. All four therefore read and write one stored entry,
     * so writing any of them changes what the others return.
     */
    public static final String KEY_LOCAL_NOTIFICATION_NEW_MESSAGE_LAST_SHOW_TIME =
            "notificationLastDateShow";

    public static final String KEY_LOCAL_NOTIFICATION_NEW_MESSAGE_BAN_TIME =
            "notificationNewMessageBanTime";

    public static final String KEY_LOCAL_NOTIFICATION_MUTUAL_LAST_SHOW_TIME =
            "notificationLastDateShow";

    public static final String KEY_LOCAL_NOTIFICATION_MUTUAL_BAN_TIME =
            "notificationMutualBanTime";

    public static final String KEY_LOCAL_NOTIFICATION_WANNA_MEET_LAST_SHOW_TIME =
            "notificationLastDateShow";

    public static final String KEY_LOCAL_NOTIFICATION_WANNA_MEET_BAN_TIME =
            "notificationWannaMeetBanTime";

    /**
     * Set once in the constructor and used by every accessor; all reads and writes of an instance
     * go to this one preference file.
     */
    private SharedPreferences sp;
    private static SharedPrefs instance;
    /**
     * Caches only one per-user store at a time, for the id held in userInstanceId.
     */
    private static SharedPrefs userInstance;
    private static SharedPrefs persistInstance;

    /**
     * Starts empty rather than null so the equals check in getUserInstance never meets null. Empty
     * ids are rejected before that check is reached.
     */
    private static String userInstanceId = "";

    private SharedPrefs() {
        this(PREF_NAME);
    }

    /**
     * Opens or creates the named preference file in private mode through the context returned by
     * IHappy.getAppContext(). That context must be available before the first instance is
     * requested.
     */
    private SharedPrefs(String sprefName) {
        sp = IHappy.getAppContext().getSharedPreferences(sprefName, Context.MODE_PRIVATE);
    }

    /**
     * Lazily builds the default-file instance; synchronized so concurrent first calls cannot
     * create two wrappers.
     */
    public static synchronized SharedPrefs getInstance() {
        if (instance == null) {
            instance = new SharedPrefs();
        }

        return instance;
    }

    /**
     * Returns null for a null or empty id, so callers must check the result. Asking for user "42"
     * opens the file "sharedprefs42"; a later call with "42" returns the same object.
     */
    public static synchronized SharedPrefs getUserInstance(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        } else {
            // Asking for a different id replaces the cached wrapper, so the next request for the
            // earlier id builds a new wrapper around its file. Values already stored in that file
            // are still there.
            if (userInstance == null || !userInstanceId.equals(userId)) {
                userInstanceId = userId;
                userInstance = new SharedPrefs(PREF_NAME + userInstanceId);
            }

            return userInstance;
        }
    }

    /**
     * Separate file from the default one, so calling clear() on the default or per-user instance
     * leaves its keys in place.
     */
    public static synchronized SharedPrefs getPersistInstance() {
        if (persistInstance == null) {
            persistInstance = new SharedPrefs(PREF_NAME_PERSIST);
        }
        return persistInstance;
    }

    /**
     * The get overloads only forward to the string accessors: get(key) goes through getString(key)
     * and get(key, null), and ends in sp.getString with a null default.
     */
    public String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String get(String key) {
        return getString(key);
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    /**
     * A key that is missing yields null. A key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getString(String key) {
        return get(key, null);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    /**
     * The one-argument numeric and boolean getters default to 0, 0L and false, so a missing key
     * cannot be told apart from a stored zero or false.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Each setter commits its own editor, so two consecutive set calls are two separate writes,
     * not one atomic update. Use edit() when several keys must change together.
     */
    public void set(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void set(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void set(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void set(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a missing key does nothing; later reads return the caller's default.
     */
    public void remove(String key) {
        sp.edit().remove(key).apply();
    }


    public String getToken() {
        return get(KEY_TOKEN);
    }

    public void setToken(String token) {
        set(KEY_TOKEN, token);
    }

    public void clearToken() {
        remove(KEY_TOKEN);
    }


    public String getRegistrationId() {
        return get(KEY_GCM_REG_ID);
    }

    public void setRegistrationId(String reg) {
        set(KEY_GCM_REG_ID, reg);
    }

    public void clearRegistrationId() {
        sp.edit().remove(KEY_GCM_REG_ID).apply();
    }

    public int getMailMask() {
        return sp.getInt(KEY_MAIL_SETTINGS, 0);
    }

    public void setMailMask(int mask) {
        set(KEY_MAIL_SETTINGS, mask);
    }

    /**
     * Writes user and password in one editor so both change together; deleteRlData removes them
     * the same way.
     */
    public void saveRlData(String rlUser, String password) {
        sp
                .edit()
                .putString(KEY_RL_USER, rlUser)
                .putString(KEY_RL_PASSWORD, password)
                .apply();
    }

    public void deleteRlData() {
        sp
                .edit()
                .remove(KEY_RL_USER)
                .remove(KEY_RL_PASSWORD)
                .apply();
    }

    public String getRlUser() {
        return get(KEY_RL_USER);
    }

    public String getRlPassword() {
        return get(KEY_RL_PASSWORD);
    }

    public void saveLastCloseDate(long timestamp) {
        sp.edit().putLong(KEY_LAST_CLOSE_DATE, timestamp).apply();
    }

    public long getLastCloseDate() {
        return sp.getLong(KEY_LAST_CLOSE_DATE, 0L);
    }

    public void removeLastCloseDate() {
        sp.edit().remove(KEY_LAST_CLOSE_DATE).apply();
    }

    public long getFirstOpenDate() {
        return sp.getLong(KEY_FIRST_OPEN_DATE, 0L);
    }

    public void setFirstOpenDate(long timestamp) {
        sp.edit().putLong(KEY_FIRST_OPEN_DATE, timestamp).apply();
    }

    /**
     * Generic boolean locks stored under any caller-supplied key. A key that was never locked
     * reads as unlocked, and unlock writes false rather than removing the entry.
     */
    public boolean isLock(String key) {
        return sp.getBoolean(key, false);
    }

    public void lock(String key) {
        sp.edit().putBoolean(key, true).apply();
    }

    public void unlock(String key) {
        sp.edit().putBoolean(key, false).apply();
    }


    public long getRateCloseTime() {
        return sp.getLong(KEY_RATE_CLOSE_TIME, 0L);
    }

    public int getRateCloseCount() {
        return sp.getInt(KEY_RATE_CLOSE_COUNT, 0);
    }

    public void saveRateCloseTime(long timestamp) {
        sp.edit().putLong(KEY_RATE_CLOSE_TIME, timestamp).apply();
    }

    /**
     * Reads the current count (0 if absent) and stores count + 1, so a stored 2 becomes 3.
     */
    public void incrRateCloseCounter() {
        int counter = getRateCloseCount();
        sp.edit().putInt(KEY_RATE_CLOSE_COUNT, ++counter).apply();
    }

    public void setRateCloseCounterForMonth() {
        sp.edit().putInt(KEY_RATE_CLOSE_COUNT, 3).apply();
    }

    /**
     * Stores the current time in whole seconds, not milliseconds, because getShowRatePopupFlag
     * compares it against seconds.
     */
    public void setShowRatePopupFlag() {
        sp.edit().putLong(KEY_RATE_NEED_OPEN, System.currentTimeMillis() / 1000L).apply();
    }

    public void setShowRatePopupFrom(int from) {
        sp.edit().putInt(KEY_RATE_FROM, from).apply();
    }

    /**
     * One-shot value: a non-zero origin is removed as it is read, so a second call returns 0. A
     * stored 0 is never removed, but it reads the same as a missing one.
     */
    public int getShowRatePopupFrom() {
        int from = sp.getInt(KEY_RATE_FROM, 0);
        if (from != 0) {
            sp.edit().remove(KEY_RATE_FROM).apply();
        }
        return from;
    }

    // The flag is consumed on read and only counts if set within the last 30 seconds
    public boolean getShowRatePopupFlag() {
        long time = sp.getLong(KEY_RATE_NEED_OPEN, 0L);
        if (time > 0) {
            sp.edit().remove(KEY_RATE_NEED_OPEN).apply();
        }
        // Stored 1000 with now 1029 gives 29 and returns true; now 1030 gives 30 and returns
        // false. A missing or zero value returns false.
        return time != 0 && ((System.currentTimeMillis() / 1000L) - time) < 30;
    }

    /**
     * Wipes every key in this instance's file only; the other instances' files are untouched.
     */
    public void clear() {
        sp.edit().clear().apply();
    }


    /**
     * Writes type, data and signature in one editor so the backup is never half-written. It leaves
     * any source or paywall already stored unchanged.
     */
    public void saveBillingBackup(String type, String data, String signature) {
        sp.edit()
                .putString(KEY_BILLING_BACKUP_TYPE, type)
                .putString(KEY_BILLING_BACKUP_DATA, data)
                .putString(KEY_BILLING_BACKUP_SIGN, signature)
                .apply();
    }

    /**
     * Same as the three-argument form, plus source and paywall, written through edit() so all five
     * keys land in one apply.
     */
    public void saveBillingBackup(String type, String data, String signature, String source, String paywall) {
        edit()
                .putString(KEY_BILLING_BACKUP_TYPE, type)
                .putString(KEY_BILLING_BACKUP_DATA, data)
                .putString(KEY_BILLING_BACKUP_SIGN, signature)
                .putString(KEY_BILLING_BACKUP_SOURCE, source)
                .putString(KEY_BILLING_BACKUP_PAYWALL, paywall)
                .apply();
    }

    /**
     * Removes only type, data and signature; source and paywall written by the five-argument
     * overload stay stored.
     */
    public void clearBillingBackup() {
        sp.edit()
                .remove(KEY_BILLING_BACKUP_TYPE)
                .remove(KEY_BILLING_BACKUP_DATA)
                .remove(KEY_BILLING_BACKUP_SIGN)
                .apply();
    }

    public void lockVipTrial() {
        sp.edit().putBoolean(KEY_VIP_TRIIAL_LOCK, true).apply();
    }

    /**
     * Keys the counter by a yyyyMMdd string in the device's default time zone. If the stored day
     * is absent or differs from today, the day is reset and the counter starts at 1; on the same
     * day a stored 4 becomes 5. The day and the count go out as separate writes.
     */
    public void incrementVideoAdsTodayCounter() {
        String day = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());

        String lastDay = get(KEY_VIDEO_ADS_DAY);
        if (lastDay == null || !lastDay.equals(day)) {
            set(KEY_VIDEO_ADS_DAY, day);
            set(KEY_VIDEO_ADS_DAY_COUNTER, 1);
        } else {
            set(KEY_VIDEO_ADS_DAY_COUNTER, getInt(KEY_VIDEO_ADS_DAY_COUNTER, 0) + 1);
        }
    }

    /**
     * Returns 0 when the stored day is not today without clearing the stale count, so a day-old
     * counter reads 0 until incrementVideoAdsTodayCounter resets it.
     */
    public int getVideoAdsTodayCounter() {
        String day = new SimpleDateFormat("yyyyMMdd")
                .format(new Date());

        String lastDay = get(KEY_VIDEO_ADS_DAY);
        return (lastDay == null || !lastDay.equals(day))
                ? 0 : getInt(KEY_VIDEO_ADS_DAY_COUNTER, 0);
    }

    /**
     * Removing the day as well as the count makes the next increment start a fresh day at 1.
     */
    public void resetVideoAdsTodayCounter() {
        remove(KEY_VIDEO_ADS_DAY);
        remove(KEY_VIDEO_ADS_DAY_COUNTER);
    }

    /**
     * Returns a fresh Editor on this instance's file; changes made through it take effect only
     * when the caller calls apply() or commit().
     */
    public SharedPreferences.Editor edit() {
        return sp.edit();
    }
}
