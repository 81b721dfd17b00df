// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what GPFacebook calls.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken accessToken;
	private final String email;

	public LoginResult(AccessToken accessToken, String email) {
		this.accessToken = accessToken;
		this.email = email;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * The Facebook SDK's LoginResult has no email getter.
	 */
	public String getEmail() {
		return email;
	}
}
