// Stand-in for play-services-auth's GoogleSignInClient: the intent that opens the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient
{
	public static final String SIGN_IN_SCREEN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	public Intent getSignInIntent()
	{
		return new Intent(SIGN_IN_SCREEN);
	}
}
