// Stand-in for play-services-auth's GoogleAuthUtil, not Google's code and with no token server: it issues an access
// token for each account and scope, and forgets a token that is cleared.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleAuthUtil
{
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException
	{
		if (accountName == null)
			throw new GoogleAuthException();
		return tokens.computeIfAbsent(accountName + " " + scope, key -> UUID.randomUUID().toString());
	}

	public static void clearToken(Context context, String token)
	{
		tokens.values().remove(token);
	}
}
