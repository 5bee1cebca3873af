// Stand-in for Dropbox's android.Auth: signing in links the account at once with a new token.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class Auth
{
	/**
	 * There is no sign-in service to reach, so the account is linked here: a new token is kept in
	 * AuthActivity.result.
	 */
	public static void startOAuth2Authentication(Context context, String appKey)
	{
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", appKey + "-" + UUID.randomUUID());
	}

	public static String getOAuth2Token()
	{
		return AuthActivity.result == null ? null : AuthActivity.result.getStringExtra("ACCESS_TOKEN");
	}
}
