// Stand-in for play-services-auth's GoogleSignIn: the sign-in screen's result carries the account's
// name, or none when cancelled.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn
{
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (email == null)
			return Tasks.forException(new Exception("Sign-in failed: no account chosen."));
		return Tasks.forResult(new GoogleSignInAccount(email));
	}
}
