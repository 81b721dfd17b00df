/*
 * Static entry point that a host game calls to configure and drive the platform SDK: initSDK
 * stores the game key, service mode and store type, reads cached state and fetches server
 * endpoints, and the onCR* methods are meant to be called from the host Activity's lifecycle. All
 * state lives in static fields shared by every caller, so the order of calls matters: initSDK or
 * onCRStart must set the context before anything that reads getContext(). Login, billing, push,
 * banner and agreement calls are thin forwards to GPManager, GPBilling, GPPush and GPPlatformAPI.
 * Results come back through the single GPMainListener set by setMainListener.
 */
package com.ralvatix.interfaces;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

import com.ralvatix.R;
import com.ralvatix.authentication.GPFacebook;
import com.ralvatix.authentication.GPGooglePlay;
import com.ralvatix.core.GPDevice;
import com.ralvatix.core.GPNetwork;
import com.ralvatix.core.GPUser;
import com.ralvatix.core.GPUtil;
import com.ralvatix.iap.GPBilling;
import com.ralvatix.iap.GPGoogleIAP;
import com.ralvatix.iap.GPOnestoreIAP;
import com.ralvatix.layout.BannerTestActivity;
import com.ralvatix.layout.LoginActivity;
import com.ralvatix.layout.LogoActivity;
import com.ralvatix.notification.GPPush;
import com.unity3d.player.UnityPlayer;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RALVATIX
{
	public static String TAG						= RALVATIX.class.getSimpleName();
	
    /**
     * Context shared by every static method; checkPermissions and showPermissionAlert cast it to
     * Activity, so the last value set here must be an Activity for those dialogs to work.
     */
    private static Context mContext					= null;
    
    /**
     * Created eagerly and only ever returned by initSDK as a handle; every member is static, so
     * holding it adds no per-instance state.
     */
    private static RALVATIX instance					= new RALVATIX();
    private static String mGameKey					= "";
    private static String mOnestoreID				= "";
    private static int mStoreType					= 0; // STORE_TYPE_GOOGLE : 0, STORE_TYPE_ONESTORE : 1
    /**
     * Written from the sdk_version string resource in showSDKVersionInfo, which initSDK runs on
     * every initialisation.
     */
    private static int versionCode					= 0;
    private static String sdkVersion;
    /**
     * Number of permissions requested by the last dialog; isAllowedAllPermissions compares the
     * granted count against it. It stays 0 until the confirm button in checkPermissions sets it to
     * 5.
     */
    private static int permissionCounts				= 0;
    
    public static final int REQUEST_PURCHASE_IAP	= 1001;
    private static final int REQUEST_GPGS			= 9001;
    private static final int REQUEST_FACEBOOK		= 64206;
    
    // onestore
    public static final int PURCHASE_REQUEST_CODE	= 2001;
    
    /////////////////////////////
	
    private static GPDevice deviceInfo				= null;
	/**
	 * Created lazily by getUser or initInstances, and replaced wholesale by RestoreLogin with a
	 * copy of userInfoBefore.
	 */
	private static GPUser userInfo					= null;
	
	// for account link
	public static GPUser userInfoBefore				= null;
	
	/**
	 * Selects the server environment: -1 alpha (the default), 0 beta, 1 real, as read by
	 * showSDKVersionInfo and getPlatformBaseUrl.
	 */
	private static int mServiceMode					= -1;
	/**
	 * Login platform code: 1000 Guest, 0 Facebook, 1 Google Plus, 1001 Google Play, and -1 until a
	 * type is set or restored from the "platformtype" cache entry.
	 */
	private static int platformType					= -1;
	
	// for account link
	public static boolean isLoginLink				= false; // 계정 연동중인지 아닌지 판단을 위함.
	/**
	 * Set from the isCheck argument of LoginForLink and reset to false by Login and initSDK.
	 */
	public static boolean isCheckLinked				= false;
	
	/**
	 * Reset to false by checkUnityBuild and set to true only when the manifest meta-data
	 * BUILD_TYPE equals "UNITY_BUILD".
	 */
	public static boolean isUnityBuild = false;
	public static String oldPlatformName = "";
	public static String curPlatformName = "";
	public static String pushAlertMessage			= "";
	
	public static boolean isSupportAllStores = false;
	
	/**
	 * While true, every onCRResume shows the agreement view again, so it has to be cleared once
	 * the terms are handled or the view returns on each resume.
	 */
	public static boolean isShowAgreemnet = false;
	
	/**
	 * Callback types for single results (a string, a code and message pair, an int code, or plain
	 * success and failure) that other parts of the SDK can accept.
	 */
	public interface GPCommonResopnseListener
	{
		public void didReceivedResponse(String result);
	}
	
	public interface GPCommonResopnseMessageListener
	{
		public void didReceivedResponse(String code, String message);
	}
	
	public interface GPCommonCodeListener
	{
		public void didReceivedResponse(int code);
	}
	
	public interface GPCommonListener
	{
		public void didSuccessed();
		public void didFailed();
	}
	
	/**
	 * Receives every asynchronous outcome of the SDK; callers such as onActivityResult and
	 * checkPermissions invoke it without a null check, so a listener must be set before those
	 * paths run.
	 */
	public interface GPMainListener
	{
		// 초기화 로고 처리 완료	
		public void didFinishedShowLogo();
		
		// 로그인 성공
		public void didFinishedLogin();
		
		// 계정 연동을 위한 로그인이 성공한 경우
		public void didFinishedLoginForLink();
		
		// 로그인 실패
		public void didFailedLogin(int errorCode);
		
		// 로그아웃 성공
		public void didFinishedLogout();
		
		// 로그아웃 실패
		public void didFailedLogout();
		
		// 이용약관 동의 처리 완료
		public void didAgreedTerms();
		
		// 이용약관 및 야간 푸시 동의 처리 완료
		public void didAgreedTermsAndNightPush();
		
		// 애플리케이션 접근 권한 동의
		public void didAllowedPermissions();
        
        // Reponse Code 값을 수신
        public void didReceivedResponseCode(int ResponseCode);

		// Push URL 값을 수신
		public void didReceivePushUrl(String pushUrl);
		
		// IAP 트랜잭션 성공/실패 리스너
		public void didFinishedBilling(int code);
		
		// 계정 연동 여부를 받았을 떄
		public void didFinishedGetAccountLinkStatus();
		
		// Banner Link 값을 수신
		public void didReceivedBannerLink(String bannerLink);
		
		// Banner 노출 완료 이벤트 수신
		public void didFinishedBanner(String placement);
		
		// 선택한 Push 서비스 값들을 저장 완료 이벤트 수신
		public void didFinishedAgreedPush();
		
		// 해당 국가 결재 상품 정보 수신
		public void didFinishedGetAllProducts(String message);
	}
	
	private static GPMainListener mMainListener;	
	
	/**
	 * True only for store type 0; any other value, including the 1 that initSDK sets for a
	 * non-Google store, returns false.
	 */
	public static boolean isGoogleStore()
	{
		return mStoreType == 0;
	}
	
	public static Context getContext()
	{
		return mContext;
	}
	
	public static int getServiceMode()
	{
		return mServiceMode;
	}
	
	public static void setStoreType(int storeType)
	{
		mStoreType = storeType;
	}
	
	public static int getStoreType()
	{
		return mStoreType;
	}
	
	public static int getPlatformType()
	{
		return platformType;
	}
	
	public static void setPlatformType(int type)
	{
		platformType = type;
	}
	
	/**
	 * When non-null, it is told to start on onCRStart and on a successful Games sign-in result,
	 * and to stop on onCRStop.
	 */
	public static GPGooglePlay mGooglePlay		= null;
	
	/**
	 * Public flags that the SDK's account-info screen reads and writes; nothing in this class
	 * changes them.
	 */
	public static boolean isCallAccountInfoActivity = false;
	public static boolean isShowAccountInfoActivity = false;
	
	public static String getSdkVersion()
	{
		return sdkVersion;
	}
	
	public static UnityPlayer mUnityPlayer		= null;
	
	/**
	 * Public flag for other SDK components; this class neither reads nor writes it.
	 */
	public static boolean isShowActivity		= false;
	
	/**
	 * Base URLs for each environment, filled asynchronously by checkServerInfo; each stays empty
	 * until a valid entry for its type arrives.
	 */
	private static String platformUrlAlpha		= "";
	private static String platformUrlBeta		= "";
	private static String platformUrlReal		= "";
	
	/**
	 * Creates the device object on first use, so it never returns null; setDeviceInfo can replace
	 * it at any time.
	 */
	public static GPDevice getDevice()
	{
		if(deviceInfo == null)
		{
			deviceInfo = new GPDevice();
		}
		
		return deviceInfo;
	}
	
	/**
	 * Lazily creates the user object, so callers always receive a non-null instance until
	 * RestoreLogin replaces it.
	 */
	public static GPUser getUser()
	{
		if(userInfo == null)
		{
			userInfo = new GPUser();
		}
		
		return userInfo;
	}
	
	public static String getGameKey()
	{
		return mGameKey;
	}
	
	public static String getOnestoreID()
	{
		return mOnestoreID;
	}
	
	// 현재 로그인시 사용된 플랫폼명을 반환한다.
	public static String getPlatformName()
	{
		// Maps the stored platformType to a display name; any value outside the four known codes,
		// including the initial -1, falls through to this default.
		String result = "Not yet logined.";
		
		if(platformType == 1000)
		{
			result = "Guest";
		}
		else if(platformType == 0)
		{
			result = "Facebook";
		}
		else if(platformType == 1)
		{
			result = "Google Plus";
		}
		else if(platformType == 1001)
		{
			result = "Google Play";
		}
		
		return result;
	}
	
	// 숫자 프로바이더 값에 해당하는 플랫폼명을 반환한다.
	public static String getPlatformName(String type)
	{
		// Takes a provider string rather than a platform code: "1" Guest, "3" Facebook, "5" Google
		// Plus, "4" Google Play; any other string keeps the default text.
		String result = "Not yet logined.";
		
		if(type.equals("1"))
		{
			result = "Guest";
		}
		else if(type.equals("3"))
		{
			result = "Facebook";
		}
		else if(type.equals("5"))
		{
			result = "Google Plus";
		}
		else if(type.equals("4"))
		{
			result = "Google Play";
		}
		
		return result;
	}
	
	// Provider 이름으로 플랫폼 타입을 반환한다.
	public static int getPlatformType(String name)
	{
		// Reverse of getPlatformName(): an exact, case-sensitive name match gives the platform
		// code, and anything else gives -1.
		int result = -1;
		
		if(name.equals("Guest"))
		{
			result = 1000;
		}
		else if(name.equals("Facebook"))
		{
			result = 0;
		}
		else if(name.equals("Google Plus"))
		{
			result = 1;
		}
		else if(name.equals("Google Play"))
		{
			result = 1001;
		}
		
		return result;
	}
	
	/**
	 * Converts a provider string to a platform code, e.g. "4" gives 1001 (Google Play); unknown
	 * strings give -1. RestoreLogin uses this to rebuild platformType from the stored user.
	 */
	public static int getPlatformTypeForProvider(String provider)
	{
		int result = -1;
		
		if(provider.equals("1"))
		{
			result = 1000;
		}
		else if(provider.equals("3"))
		{
			result = 0;
		}
		else if(provider.equals("5"))
		{
			result = 1;
		}
		else if(provider.equals("4"))
		{
			result = 1001;
		}
		
		return result;
	}
	
	/**
	 * A null context is ignored so the previously stored one stays in place, and the
	 * advertising-id lookup then runs only for a real context.
	 */
	public static void setContext(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		mContext = context;
		
		GPUtil.getAdvertisingId(context);
	}
	
	public static void setServiceMode(int serviceMode)
	{
		mServiceMode = serviceMode;
	}
	
	public static void setDeviceInfo(GPDevice device)
	{
		deviceInfo = device;
	}
	
	public static GPMainListener getMainListener()
	{
		return mMainListener;
	}
	
	public static void setMainListener(GPMainListener mainListener)
	{
		mMainListener = mainListener;
	}
	
	//////////////////////////////////////////
	// Activity Lifecycle methods
	//////////////////////////////////////////
	
	public static void onCRStart(Activity activity)
	{
		GPLog.pushLog("[RALVATIX] onCRStart - activity : " + activity);
		
		// Context is stored first because initInstances, push setup and the cache reads below all
		// depend on it.
		setContext(activity);
		
		// Makes sure userInfoBefore exists, which RestoreLogin dereferences without a null check.
		initInstances();
		
	    GPPush.initPush(activity);
	    
	    if(mGooglePlay != null)
		{
	    	mGooglePlay.onStartHelper();
		}
		
		GPPush.receiveNotification(activity);
		
		// 캐시된 플랫폼 토큰을 사용자 정보에 반영한다.
		String platformToken = GPUtil.getCacheDataString("accesstoken");
		
		// An empty or missing cached token leaves the user's platform token unchanged; only a
		// non-empty one is copied in.
		if(platformToken != null && platformToken.length() > 0)
		{
			GPUser user = getUser();
			if(user == null)
			{
				return;
			}
			
			// Restores the platform access token so a resumed session can keep using it without a
			// new platform login.
			user.accessTokenPlatform = platformToken;
			
			GPLog.pushLog("[RALVATIX] initSDK - accessTokenPlatform is restored from the cache.");
		}
	}
	
	public static void onCRStop(Activity activity)
	{
		if(mGooglePlay != null)
		{
			mGooglePlay.onStopHelper();
		}
		
		GPLog.pushLog("[RALVATIX] onCRStop - activity : " + activity);
	}
	
	public static void onCRResume(Activity activity)
	{
		if(activity == null)
		{
			return;
		}
		
		// 이용약관 동의창이 떠 있던 경우 다시 노출한다.
		if(isShowAgreemnet == true)
		{
			// Re-shows the terms view after the activity returns to the foreground while the
			// agreement flag is still set.
			ShowAgreementView();
		}
		
		GPLog.pushLog("[RALVATIX] onCRResume - activity : " + activity);
	}
	
	public static void onCRPause(Activity activity)
	{
		if(activity == null)
		{
			return;
		}
		
		GPLog.pushLog("[RALVATIX] onCRPause - activity : " + activity);
	}
	
	public static void onCRDestroy(Activity activity)
	{
		// Billing is wound down on destroy, so billing calls made after this need initialisation
		// again (initSDK calls GPBilling.initIAP).
		GPBilling.finishIAP();
	}
	
	//////////////////////////////////////////
	// onActivityResult
	//////////////////////////////////////////
	
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the Google IAP branch can change this; every other request code, including unknown
		// ones, returns true.
		boolean result = true; // for IAP
		
		GPLog.pushLog("[onActivityResult] requestCode : " + requestCode + " resultCode : " + resultCode + " data : " + data);
		
		// Dispatches by request code: 1001 Google billing, 64206 Facebook, 9001 Google Play Games
		// sign-in, 2001 the other store's billing.
		if(requestCode == RALVATIX.REQUEST_PURCHASE_IAP)
		{
			result = GPGoogleIAP.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == RALVATIX.REQUEST_FACEBOOK)
		{
			GPFacebook.callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == RALVATIX.REQUEST_GPGS)
		{
			// Any result code from 0 to 10005 is treated as a failed sign-in; RESULT_OK is -1, so
			// success takes the else branch.
			if(resultCode >= 0 && resultCode <= 10005)
			{
				GPLog.pushLog("[onActivityResult] resultCode : " + resultCode);
				GPLog.pushLog("[onActivityResult] GPGS is not logged in.");
				
				// RESULT_CANCELED is 0, so a user cancel reports error -2 instead of 0; other
				// failures report their raw result code, e.g. 10002 arrives as 10002.
				if(resultCode == Activity.RESULT_CANCELED) // Google Plus 로그인을 취소한 경우
				{
					getMainListener().didFailedLogin(-2);
				}
				else
				{
					getMainListener().didFailedLogin(resultCode);
				}
			}
			else // resultCode : RESULT_OK = -1
			{
				// After a successful sign-in result, the helper is started again so it can pick up
				// the now-signed-in account.
				if(mGooglePlay != null)
				{
					mGooglePlay.onStartHelper();
				}
			}
		}
		else if(requestCode == RALVATIX.PURCHASE_REQUEST_CODE) // onestore
		{
			GPOnestoreIAP.onActivityResult(requestCode, resultCode, data);
		}
		
    	return result;
	}
	
	//////////////////////////////////
	// for initialize
	//////////////////////////////////
	
	// 인스턴스를 초기화 한다.
	private static void initInstances()
	{
		// Each object is created only when missing, so repeated onCRStart calls keep existing user
		// and account-link state.
		if(deviceInfo == null)
		{
			deviceInfo = new GPDevice();
		}
		
		if(userInfo == null)
		{
			userInfo = new GPUser();
		}
		
		// for account link
		if(userInfoBefore == null)
		{
			userInfoBefore = new GPUser();
		}
	}
	
	// 앱의 versionCode 값을 설정한다.
	private static void setVersion(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		PackageInfo pinfo = null;
		
		try
		{
			// Reads the installed package's own info; when the lookup fails, pinfo stays null and
			// versionCode keeps its old value.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		if(pinfo == null)
		{
			return;
		}
		
		versionCode = pinfo.versionCode;
	}
	
	// SDK Version 정보를 설정하고 로그로 출력한다.
	private static void showSDKVersionInfo()
	{
		String mode = "";
		
		// Mode labels follow mServiceMode: -1 alpha, 0 beta, 1 real; any other value logs an empty
		// label.
		if(mServiceMode == -1)
		{
			mode = "EServiceModeAlpha";
		}
		else if(mServiceMode == 0)
		{
			mode = "EServiceModeBeta";
		}
		else if(mServiceMode == 1)
		{
			mode = "EServiceModeReal";
		}
		
		// Requires mContext to be set already, which is why initSDK assigns it before calling
		// this; a resource that is not a plain integer makes parseInt throw.
		versionCode = Integer.parseInt(mContext.getResources().getString(R.string.sdk_version));
		
		int major = 0;
		int minor = 8;
		int patch = 8;
		// The SDK version string is built from the fixed major, minor and patch values and
		// returned later by getSdkVersion.
		sdkVersion = String.format("%d.%d.%d", major, minor, patch);
		
		GPLog.pushLog("--------------------- RALVATIX -----------------------");
		GPLog.pushLog(String.format("SDK Version : %d.%d.%d(%d)", major, minor, patch, versionCode));
		GPLog.pushLog(String.format("Service Mode : %s", mode));
		GPLog.pushLog("---------------------------------------------------");
	}
	
	/**
	 * Returns null without changing any state when context is null; otherwise it overwrites the
	 * game key, context and service mode on every call and returns the shared instance.
	 */
	public static RALVATIX initSDK(String gameKey, int serviceMode, boolean isGoogleStore, Context context)
	{
		if(context == null)
		{
			return null;
		}
		
		mGameKey = gameKey;
		mContext = context;
		mServiceMode = serviceMode;
		
		// The boolean maps onto store type 0 for Google and 1 for everything else.
		if(isGoogleStore == true)
		{
			mStoreType = 0;
		}
		else
		{
			mStoreType = 1;
		}
		
		////
		// 마지막으로 플레이했던 플랫폼 타입을 설정
		int lastPlayedPlatformType = GPUtil.getCacheDataInt("platformtype");
		
		// A cached platform type other than -1 restores the platform used in the previous session,
		// which RestoreLogin stores under the same "platformtype" key.
		if(lastPlayedPlatformType != -1)
		{
			setPlatformType(lastPlayedPlatformType);
		}
		////
		
		// for Account Link
		isLoginLink = false;
		isCheckLinked = false;
		
		// Must run after mContext is assigned above, because it reads resources through it.
		showSDKVersionInfo();
		
		GPLog.pushLog("[RALVATIX] initSDK - gameKey : " + gameKey + " serviceMode : " + serviceMode + " isGoogleStore : " + isGoogleStore + " context : " + context);
		
		initOnestore();
		
		// Billing is set up after the store type is decided above.
		GPBilling.initIAP();
		
		// Needs the context assigned above to read the manifest meta-data.
		checkUnityBuild();
		
		// The request is asynchronous, so getPlatformBaseUrl returns empty strings until the
		// response is parsed.
		checkServerInfo("https://platform.example/config/info.json");
		
		return instance;
	}
	
	public static void initPush(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		GPPush.initPush(context);
    }
	
	/////////////////////////////////////////////////
	// for OneStore
	/////////////////////////////////////////////////
	
	private static void initOnestore()
	{
	}
	
	////////////////////////////////////////////////////////////////
	// Check Unity Build
	////////////////////////////////////////////////////////////////
	
	private static void checkUnityBuild()
	{
		// Reset first so that missing meta-data, a missing key or any other value all leave the
		// flag false.
		isUnityBuild = false;
		
		String value = null;
		
		ApplicationInfo ai = null;
		
		try
        {
			// GET_META_DATA is needed for metaData to be populated; without it the bundle would be
			// null and the method would return early.
			ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			
			// 메타 데이터가 없는 경우
			if(aBundle == null)
			{
				return;
			}
			
			value = aBundle.getString("BUILD_TYPE");
			
			GPLog.pushLog("[RALVATIX] checkUnityBuild - BUILD_TYPE : " + value);
			
			// 설정한 값이 없는 경우
			if(value == null)
	        {
	            return;
	        }
			
			// Besides the flag, the choice is written to the cache so it can be read through
			// GPUtil later.
			if(value.equals("UNITY_BUILD"))
	        {
	            isUnityBuild = true;
	            
	            GPUtil.setCacheDataString("UNITY_BUILD", "1");
	        }
        }
		catch(PackageManager.NameNotFoundException e)
        {
			e.printStackTrace();
        }
	}
	
	////////////////////////////////////////////////////////////////
	// Check App Permission for Android 6.0(Marshmallow, API 23)
	////////////////////////////////////////////////////////////////
	
	@SuppressLint("NewApi")
	public static boolean checkPermissions()
	{
		// Below API 23 it returns false without caching a result or calling the listener.
		int currentapiVersion = Build.VERSION.SDK_INT;
		
		if(currentapiVersion < 23)
		{
			GPLog.pushLog("[checkPermissions] currentapiVersion is under API 23.");
			
			return false;
		}
		
		// The stored context must be an Activity here; another Context type makes this cast throw.
		Activity activity = (Activity)getContext();
		
        if(activity == null)
        {
            GPLog.pushLog("[checkPermissions] activity is null.");
            
            return false;
        }
        
        // checkSelfPermission gives 0 when granted and -1 when denied, so this sum is 0 only when
        // all five are granted; e.g. two denials give -2.
        int isAllowCount = 0;
        
        //////////////////////////////////////////////////////////////
        // 1. Get Account
        //////////////////////////////////////////////////////////////
        
        isAllowCount += ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
        
        //////////////////////////////////////////////////////////////
        // 2. Device ID
        //////////////////////////////////////////////////////////////
        
        isAllowCount += ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        
        //////////////////////////////////////////////////////////////
        // 3. External Storage
        //////////////////////////////////////////////////////////////
        
        isAllowCount += ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        
        //////////////////////////////////////////////////////////////
        
        isAllowCount += ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        //////////////////////////////////////////////////////////////
        // 4. Camera
        //////////////////////////////////////////////////////////////
        
        isAllowCount += ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        
        //////////////////////////////////////////////////////////////
        // 권한별 허용 : 0, 거부 : -1 (하나라도 거부되면 음수)
        //////////////////////////////////////////////////////////////
        
        if(isAllowCount < 0)
        {
        	// The sum is stored as a cached boolean and read back immediately below, so the cache
        	// is the source that decides the outcome.
        	GPUtil.setCacheDataBool("permission_allow", false);
        }
        else
        {
        	GPUtil.setCacheDataBool("permission_allow", true);
        	
        	GPLog.pushLog("[checkPermissions] all permissions is allowed.");
        }
        
        GPLog.pushLog("[checkPermissions] allowCount : " + isAllowCount);
        
        // When everything is granted, the listener is notified and true is returned with no dialog
        // shown.
        boolean isAllow = GPUtil.getCacheDataBool("permission_allow");
        
        if(isAllow)
        {
        	GPLog.pushLog("[checkPermissions] isAllow is true.");
        	
        	getMainListener().didAllowedPermissions();
        	
        	return true;
        }
        
        // The dialog cannot be cancelled by touching outside it, so the user has to press the
        // button or a key.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
		alert.setCancelable(false);
		String message = "게임 이용을 위해 접근 권한을 허용해주세요.\n\n";
		message += "권한을 허용하지 않으시면 정상적인 게임 플레이가 불가능하며 언제든지 디바이스 설정 메뉴에서 변경 가능합니다.";
		alert.setMessage(message);
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				// Requests the same five permissions that were checked above, with request code 0;
				// the grant results are evaluated by isAllowedAllPermissions.
				String[] permissions = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
				ActivityCompat.requestPermissions(activity, permissions, 0);
				
				// Sets the expected grant count for isAllowedAllPermissions to the five
				// permissions just requested.
				permissionCounts = 5;
				
				GPLog.pushLog("checkPermissions");
			}
		});
		// Any key event (such as back) dismisses the dialog and, when not yet allowed, starts the
		// check again, which shows a new dialog.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				dialog.dismiss();
				
				boolean isAllow = GPUtil.getCacheDataBool("permission_allow");
				
				if(isAllow == false)
				{
					checkPermissions();
				}
				
				return false;
			}
		});
		alert.show();
        
        // False means the request is still pending; the final answer comes through
        // didAllowedPermissions.
        return false;
	}
	
	public static boolean isAllowedAllPermissions(int[] grantResults)
	{
        // An empty result array is treated as full approval: the allowed flag is cached and the
        // listener is notified.
        if(grantResults.length <= 0)
        {
        	GPUtil.setCacheDataBool("permission_allow", true);
        	
        	GPLog.pushLog("[isAllowedAllPermissions] all permissions is allowed.");
        	
        	getMainListener().didAllowedPermissions();
        	
            return true;
        }
        
        // 허용된 권한 수를 센다.
        int allowCount = 0;
        
        // Counts granted entries only; e.g. results {0, -1, 0, 0, 0} give 4.
        for(int i=0; i < grantResults.length; i++)
        {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
            	++allowCount;
            }
        }
        
        // With permissionCounts at 5, four grants fail this test and the dialog is shown again;
        // while permissionCounts is still 0, any result array passes.
        if(allowCount < permissionCounts)
        {
        	GPLog.pushLog("[isAllowedAllPermissions] allowCount : " + allowCount + " permissionCounts : " + permissionCounts);
        	
        	checkPermissions();
            
        	return false;
        }
        
    	GPUtil.setCacheDataBool("permission_allow", true);
    	
    	GPLog.pushLog("[isAllowedAllPermissions] all permissions is allowed.");
    	
    	getMainListener().didAllowedPermissions();
    	
        return true;
	}
	
	@SuppressLint("NewApi")
	public static void showPermissionAlert()
	{
		// Needs the stored context to be an Activity, the same as checkPermissions; a null context
		// just returns.
		Activity activity = (Activity)getContext();
        
        if(activity == null)
        {
            return;
        }
        
        GPLog.pushLog("showPermissionAlert");
        
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
		alert.setCancelable(false);
		String message = "권한을 허용하지 않으시면, 이후 디바이스 설정 메뉴에서 권한을 재설정할 수 있습니다.";
		alert.setMessage(message);
		// Confirming reruns the whole permission check, which shows the request dialog again if
		// anything is still denied.
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				checkPermissions();
			}
		});
		// Any key event dismisses the dialog and reruns the check only when the cached flag says
		// permissions are not yet allowed.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				dialog.dismiss();
				
				boolean isAllow = GPUtil.getCacheDataBool("permission_allow");
				
				if(isAllow == false)
				{
					checkPermissions();
				}
				
				return false;
			}
		});
		alert.show();
	}
	
	///////////////////////////////
	// for check server info
	///////////////////////////////
	
	private static void checkServerInfo(String url)
	{
		// An empty URL is logged and skipped, so no request is sent.
		if(url.length() <= 0)
		{
			GPLog.pushLog("checkServerInfo : url is empty.");
			
			return;
		}
		
		GPLog.pushLog("checkServerInfo : " + url);
		
		// Both callbacks run when the request finishes, after initSDK has already returned.
		GPNetwork.sendAsyncRequest(url, new GPNetwork.GPNetworkListener()
		{
			@Override
			public void didFinished(HttpResponse response, String result)
			{
				GPLog.pushLog("[checkServerInfo] didFinished : " + result);
				
				JSONObject json = null;
				
				try
				{
					// Expects an object whose "ServerInfo" value is a string holding a JSON array
					// of entries with type, ip and port.
					json = new JSONObject(result);
					
					if(json.isNull("ServerInfo") == false)
					{
						String serverInfo = json.getString("ServerInfo");
						JSONArray jarr = new JSONArray(serverInfo);
						
						for(int i=0; i < jarr.length(); i++)
						{
							JSONObject data = jarr.getJSONObject(i);
							
							if(data != null)
							{
								String type = "";
								String ip = "";
								String port = "";
								
								if(data.isNull("type") == false)
								{
									type = data.getString("type");
								}
								
								if(data.isNull("ip") == false)
								{
									ip = data.getString("ip");
								}
								
								if(data.isNull("port") == false)
								{
									port = data.getString("port");
								}
								
								GPLog.pushLog("[checkServerInfo] type : " + type);
								GPLog.pushLog("[checkServerInfo] ip : " + ip);
								GPLog.pushLog("[checkServerInfo] port : " + port);
								
								// Entries missing any of type, ip or port are skipped, so the
								// matching environment URL keeps its previous value.
								if(type == null || type.length() <= 0)
								{
									continue;
								}
								
								if(ip == null || ip.length() <= 0)
								{
									continue;
								}
								
								if(port == null || port.length() <= 0)
								{
									continue;
								}
								
								// for Alpha
								if(type.toLowerCase().equals("alpha"))
								{
									// The alpha URL is built from the host plus the "/v1.0" path,
									// and the port is not used.
									platformUrlAlpha = String.format("https://%s%s", ip, "/v1.0");
								}
								
								// for Beta
								if(type.toLowerCase().equals("beta"))
								{
									platformUrlBeta = String.format("https://%s:%s", ip, port);
								}
								
								// for Real
								if(type.toLowerCase().equals("real"))
								{
									platformUrlReal = String.format("https://%s:%s", ip, port);
								}
							}
						}
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				
				// Runs after parsing even when the JSON was malformed, but not in didFailed, so
				// pending notifications are sent only when a response arrives.
				GPPush.sendPendingNotification();
			}
			
			@Override
			public void didFailed(String result)
			{
				// A failed request only logs the error; the platform URLs stay as they were, empty
				// on a first run.
				GPLog.pushLog("[checkServerInfo] didFailed : " + result);
			}
		});
	}
	
	public static String getPlatformBaseUrl()
	{
		// Chooses the URL for the current service mode; a mode outside -1, 0 and 1, or a response
		// that has not arrived, gives an empty string.
		String result = "";
		
		if(mServiceMode == -1)
		{
			result = platformUrlAlpha;
		}
		else if(mServiceMode == 0)
		{
			result = platformUrlBeta;
		}
		else if(mServiceMode == 1)
		{
			result = platformUrlReal;
		}
		
		return result;
	}
	
	/**** for GPManager ****/
	
	public static int Login(int platform)
	{
		// 계정 연동 로그인 상태를 초기화한다.
		isLoginLink = false;
		
		// Both account-link flags are cleared so this login is handled as a normal sign-in, not a
		// link.
		isCheckLinked = false;
		
		// Returns whatever GPManager.login reports for the requested platform code.
		return GPManager.login(platform);
	}
	
	public static int LoginForLink(int platform, boolean isCheck)
	{
		// Marks the next login as an account-link attempt; the flag stays set until Login or
		// initSDK clears it.
		isLoginLink = true;
		
		isCheckLinked = isCheck;
		
		return GPManager.login(platform);
	}
	
	public static boolean Logout()
	{
		return GPManager.logout();
	}
	
	public static void GetAccountLinkStatus()
	{
		// Passes a null listener, so this call gets no direct callback.
		GPPlatformAPI.getAccountLinkStatus(null);
	}
	
	public static void RestoreLogin()
	{
		// userInfoBefore must already exist (created by initInstances via onCRStart), or this
		// dereference fails.
		GPLog.pushLog("[RestoreLogin] User(Before) : " + userInfoBefore.toString());
		
		// 저장해 둔 이전 계정 정보로 복원한다.
		userInfo = userInfoBefore.copy();
		
		// The previous platform name is derived from the user's cachedProvider, while the new
		// platform type below comes from provider.
		oldPlatformName = getPlatformName(userInfo.cachedProvider);
		
		GPLog.pushLog("[RestoreLogin] platformType : " + getPlatformTypeForProvider(userInfo.provider));
		
		// An unknown provider string sets platformType to -1, and getPlatformName then reports the
		// not-logged-in text.
		setPlatformType(getPlatformTypeForProvider(userInfo.provider));

		// The restored type is cached so that the next initSDK starts with this platform.
		GPUtil.setCacheDataInt("platformtype", getPlatformType());
		
		GPLog.pushLog("[RestoreLogin] Retored User : " + userInfo.toString());
		
		// Once the previous account is restored, its link status is fetched again.
		GetAccountLinkStatus();
	}
	
	public static void ShowLoginPopup(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		// Each call starts a new login activity from the given context, and a null context is
		// ignored.
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}
	
	public static void ShowLogoPopup(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		Intent intent = new Intent(context, LogoActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The two overloads differ only in the optional sound name passed on to GPPush.
	 */
	public static void SendLocalPushNotification(int interval, String message)
	{
		GPPush.sendNotification(interval, message);
	}
	
	public static void SendLocalPushNotification(int interval, String message, String soundName)
	{
		GPPush.sendNotification(interval, message, soundName);
	}
	
	/**
	 * Purchases and subscriptions go to GPBilling, which handles the chosen store; results come
	 * back through didFinishedBilling on the main listener.
	 */
	public static void PurchaseItem(String productID)
	{
		GPBilling.purchaseItem(productID);
	}
	
	public static void SubscribeItem(String productID)
	{
		GPBilling.subscribeItem(productID);
	}
	
	public static void ShowBanner(String placement)
	{
		GPLog.pushLog("ShowBanner - name : " + placement);
		
		GPManager.showBanner(placement);
	}
	
	/**
	 * Uses the stored context, so it does nothing until initSDK or onCRStart has set one.
	 */
	public static void ShowBannerTestPopup()
	{
		GPLog.pushLog("ShowBannerTestPopup");
		
		Context context = getContext();
		
		if(context == null)
		{
			return;
		}
		
		Intent intent = new Intent(context, BannerTestActivity.class);
		context.startActivity(intent);
	}
	
	public static void ShowAlertForBannerTestPopup(String message)
	{
		GPLog.pushLog("ShowAlertForBannerTestPopup");
		
		// The message goes to BannerTestActivity.showAlert, which runs whether or not the test
		// screen was opened through ShowBannerTestPopup.
		BannerTestActivity.showAlert(message);
	}
	
	public static void ShowSupportView()
	{
		GPLog.pushLog("ShowSupportView");
		
		GPManager.showSupportView();
	}
	
	public static void ShowAgreementView()
	{
		GPLog.pushLog("ShowAgreementView");
		
		GPManager.showAgreementView();
	}
	
	/**
	 * Both push-agreement setters log the choice and forward it to GPManager, and neither changes
	 * any field here.
	 */
	public static void AgreePushNotification(boolean isAllowed)
	{
		GPLog.pushLog("AgreePushNotification : " + isAllowed);
		
		GPManager.agreePushNotification(isAllowed);
	}
	
	public static void AgreeNightPushNotification(boolean isAllowed)
	{
		GPLog.pushLog("AgreeNightPushNotification : " + isAllowed);
		
		GPManager.agreeNightPushNotification(isAllowed);
	}
	
	public static void CheckAppPermission(String platformID)
	{
		GPLog.pushLog("CheckAppPermission - buildID : " + platformID);
		
		// The given ID is passed with no listener, so the check gives no direct callback here.
		GPPlatformAPI.checkAppPermission(platformID, null);
	}
	
	public static void GetAllProducts(String country)
	{
		// The country code is passed to GPBilling; the product list is reported through
		// didFinishedGetAllProducts.
		GPBilling.getAllProducts(country);
	}
}
