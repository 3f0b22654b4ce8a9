/*
 * Holds token strings parsed from a server response, filled by the constructor only when the
 * response contains "rtoken", plus a user id that setUserId reads from JSON.
 */
package com.jalronex.castore.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenObject {

	public String mToken;
	public String mTokenSecret;
	public String mVerifier;
	public String oAuthToken;
	public String oAuthTokenSecret;
	public String userId;

	public TokenObject(String responseServer) {
		super();
		if (responseServer != null && responseServer.contains("rtoken")) {
			String rep[] = responseServer.split("&");
			// Each field takes the text after "=" in one "&"-separated pair, so
			// "rtoken=ab&secret=cd" gives "ab" and "cd".
			mToken = rep[0].split("=")[1];
			mTokenSecret = rep[1].split("=")[1];
		}
	}

	public void setUserId(String contenuJson) throws JSONException {
		JSONObject jso = new JSONObject(contenuJson);
		this.userId = jso.optString("id");

	}



}
