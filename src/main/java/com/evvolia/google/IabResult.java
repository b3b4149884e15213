package com.evvolia.google;

// The result of an in-app billing operation: a response code (0 for success) and a readable message.
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }

	public boolean isSuccess() { return mResponse == 0; }

	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage; }
}
