/*
 * Binds to Play's in-app billing service, checks that version 3 billing of in-app items is
 * supported, then buys, lists and consumes items, checking each purchase's SHA1withRSA signature
 * against the app's base64 public key. startSetup must succeed first, since each operation begins
 * by checking mSetupDone. Only one operation may run at a time: mAsyncInProgress is set when one
 * starts and cleared when its answer is ready, and a second start throws IllegalStateException. A
 * purchase ends only when the activity passes the purchase screen's result to
 * handleActivityResult; inventory and consume work on their own thread and post their answer to
 * the main thread.
 */
package com.evvolia.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.function.Supplier;

// Play in-app billing, API version 3. Asynchronous operations run one at a time off the main thread and answer on it;
// every purchase's signature is checked with the app's public key.
public class IabHelper
{
	/**
	 * 3 is the billing-unavailable response; the negative codes are the helper's own, for failures
	 * on this side of the service call.
	 */
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public boolean isVerifySvr = false;

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog, mSetupDone, mAsyncInProgress;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	// gameType: "0" for a free (testing) game, "1" for a charged one; the helper treats both alike
	public IabHelper(Context ctx, String base64PublicKey, String gameType)
	{
		// Holding the application context keeps the helper from retaining the caller's activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) { mService = null; }

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				// Any failure of the check, remote or not, becomes -1001.
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only response 0 marks setup as done; the listener hears the same code either
				// way.
				mSetupDone = response == 0;
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When the bind fails the listener is called at once, on the caller's thread, with 3, and
		// mSetupDone stays false.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	public void dispose()
	{
		// Unbinding happens only if a bind was made; a second dispose just clears the fields
		// again.
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		// Both checks throw IllegalStateException to the caller instead of answering the listener:
		// one when setup is not done, one when another operation is running.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != 0) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// From here the busy flag stays set until handleActivityResult receives this request
			// code; the listener is kept for that call.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase of " + sku + ": " + e), null);
		}
	}

	// The purchase screen's answer; false when requestCode is not the purchase flow's own.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// mRequestCode keeps the last flow's code, so a later result with that code is still
		// refused once the listener has been cleared.
		if (requestCode != mRequestCode || listener == null)
			return false;
		flagEndAsync();
		mPurchaseListener = null;
		// No data gives -1002; data without RESPONSE_CODE counts as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		// A non-OK result with response 0 becomes -1005; RESULT_CANCELED with RESPONSE_CODE 1
		// reports 1.
		if (resultCode != Activity.RESULT_OK || response != 0)
			listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : IABHELPER_USER_CANCELLED, "Purchase not completed"), null);
		else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")))
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
		else try {
			// Purchase parses the JSON; a missing productId or purchaseToken gives -1002.
			listener.onIabPurchaseFinished(new IabResult(0, "Purchase"), new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		checkSetupDone("queryInventory");
		runAsync("refresh inventory", () -> {
			Inventory inv = new Inventory();
			IabResult result = queryPurchases(inv);
			return () -> listener.onQueryInventoryFinished(result, inv);
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkSetupDone("consume");
		runAsync("consume", () -> {
			IabResult result = consume(purchase);
			return () -> listener.onConsumeFinished(purchase, result);
		});
	}

	public synchronized void flagEndAsync() { mAsyncInProgress = false; }

	private synchronized void flagStartAsync(String operation)
	{
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start " + operation + ": another async operation is in progress.");
		mAsyncInProgress = true;
	}

	private void runAsync(String operation, Supplier<Runnable> work)
	{
		// The flag is set on the caller's thread before the worker starts, so a second operation
		// fails at once instead of racing the first.
		flagStartAsync(operation);
		new Thread(() -> {
			Runnable answer = work.get();
			// Clearing the flag before posting lets the listener start the next operation from its
			// callback.
			flagEndAsync();
			mMainHandler.post(answer);
		}).start();
	}

	private IabResult queryPurchases(Inventory inv)
	{
		try {
			// A null continuation token asks for the first page only; no later page is requested.
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are read in step; an item whose signature fails is left
			// out of the inventory, and the result code still comes from the bundle.
			for (int i = 0; dataList != null && i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i)))
					inv.addPurchase(new Purchase(dataList.get(i)));
				else
					logDebug("Bad signature, not adding purchase " + dataList.get(i));
			}
			return new IabResult(ownedItems.getInt("RESPONSE_CODE"), "Inventory refresh");
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory refresh: " + e);
		}
	}

	private IabResult consume(Purchase purchase)
	{
		try {
			// The service's response code becomes the result as it is; 0 means consumed.
			return new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku());
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume: " + e);
		}
	}

	// SHA1withRSA over the purchase data, with the app's public key
	private boolean verifyPurchase(String signedData, String signature)
	{
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// Any exception, such as bad base64, a malformed key or a null argument, makes the
			// purchase count as unverified.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform default charset, so the signature must be over those same
			// bytes.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check error: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation)
	{
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up: can't " + operation);
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
