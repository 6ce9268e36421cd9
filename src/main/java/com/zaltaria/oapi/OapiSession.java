/*
 * Lazily created singleton holding process-wide session state for the request layer: the access
 * token, cached in memory and read from preferences on first use, plus public fields such as the
 * one-shot eRf that prepareRequest sends and then clears.
 */
package com.zaltaria.oapi;

import com.zaltaria.utils.SharedPrefs;

public class OapiSession {

	private static OapiSession instance;

	private String token = null;
	public int PageOnScreen = 0;
	public String eRf = null;
	public int userWasOnLandingPage = 0;

	public static final int USER_COME_FROM_REGISTRATION = 1;
	public static final int USER_COME_FROM_LOGIN = 2;
	public static final int USER_COME_FROM_SOCIAL_NETWORK = 3;


	private OapiSession() {		}

	public static synchronized OapiSession getInstance() {
		if (instance == null) {
			instance = new OapiSession();
		}

		return instance;
	}

	public String getToken() {
		if (token == null) {
			token = SharedPrefs.getInstance().getToken();
		}
		return token;
	}

	/**
	 * Writes through to preferences so the token survives a restart.
	 */
	public void setToken(String token) {
		this.token = token;
		SharedPrefs.getInstance().setToken(token);
	}

	public void clearToken() {
		token = null;
		SharedPrefs.getInstance().clearToken();
	}
}
