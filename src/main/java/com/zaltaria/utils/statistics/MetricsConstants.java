/*
 * Holds only string constants used as analytics names, with no logic. They come in groups. A
 * constant without a suffix and with an upper-case value, such as ACTIVITY_WEB_VIEW,
 * ACTIVITY_WELCOME, ACTIVITY_GEO, ADS_NEW, GET_GOOGLE_ID, TOKEN or PHOTO, heads each group, and
 * the constants that share its prefix hold lower-case snake-case values. Only the values exist at
 * runtime, so renaming a constant changes nothing, while editing a value changes the text passed
 * along.
 */
package com.zaltaria.utils.statistics;

public class MetricsConstants {
    /**
     * Web-view metrics
     */
    public static final String ACTIVITY_WEB_VIEW = "ACTIVITY_WEB_VIEW";
    /**
     * The numeric suffixes here and on go_to_webview_1 are part of the value; keep them when
     * matching these names.
     */
    public static final String ACTIVITY_WEB_VIEW_START_LOAD_URL = "start_load_url_3";
    public static final String ACTIVITY_WEB_VIEW_ON_START = "on_start_2";
    public static final String ACTIVITY_WEB_VIEW_ON_START_HAS_VIEW = "on_start_has_web_view_3";
    public static final String ACTIVITY_WEB_VIEW_LOADED = "web_view_loaded_4";
    /**
     * These three values end in "::", the only ones here with a trailing separator, so unlike the
     * rest they read as prefixes rather than whole names.
     */
    public static final String ACTIVITY_WEB_VIEW_ON_RECEIVE_ERROR = "web_view_on_receive_error::";
    public static final String ACTIVITY_WEB_VIEW_ON_RECEIVE_HTTP_ERROR = "web_view_on_receive_http_error::";
    public static final String ACTIVITY_WEB_VIEW_ON_RECEIVE_SSL_ERROR = "web_view_on_receive_ssl_error::";

    /**
     * Web-view external signup constants
     */
    public static final String ACTIVITY_WEB_SIGNUP_NATIVE_SHOWN = "signup_native_shown";
    /**
     * The signup values have no header constant of their own and share the ACTIVITY_WEB_ prefix of
     * the web-view group.
     */
    public static final String ACTIVITY_WEB_SIGNUP_NATIVE_GENDER_CHOICE = "signup_native_gender_choice";
    public static final String ACTIVITY_WEB_SIGNUP_NATIVE_AGREEMENTS_CLICK = "signup_native_agreements_click";

    /**
     * Welcome activity statistics
     */
    public static final String ACTIVITY_WELCOME = "ACTIVITY_WELCOME";
    public static final String ACTIVITY_WELCOME_GO_TO_WEBVIEW = "go_to_webview_1";
    public static final String ACTIVITY_WELCOME_RE_INIT = "re_init";
    public static final String ACTIVITY_WELCOME_GET_CONFIG_SUCCESS = "get_config_success";
    public static final String ACTIVITY_WELCOME_GET_CONFIG_ERROR = "get_config_error";
    public static final String ACTIVITY_WELCOME_GET_CONFIG_SHOW_ERROR_PAGE = "get_config_show_error_page";
    public static final String ACTIVITY_WELCOME_CLICK_RETRY_REQUEST = "click_retry_request";
    public static final String ACTIVITY_WELCOME_GET_CONFIG_AFTER_PARSE = "get_config_after_parse";

    /**
     * Notifications
     */
    public static final String NOTIFICATIONS = "NOTIFICATIONS";
    /**
     * Geo for SM
     */
    public static final String ACTIVITY_GEO = "ACTIVITY_GEO";
    /**
     * ACTIVITY_GEO_ON_START is plain "on_start", unlike the web-view "on_start_2", so the two stay
     * distinct as text.
     */
    public static final String ACTIVITY_GEO_ON_START = "on_start";
    public static final String ACTIVITY_GEO_PERMISSION_GRANTED = "permission_granted";
    public static final String ACTIVITY_GEO_PERMISSION_NOT_GRANTED = "permission_not_granted";
    public static final String ACTIVITY_GEO_CLICK_ACCEPT = "click_accept";
    public static final String ACTIVITY_GEO_CLICK_SKIP = "click_skip";

    /**
     * Advertisement
     */
    public static final String ADS = "Ads";
    
    /**
     * Advertisement
     */
    public static final String ADS_NEW = "ADS_NEW";
    
    /**
     * The ADS_NEW members fall into provider loading, placement preload, showing, block requests,
     * load timing and clicks.
     */
    public static final String ADS_NEW_MISCLICK = "misclick";
    public static final String ADS_NEW_PROVIDER_LOAD_FAIL = "provider_load_fail";
    public static final String ADS_NEW_PROVIDER_LOAD_OK = "provider_load_ok";
    public static final String ADS_NEW_PROVIDER_LOAD_START = "provider_load_start";
    
    /**
     * The names of the OK and FAIL constants leave out "preload", which their values contain;
     * search by value when tracing ADS_NEW_PLACEMENT_OK or ADS_NEW_PLACEMENT_FAIL.
     */
    public static final String ADS_NEW_PLACEMENT_PRELOAD = "placement_preload_start";
    public static final String ADS_NEW_PLACEMENT_OK = "placement_preload_ok";
    public static final String ADS_NEW_PLACEMENT_FAIL = "placement_preload_fail";
    
    public static final String ADS_NEW_PLACEMENT_SHOW_TRY = "placement_show_try";
    public static final String ADS_NEW_PLACEMENT_SHOW_FAIL = "placement_show_fail";
    public static final String ADS_NEW_PLACEMENT_SHOW_OK = "placement_show_ok";
    public static final String ADS_NEW_PLACEMENT_SHOW_CANT_BECAUSE_LOADING = "placement_show_cant_because_loading";
    public static final String ADS_NEW_PLACEMENT_SHOW_CANT_BECAUSE_NOT_LOADING = "placement_show_cant_because_not_loading";
    
    public static final String ADS_NEW_PLACEMENT_BLOCK_REQUEST_STARTED = "placement_block_request_started";
    public static final String ADS_NEW_PLACEMENT_BLOCK_REQUEST_EMPTY = "placement_block_request_empty";
    public static final String ADS_NEW_PLACEMENT_BLOCK_REQUEST_ERROR = "placement_block_request_error";
    
    /**
     * Paired timing values: one for a provider load that succeeded and one for a load that failed.
     */
    public static final String ADS_NEW_LOAD_AD_TIME_ON_SUCCESS = "provider_load_time_on_success";
    public static final String ADS_NEW_LOAD_AD_TIME_ON_FAIL = "provider_load_time_on_fail";

    public static final String ADS_NEW_CLICK_ON_AD = "click_on_ad";
    public static final String ADS_NEW_CLICK_CLOSE_BTN = "click_close_btn";
    public static final String ADS_NEW_CLICK_VIP_BTN = "click_vip_btn";
    
    public static final String GET_GOOGLE_ID = "GET_GOOGLE_ID";
    /**
     * GET_GOOGLE_ID_NULL is the four-letter text "null", not a Java null, so MetricaManager's
     * null-or-empty name check does not drop it.
     */
    public static final String GET_GOOGLE_ID_NULL = "null";
    public static final String GET_GOOGLE_ID_ERROR = "error";

    public static final String TOKEN = "TOKEN";

    public static final String TOKEN_TRY_RESTORE = "try_restore";
    public static final String TOKEN_CLEAN_RL_DATA = "clean_rl_data";

    public static final String TOKEN_TRY_RESTORE_WITH_RL = "try_restore_with_rl";
    public static final String TOKEN_TRY_RESTORE_WITHOUT_RL = "try_restore_without_rl";

    /**
     * The constant name says WAIT but its value says WAITING_GET_CONFIG; only the value is seen at
     * runtime.
     */
    public static final String WAIT_GET_CONFIG = "WAITING_GET_CONFIG";
    public static final String WAIT_GET_CONFIG_RESPONSE_NULL = "response_null";
    public static final String WAIT_GET_CONFIG_STATUS_CODE = "status_code";
    public static final String WAIT_GET_CONFIG_ERROR_CODE = "error_code";
    
    public static final String PHOTO = "PHOTO";

    /**
     * Upload outcomes: one start value and three end values, which are success, failure by bad
     * status and failure of the request.
     */
    public static final String PHOTO_UPLOAD_STARTED = "upload_started";
    public static final String PHOTO_UPLOAD_FINISHED_SUCCESSFUL = "upload_finished_successful";
    public static final String PHOTO_UPLOAD_FAILED_BAD_STATUS = "upload_failed_bad_status";
    public static final String PHOTO_UPLOAD_FAILED_REQUEST = "upload_failed_request";

    public static final String PHOTO_ACTIVITY_PERMISSION_CAMERA_ON_START = "activity_permission_camera_on_start";
    public static final String PHOTO_ACTIVITY_PERMISSION_EXTERNAL_STORAGE_ON_START = "activity_permission_external_storage_on_start";

    /**
     * Camera and external storage each have a granted value and a refuse value.
     */
    public static final String PHOTO_PERMISSION_CAMERA_GRANTED = "permission_camera_granted";
    public static final String PHOTO_PERMISSION_CAMERA_REFUSE = "permission_camera_refuse";
    public static final String PHOTO_PERMISSION_EXTERNAL_STORAGE_GRANTED = "permission_external_storage_granted";
    public static final String PHOTO_PERMISSION_EXTERNAL_STORAGE_REFUSE = "permission_external_storage_refuse";

    public static final String PHOTO_EVENT_CALL_PICKER = "call_picker";

    /**
     * The value adds "camera", giving picker_camera_on_start, which the constant name does not
     * show.
     */
    public static final String PHOTO_PICKER_ON_START = "picker_camera_on_start";
    public static final String PHOTO_PICKER_CLICK_IMAGE = "picker_click_image";
    public static final String PHOTO_PICKER_CROP_ERROR = "picker_crop_error";
    public static final String PHOTO_PICKER_CROP_START = "picker_crop_start";
    public static final String PHOTO_PICKER_CROP_SUCCESS = "picker_crop_success";

    public static final String PHOTO_PROMO_UPLOAD_FRAGMENT_SHOW = "promo_upload_fragment_show";
    
}
