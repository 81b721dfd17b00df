/*
 * Plain holder for the signed-in user's identity, tokens, linked IdP accounts and push consent;
 * every field is public and defaults to an empty string or false. copy makes an independent
 * snapshot field by field, clearUserProfile wipes only the IdP profile fields, and toString builds
 * a log line.
 */
package com.ralvatix.core;

public class GPUser
{
	public String provider				= "";
	/**
	 * The cached* fields survive clearUserProfile; GPManager.excuteLoginEvent copies provider into
	 * cachedProvider only after a successful non-link login.
	 */
	public String cachedProvider		= "";
	public String uid					= "";
	public String email					= "";
	
	public String platformUID			= "";
	public String cachedPlatformUID		= "";
	public String accessTokenPlatform	= "";
	public String refreshTokenPlatform	= "";
	public String gameToken				= "";
	public String gameID				= "";
	public String pushToken				= "";
	public String paymentKey			= "";
	
	public String facebookID			= "";
	public String facebookEmail			= "";
	public String googlePlusID			= "";
	public String googlePlusEmail		= "";
	public String googlePlayID			= "";
	public String googlePlayEmail		= "";
	
	public boolean isLinked				= false;
	public boolean isAgreedPush			= false;
	public boolean isAgreedNightPush	= false;
	
	/**
	 * Strings are immutable, so copying the references gives a snapshot that later changes to this
	 * object cannot affect; a new field must be added here, or the copy keeps that field's
	 * default.
	 */
	public GPUser copy()
	{
		GPUser user = new GPUser();
		
		user.provider = provider;
		user.cachedProvider = cachedProvider;
		user.uid = uid;
		user.email = email;
		user.platformUID = platformUID;
		user.cachedPlatformUID = cachedPlatformUID;
		user.accessTokenPlatform = accessTokenPlatform;
		user.refreshTokenPlatform = refreshTokenPlatform;
		user.gameToken = gameToken;
		user.gameID = gameID;
		user.pushToken = pushToken;
		user.paymentKey = paymentKey;
		user.facebookID = facebookID;
		user.facebookEmail = facebookEmail;
		user.googlePlusID = googlePlusID;
		user.googlePlusEmail = googlePlusEmail;
		user.googlePlayID = googlePlayID;
		user.googlePlayEmail = googlePlayEmail;
		user.isLinked = isLinked;
		user.isAgreedPush = isAgreedPush;
		user.isAgreedNightPush = isAgreedNightPush;
		
		return user;
	}
	
	public void updateToken(String token)
	{
		gameToken = token;
	}
	
	// 로그아웃시 IdP 프로필 정보를 지운다.
	public void clearUserProfile()
	{
		// The tokens, gameID, pushToken, paymentKey, isLinked, the push consent flags and both
		// cached* fields are all kept.
		provider = "";
		uid = "";
		email = "";
		platformUID = "";
		
		facebookID = "";
		facebookEmail = "";
		googlePlusID = "";
		googlePlusEmail = "";
		googlePlayID = "";
		googlePlayEmail = "";
	}
	
	@Override
	public String toString()
	{
		// Leaves out cachedPlatformUID, both platform tokens, gameID, paymentKey and the three IdP
		// emails.
		return "GPUser{provider=" + provider + ", cachedProvider=" + cachedProvider + ", uid=" + uid + ", email=" + email
				+ ", platformUID=" + platformUID
				+ ", gameToken=" + gameToken + ", pushToken=" + pushToken + ", facebookID=" + facebookID + ", googlePlusID=" + googlePlusID
				+ ", googlePlayID=" + googlePlayID + ", isLinked=" + isLinked + ", isAgreedPush=" + isAgreedPush
				+ ", isAgreedNightPush=" + isAgreedNightPush + "}";
	}
}
