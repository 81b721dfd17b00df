// Stand-in for Google Play games services (a sign-in service, not rebuilt): only what GPGooglePlay calls.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Games {
	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.isConnected() ? client.getAccount().name : null;
	}

	public static void signOut(GoogleApiClient client) {
		client.signOut();
	}

	public static class Players {
		/** A stable player id for the signed-in account. */
		public static String getCurrentPlayerId(GoogleApiClient client) {
			if (!client.isConnected())
				return null;
			// Derived from the account name here; Play Games assigns the real id.
			return UUID.nameUUIDFromBytes(client.getAccount().name.getBytes(StandardCharsets.UTF_8)).toString();
		}
	}
}
