// Part of the stand-in for the app's backend (not servable): the OAPI methods the app calls, the
// accounts and tokens the server hands out, and what it records. Answers are {"result": ...} or
// {"error": {"code": n, "message": "..."}}, with the codes OapiRequest knows.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

final class OapiMethods {

    static final int CODE_APP_IS_OFF = 2;
    static final int CODE_UNKNOWN_METHOD = 3;
    static final int CODE_INVALID_TOKEN = 4;
    static final int CODE_TOO_MANY_REQUESTS = 6;
    static final int CODE_EXPIRED_TOKEN = 7;
    static final int CODE_INVALID_REQUEST = 8;
    static final int CODE_NOT_FOUND = 16;
    static final int CODE_INVALID_APP_ID = 101;
    static final int CODE_CANT_AUTHORIZE_USER = 200;

    /** A refresh secret stays below 2^53 so a page's script can carry it as a number unchanged. */
    private static final long MAX_SECRET = 1L << 53;

    static final class OapiException extends Exception {
        final int code;

        OapiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        final long uid;
        final String deviceId;
        final String rlPassword;
        long refreshSecret;
        int sessionsStarted;
        final Set<Long> purchaseHashes = new HashSet<>();

        Account(long uid, String deviceId, String rlPassword) {
            this.uid = uid;
            this.deviceId = deviceId;
            this.rlPassword = rlPassword;
        }
    }

    private static final class Token {
        final Account account;
        final long expiresAt;

        Token(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private final JsonObject settings;
    private final SecureRandom random = new SecureRandom();
    private long nextUid = 1001;

    private final Map<Long, Account> accountsByUid = new HashMap<>();
    private final Map<String, Account> accountsByDevice = new HashMap<>();
    private final Map<Long, Account> accountsBySecret = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> trackIds = new HashMap<>();
    private final Map<String, long[]> rate = new HashMap<>();

    final Map<String, Integer> calls = new HashMap<>();
    final List<Map<String, String>> installs = new ArrayList<>();
    final List<Map<String, String>> sessions = new ArrayList<>();
    final List<Map<String, String>> iapReports = new ArrayList<>();
    final List<Map<String, String>> statEvents = new ArrayList<>();
    final Map<String, Long> statCounters = new LinkedHashMap<>();
    final Map<String, Map<String, String>> pushSubscriptions = new LinkedHashMap<>();

    OapiMethods(JsonObject settings) {
        this.settings = settings;
    }

    /** Answers one OAPI call; never throws. */
    synchronized JsonObject call(String method, Form form) {
        calls.merge(method, 1, Integer::sum);
        JsonObject answer = new JsonObject();
        try {
            if (settings.has("app_is_off") && settings.get("app_is_off").getAsBoolean()) {
                throw new OapiException(CODE_APP_IS_OFF, "The application is switched off");
            }
            checkRate(method);
            answer.add("result", dispatch(method, form));
        } catch (OapiException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            answer.add("error", error);
        }
        return answer;
    }

    private JsonElement dispatch(String method, Form form) throws OapiException {
        switch (method) {
            case "meeting.getConfig":
                return getConfig(form);
            case "statistic.install":
                return install(form);
            case "user.sessionStarted":
                return sessionStarted(form);
            case "auth.authorize":
                return authorize(form);
            case "meeting.getUnitsForPlacement":
                return unitsForPlacement(form);
            case "billing.androidIAP":
                return androidIap(form);
            case "billing.androidSyncSubs":
                return syncSubs(form);
            case "push.subscribe":
                return pushSubscribe(form);
            case "push.unsubscribe":
                return pushUnsubscribe(form);
            case "statistic.push":
                return statisticPush(form);
            default:
                throw new OapiException(CODE_UNKNOWN_METHOD, "Unknown method: " + method);
        }
    }

    /** At most max_calls_per_second calls of one method in one second of the clock. */
    private void checkRate(String method) throws OapiException {
        int max = settings.has("max_calls_per_second") ? settings.get("max_calls_per_second").getAsInt() : 0;
        if (max <= 0) {
            return;
        }
        long second = System.currentTimeMillis() / 1000;
        long[] window = rate.computeIfAbsent(method, k -> new long[]{second, 0});
        if (window[0] != second) {
            window[0] = second;
            window[1] = 0;
        }
        if (++window[1] > max) {
            throw new OapiException(CODE_TOO_MANY_REQUESTS, "Too many requests");
        }
    }

    // ----------- accounts and tokens ----------- //

    private Account newAccount(String deviceId) {
        Account account = new Account(nextUid++, deviceId, randomHex(8));
        account.refreshSecret = newSecret();
        accountsByUid.put(account.uid, account);
        accountsBySecret.put(account.refreshSecret, account);
        if (deviceId != null) {
            accountsByDevice.put(deviceId, account);
        }
        return account;
    }

    private long newSecret() {
        long secret;
        do {
            secret = 1 + (random.nextLong() & Long.MAX_VALUE) % (MAX_SECRET - 1);
        } while (accountsBySecret.containsKey(secret));
        return secret;
    }

    /** A new account (for deviceId, when not null) signed in with a fresh token. */
    synchronized BackendServer.Session createSession(String deviceId) {
        return session(newAccount(deviceId));
    }

    private BackendServer.Session session(Account account) {
        return new BackendServer.Session(account.uid, issueToken(account), account.refreshSecret, account.rlPassword);
    }

    private String issueToken(Account account) {
        String token = randomHex(16);
        long ttl = settings.has("token_ttl_seconds") ? settings.get("token_ttl_seconds").getAsLong() : 86400;
        tokens.put(token, new Token(account, System.currentTimeMillis() + ttl * 1000));
        return token;
    }

    /** The account of a token that was handed out and has not expired, or null. */
    synchronized Account accountOf(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : t.account;
    }

    private Account needUser(Form form) throws OapiException {
        String token = form.get("access_token");
        if (token == null || token.isEmpty()) {
            throw new OapiException(CODE_INVALID_TOKEN, "access_token is required");
        }
        Token t = tokens.get(token);
        if (t == null) {
            throw new OapiException(CODE_INVALID_TOKEN, "Invalid access_token");
        }
        if (t.expiresAt < System.currentTimeMillis()) {
            throw new OapiException(CODE_EXPIRED_TOKEN, "Expired access_token");
        }
        return t.account;
    }

    /**
     * The sign-in behind the /oauth/authorize page. target is "external" (session[rl_user_id] and
     * session[rl_password] must be an account's) or anything else (tryAutologin=1 signs in the
     * account of device_id, made on first use). Returns the account with a fresh token.
     */
    synchronized BackendServer.Session oauthSignIn(String target, Form query) throws OapiException {
        calls.merge("/oauth/authorize", 1, Integer::sum);
        String clientId = query.get("client_id");
        if (clientId == null || !clientId.matches("\\d+")) {
            throw new OapiException(CODE_INVALID_APP_ID, "client_id is missing or not a number");
        }
        if (!"token".equals(query.get("response_type"))) {
            throw new OapiException(CODE_INVALID_REQUEST, "response_type must be token");
        }
        Account account;
        if ("external".equals(target)) {
            String uid = query.get("session[rl_user_id]");
            account = uid != null && uid.matches("\\d+") ? accountsByUid.get(Long.parseLong(uid)) : null;
            if (account == null || !account.rlPassword.equals(query.get("session[rl_password]"))) {
                throw new OapiException(CODE_CANT_AUTHORIZE_USER, "Wrong user id or password");
            }
        } else {
            String deviceId = query.get("device_id");
            if (!"1".equals(query.get("tryAutologin")) || deviceId == null || deviceId.isEmpty()) {
                throw new OapiException(CODE_CANT_AUTHORIZE_USER, "No autologin for this request");
            }
            account = accountsByDevice.get(deviceId);
            if (account == null) {
                account = newAccount(deviceId);
            }
        }
        return session(account);
    }

    // ----------- methods ----------- //

    private JsonElement getConfig(Form form) throws OapiException {
        String deviceId = require(form, "deviceId");
        requireNumber(form, "build");
        // "ru-RU" -> "RU"; a locale without a country counts as international
        String locale = form.get("locale", "");
        String country = locale.contains("-") ? locale.substring(locale.indexOf('-') + 1).toUpperCase(Locale.ROOT) : "";
        boolean international = true;
        for (JsonElement c : settings.getAsJsonArray("domestic_countries")) {
            if (c.getAsString().equalsIgnoreCase(country)) {
                international = false;
            }
        }
        JsonObject result = settings.getAsJsonObject("config").deepCopy();
        // the native signup page is offered only to a device without a valid session
        boolean signedIn = accountOf(form.get("access_token")) != null;
        result.addProperty("enableNativePageSignup", result.has("enableNativePageSignup")
                && result.get("enableNativePageSignup").getAsBoolean() && !signedIn);
        result.addProperty("isInternational", international);
        if (international) {
            result.addProperty("internationalBackendId", settings.get("international_backend_id").getAsInt());
        }
        result.addProperty("deviceId", deviceId);
        return result;
    }

    /**
     * v=1 is the attribution form (fp_data); it echoes adv_id when one was sent. v=2 is the install
     * form; it gives a track id per adv_id (or pndtracker_id), the same one on every repeat.
     */
    private JsonElement install(Form form) throws OapiException {
        String serviceId = requireNumber(form, "service_id");
        String advId = form.get("adv_id");
        Map<String, String> record = form.toMap();
        record.remove("access_token");
        JsonObject result = new JsonObject();
        result.addProperty("service_id", Long.parseLong(serviceId));
        if ("2".equals(form.get("v"))) {
            String key = advId != null ? advId : form.get("pndtracker_id");
            if (key == null) {
                result.addProperty("status", false);
            } else {
                String trackId = trackIds.get(key);
                result.addProperty("new_install", trackId == null);
                if (trackId == null) {
                    trackId = String.valueOf(700000 + trackIds.size() + 1);
                    trackIds.put(key, trackId);
                }
                result.addProperty("status", true);
                result.addProperty("track_id", trackId);
                record.put("track_id", trackId);
            }
        } else {
            String fpData = require(form, "fp_data");
            JsonObject fp = parseObject(fpData, "fp_data");
            if (advId != null) {
                result.addProperty("adv_id", advId);
            }
            if (fp.has("country_code")) {
                result.add("country_code", fp.get("country_code"));
            }
        }
        installs.add(record);
        result.addProperty("installs", installs.size());
        return result;
    }

    private JsonElement sessionStarted(Form form) throws OapiException {
        Account account = needUser(form);
        String sessionId = requireNumber(form, "session_id");
        Map<String, String> record = form.toMap();
        record.remove("access_token");
        record.put("uid", String.valueOf(account.uid));
        sessions.add(record);
        account.sessionsStarted++;
        JsonObject result = new JsonObject();
        result.addProperty("session_id", Long.parseLong(sessionId));
        result.addProperty("sessions_started", account.sessionsStarted);
        return result;
    }

    /**
     * type=4: a refresh secret the server handed out gives a new token and a new refresh secret
     * (the old secret is used up). Any other secret gives status "INVALID_SECRET". The access_token
     * sent along (maybe expired) is not checked.
     */
    private JsonElement authorize(Form form) throws OapiException {
        String appId = form.get("app_id");
        if (appId == null || !appId.matches("\\d+")) {
            throw new OapiException(CODE_INVALID_APP_ID, "app_id is missing or not a number");
        }
        if (!"4".equals(form.get("type"))) {
            throw new OapiException(CODE_INVALID_REQUEST, "Unsupported authorization type");
        }
        String secretText = form.get("refresh_secret");
        Account account = secretText != null && secretText.matches("\\d+")
                ? accountsBySecret.get(Long.parseLong(secretText)) : null;
        JsonObject result = new JsonObject();
        if (account == null) {
            result.addProperty("status", "INVALID_SECRET");
            return result;
        }
        accountsBySecret.remove(account.refreshSecret);
        account.refreshSecret = newSecret();
        accountsBySecret.put(account.refreshSecret, account);
        result.addProperty("status", "OK");
        result.addProperty("token", issueToken(account));
        result.addProperty("refresh_secret", account.refreshSecret);
        result.addProperty("uid", account.uid);
        return result;
    }

    /**
     * The units of the placement from the settings, in their order, keeping only providers named in
     * known_provider_ids (all when it is empty). An unknown placement gives an empty list.
     */
    private JsonElement unitsForPlacement(Form form) throws OapiException {
        String placementId = requireNumber(form, "placement_id");
        Set<Integer> known = new HashSet<>();
        for (String id : form.get("known_provider_ids", "").split(",")) {
            if (id.trim().matches("\\d+")) {
                known.add(Integer.parseInt(id.trim()));
            }
        }
        JsonArray result = new JsonArray();
        JsonObject placement = settings.getAsJsonObject("placements").getAsJsonObject(placementId);
        if (placement == null) {
            return result;
        }
        for (JsonElement u : placement.getAsJsonArray("units")) {
            JsonObject unit = u.getAsJsonObject();
            int providerId = unit.get("provider_id").getAsInt();
            if (!known.isEmpty() && !known.contains(providerId)) {
                continue;
            }
            JsonObject attributes = new JsonObject();
            attributes.addProperty("placement_id", placementId);
            attributes.addProperty("provider_id", providerId);
            attributes.addProperty("block_id", unit.get("block_id").getAsString());
            if (unit.has("provider_title")) {
                attributes.add("provider_title", unit.get("provider_title"));
            }
            JsonObject item = new JsonObject();
            item.add("attributes", attributes);
            result.add(item);
        }
        return result;
    }

    /**
     * Keeps the purchase for the user. The answer holds "result" (Billing checks for it) and, for a
     * product with a price in the settings, a "purchase" event in backendEventsFirebase.
     */
    private JsonElement androidIap(Form form) throws OapiException {
        Account account = needUser(form);
        JsonObject purchase = parseObject(require(form, "purchaseData"), "purchaseData");
        if (!purchase.has("purchaseToken") || !purchase.has("productId")) {
            throw new OapiException(CODE_INVALID_REQUEST, "purchaseData has no purchaseToken or productId");
        }
        String productId = purchase.get("productId").getAsString();
        boolean known = !account.purchaseHashes.add(crc32(purchase.get("purchaseToken").getAsString()));
        Map<String, String> record = form.toMap();
        record.remove("access_token");
        record.put("uid", String.valueOf(account.uid));
        record.put("method", "billing.androidIAP");
        iapReports.add(record);

        JsonObject result = new JsonObject();
        result.addProperty("result", true);
        result.addProperty("product_id", productId);
        if (purchase.has("orderId")) {
            result.add("order_id", purchase.get("orderId"));
        }
        result.addProperty("already_known", known);
        JsonObject product = settings.getAsJsonObject("products").getAsJsonObject(productId);
        if (product != null && !known) {
            JsonObject event = new JsonObject();
            event.addProperty("name", "purchase");
            event.add("currency", product.get("currency"));
            event.add("value", product.get("price"));
            JsonArray events = new JsonArray();
            events.add(event);
            result.add("backendEventsFirebase", events);
        }
        return result;
    }

    /**
     * hashList (CRC32 of purchase tokens, comma-joined) is answered with the hashes this user's
     * purchases do not cover, in "not_found". subsData (a JSON array of purchase JSON strings) adds
     * those purchases.
     */
    private JsonElement syncSubs(Form form) throws OapiException {
        Account account = needUser(form);
        JsonObject result = new JsonObject();
        String subsData = form.get("subsData");
        if (subsData != null) {
            JsonArray array;
            try {
                array = JsonParser.parseString(subsData).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new OapiException(CODE_INVALID_REQUEST, "subsData is not a JSON array");
            }
            int added = 0;
            for (JsonElement element : array) {
                JsonObject purchase = element.isJsonPrimitive()
                        ? parseObject(element.getAsString(), "subsData item") : element.getAsJsonObject();
                if (!purchase.has("purchaseToken")) {
                    throw new OapiException(CODE_INVALID_REQUEST, "subsData item has no purchaseToken");
                }
                if (account.purchaseHashes.add(crc32(purchase.get("purchaseToken").getAsString()))) {
                    added++;
                }
                Map<String, String> record = new LinkedHashMap<>();
                record.put("purchaseData", purchase.toString());
                record.put("uid", String.valueOf(account.uid));
                record.put("method", "billing.androidSyncSubs");
                iapReports.add(record);
            }
            result.addProperty("added", added);
            return result;
        }
        String hashList = form.get("hashList");
        if (hashList == null) {
            throw new OapiException(CODE_INVALID_REQUEST, "hashList or subsData is required");
        }
        List<String> notFound = new ArrayList<>();
        int found = 0;
        for (String hash : hashList.split(",")) {
            if (hash.isEmpty()) continue;
            if (!hash.matches("\\d+")) {
                throw new OapiException(CODE_INVALID_REQUEST, "hashList holds a non-number");
            }
            if (account.purchaseHashes.contains(Long.parseLong(hash))) {
                found++;
            } else {
                notFound.add(hash);
            }
        }
        result.addProperty("found", found);
        result.addProperty("not_found", String.join(",", notFound));
        return result;
    }

    private JsonElement pushSubscribe(Form form) throws OapiException {
        Account account = needUser(form);
        String pushToken = require(form, "push_token");
        requireNumber(form, "app_id");
        Map<String, String> record = form.toMap();
        record.remove("access_token");
        record.put("uid", String.valueOf(account.uid));
        boolean renewed = pushSubscriptions.put(pushToken, record) != null;
        JsonObject result = new JsonObject();
        result.addProperty("push_token", pushToken);
        result.addProperty("renewed", renewed);
        result.addProperty("subscriptions", pushSubscriptions.size());
        return result;
    }

    /** Works without a session (the app may be logging out); the push token names the subscription. */
    private JsonElement pushUnsubscribe(Form form) throws OapiException {
        String pushToken = require(form, "push_token");
        requireNumber(form, "app_id");
        if (pushSubscriptions.remove(pushToken) == null) {
            throw new OapiException(CODE_NOT_FOUND, "No subscription for this push token");
        }
        JsonObject result = new JsonObject();
        result.addProperty("push_token", pushToken);
        result.addProperty("subscriptions", pushSubscriptions.size());
        return result;
    }

    /**
     * v=3: fields is a JSON array of string maps (V3 events), each kept as sent. Otherwise fields,
     * values and timestamps are parallel comma-joined lists of counters, summed per field.
     */
    private JsonElement statisticPush(Form form) throws OapiException {
        String fields = require(form, "fields");
        JsonObject result = new JsonObject();
        if ("3".equals(form.get("v"))) {
            JsonArray array;
            try {
                array = JsonParser.parseString(fields).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new OapiException(CODE_INVALID_REQUEST, "fields is not a JSON array");
            }
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    throw new OapiException(CODE_INVALID_REQUEST, "an event is not an object");
                }
                Map<String, String> event = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                    event.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                }
                statEvents.add(event);
            }
            result.addProperty("accepted", array.size());
            return result;
        }
        String[] names = fields.split(",");
        String[] values = require(form, "values").split(",");
        String[] timestamps = require(form, "timestamps").split(",");
        if (names.length != values.length || names.length != timestamps.length) {
            throw new OapiException(CODE_INVALID_REQUEST, "fields, values and timestamps differ in length");
        }
        for (int i = 0; i < values.length; i++) {
            if (!values[i].matches("-?\\d+") || !timestamps[i].matches("\\d+")) {
                throw new OapiException(CODE_INVALID_REQUEST, "values and timestamps must be numbers");
            }
        }
        for (int i = 0; i < names.length; i++) {
            statCounters.merge(names[i], Long.parseLong(values[i]), Long::sum);
        }
        result.addProperty("accepted", names.length);
        return result;
    }

    // ----------- helpers ----------- //

    private static String require(Form form, String name) throws OapiException {
        String value = form.get(name);
        if (value == null) {
            throw new OapiException(CODE_INVALID_REQUEST, name + " is required");
        }
        return value;
    }

    private static String requireNumber(Form form, String name) throws OapiException {
        String value = require(form, name);
        if (!value.matches("-?\\d+")) {
            throw new OapiException(CODE_INVALID_REQUEST, name + " must be a number");
        }
        return value;
    }

    private static JsonObject parseObject(String text, String what) throws OapiException {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new OapiException(CODE_INVALID_REQUEST, what + " is not a JSON object");
        }
    }

    /** The same hash Billing sends: CRC32 of the token's bytes. */
    private static long crc32(String token) {
        CRC32 crc = new CRC32();
        crc.update(token.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
