// Stand-in for Google Play services' advertising id (an ad service, not rebuilt): an id made once for
// the install and kept in the app's preferences. Like the real one, it may not run on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		SharedPreferences prefs = context.getSharedPreferences("gms_adid", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			// Made per app here, while the real advertising id comes from Google Play services and
			// is shared by the device's apps.
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id);
	}
}
