// Stand-in for play-services-auth's GooglePlayServicesAvailabilityException, not Google's code: caught by GoogleAccountCredential.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
}
