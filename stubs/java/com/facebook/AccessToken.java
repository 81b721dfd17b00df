// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what GPFacebook calls.
package com.facebook;

public class AccessToken {
	private final String userId;

	/**
	 * Holds only a user id, while the Facebook SDK's AccessToken also carries the token string and
	 * app id.
	 */
	public AccessToken(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
