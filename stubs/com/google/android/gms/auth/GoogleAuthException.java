// Stand-in for play-services-auth's GoogleAuthException, not Google's code: caught by GoogleAccountCredential.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
}
