/*
 * Holds a snapshot of device facts that setDevice fills from the cache, the telephony service, the
 * default locale and Build; every field stays an empty string until setDevice is called with a
 * non-null context.
 */
package com.ralvatix.core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class GPDevice
{
	public String mobileID		= "";
	public String carrierName	= "";
	public String country		= "";
	public String locale		= "";
	public String mobileModel	= "";
	public String osVersion		= "";
	
	// 디바이스 정보를 갱신한다.
	public void setDevice(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		// 광고 ID가 캐시되어 있으면 사용하고, 없으면 디바이스 UUID를 사용한다.
		mobileID = GPUtil.getCacheDataString("adid");
		
		// The fallback UUID is itself cached by GPUtil, so the id stays stable until an
		// advertising id is cached under "adid".
		if(mobileID.length() <= 0)
		{
			mobileID = GPUtil.getDeviceUUID(context);
		}
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// With no telephony service or operator name, the previous carrierName is kept rather than
		// reset.
		if(tm != null && tm.getNetworkOperatorName() != null)
		{
			carrierName = tm.getNetworkOperatorName();
		}
		
		Locale current = Locale.getDefault();
		// For example, a Korean locale in Korea gives country "KR" and locale "ko".
		country = current.getCountry();
		locale = current.getLanguage();
		mobileModel = Build.MODEL == null ? "" : Build.MODEL;
		osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
	}
}
