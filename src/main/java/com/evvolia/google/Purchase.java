package com.evvolia.google;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase, read from the purchase data that Play signs.
public class Purchase
{
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() { return mSku; }

	public String getToken() { return mToken; }
}
