// Stand-in for Play's billing service: products, owned purchases and a purchase screen that
// answers "cancelled" (unpaid) unless a test's own call to sellWith hands it a key to sign sales with.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub
{
	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // token -> {sku, data, signature}
	private PrivateKey sellerKey;
	private String shownSku;

	public PlayBillingService(Context context) { this.context = context; }

	public synchronized void setProduct(String sku, String price) { prices.put(sku, price); }

	/** For a test's own call only: the purchase screen sells from now on, signing with this key. */
	public synchronized void sellWith(PrivateKey key) { sellerKey = key; }

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
			if (prices.containsKey(sku))
				details.add(new JSONObject(Map.of("productId", sku, "price", prices.get(sku))).toString());
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
	{
		for (String[] purchase : owned.values())
			if (purchase[0].equals(sku))
				return answer(7);
		shownSku = prices.containsKey(sku) ? sku : null;
		Bundle answer = answer(shownSku == null ? 4 : 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** The purchase screen's answer to the last buy intent: fills data, returns the activity result code. */
	public synchronized int answerPurchase(Intent data) throws GeneralSecurityException
	{
		data.putExtra("RESPONSE_CODE", sellerKey == null || shownSku == null ? 1 : 0);
		if (sellerKey == null || shownSku == null)
			return Activity.RESULT_CANCELED;
		String token = UUID.randomUUID().toString();
		String purchaseData = new JSONObject(Map.of("productId", shownSku, "purchaseToken", token,
				"packageName", context.getPackageName(), "purchaseState", 0)).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(sellerKey);
		signer.update(purchaseData.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] {shownSku, purchaseData, signature});
		shownSku = null;
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}

	/**
	 * The type and continuationToken are ignored, and every owned purchase comes in one answer
	 * with no INAPP_CONTINUATION_TOKEN, whereas Play pages long lists with that token.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = answer(0);
		String[] keys = {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"};
		for (int i = 0; i < keys.length; i++) {
			ArrayList<String> list = new ArrayList<String>();
			for (String[] purchase : owned.values())
				list.add(purchase[i]);
			answer.putStringArrayList(keys[i], list);
		}
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
