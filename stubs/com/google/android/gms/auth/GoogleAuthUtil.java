// Stand-in for play-services-auth's GoogleAuthUtil with no token server: an access token per
// account and scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.UUID;

public class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException
	{
		if (accountName == null)
			throw new GoogleAuthException();
		return UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes()).toString();
	}

	public static void clearToken(Context context, String token) {}
}
