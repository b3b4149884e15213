/*
 * Connects a Unity game to Android services: in-app billing through IabHelper and a bound billing
 * service, rewarded video ads, Google Drive save files, and a few device queries. Unity calls the
 * public methods on this activity. Results go back as UnitySendMessage calls to the object named
 * in GameObjName, so SetSendMessageObjectName must run before any call that reports back. Billing
 * needs Initialize first, which binds mService and prepares mHelper and ITEM_CODE. Drive calls do
 * nothing until a sign-in has built mDriveServiceHelper, and reading or saving also needs a target
 * file from createFile or queryByName.
 */
package com.evvolia.plugingab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.evvolia.driveapimigration.DriveServiceHelper;
import com.evvolia.google.IabHelper;
import com.evvolia.google.IabResult;
import com.evvolia.google.Inventory;
import com.evvolia.google.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugInGAB extends UnityPlayerActivity
{
	/**
	 * Set in onCreate; the ad-loading code uses gabContext as the Context for the ads SDK and for
	 * reading device settings.
	 */
	public static PlugInGAB gabContext = null;
	public static Activity mAct = null;

	public static final String GAMEID = "0000";

	public final String FREE_GAME = "0";
	public final String CHARGE_GAME = "1";
	public static final int MSG_CHARGE = 106;

    // Instance Of IABHelper
	public IabHelper mHelper = null;

	/**
	 * Passed to launchPurchaseFlow as the request code, so the helper can recognise the purchase
	 * result in onActivityResult.
	 */
	static final int RC_REQUEST = 10001; // Request Code

	IInAppBillingService mService;

	/**
	 * Filled by Initialize from a comma-separated string and null until then, so the inventory
	 * listener and RequestSKUPrices depend on Initialize having run.
	 */
	public String[] ITEM_CODE;
	public int mIdx =0;

	/**
	 * Paired by index with RING_NUM below, so CHARGE_NUM[i] goes with RING_NUM[i]; for example
	 * 5500 pairs with 60.
	 */
	public final int[] CHARGE_NUM = {1100,5500,11000,33000,55000,99000 };
	public final int[] RING_NUM =   {10,   60,   130,  420,  750,  1530  };

	public String GameObjName = null;
	/**
	 * SKU of the purchase in progress; the purchase and consume listeners act only on purchases
	 * whose SKU equals this value.
	 */
	private String buyCode = null;
	/**
	 * Kept so verifyPurchaseSignature can check purchase data returned directly in
	 * onActivityResult.
	 */
	private String mPublicKey = null;

	private boolean Testing;
	private String UnitID;
	private RewardedVideoAd rewardedVideoAd = null;
	/**
	 * Reset to 0 by ADM_InitAd and ADM_showRewardedVideo.
	 */
	private int reloadCount =0;
	private String logTag = "UnityGoogleAds";
	private String logTagDv = "UnityGoogleDrive";

	private DriveServiceHelper mDriveServiceHelper;
	private String mOpenFileId;
	/**
	 * Drive file that readFile and saveFile act on; set by createCallBack or queryByName.
	 */
	private File mLoadSaveFile=null;


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
        Log.d("Unity", ">> Enter OnCreate v 0.1 <<");
		super.onCreate (savedInstanceState);
		
		mAct = this;
        gabContext = this;

		// The handler holds the activity only weakly, so queued messages do not keep a destroyed
		// activity alive.
		mHandler = new MyHandler(this);

        Log.d("Unity", "on Create End");
		
	}

	@Override
	protected void onStart() {
		Log.d("Unity", "-->onStart");
		super.onStart();		
		Log.d("Unity", "-->onStart");
	}		
	@Override
    protected void onResume ()
	{	
		Log.d("Unity", "-->onResume");


		// Null until ADM_loadRewardedVideoAd has run at least once, hence the check here and in
		// onPause and onDestroy.
		if (rewardedVideoAd != null)
			rewardedVideoAd.resume(this);


		super.onResume ();
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);	
		    int width = outMetrics.widthPixels;
		    int height = outMetrics.heightPixels;

		Log.d("Unity", "-->onResume,"+width+","+height);	
		
		// Unity receives "width/height", for example "1080/1920". If the send throws, a second
		// send is tried with "0/0".
		try{
		    UnityPlayer.UnitySendMessage(GameObjName, "onScreenWH", Integer.toString(width)+"/"+Integer.toString(height)); 
		}catch(Exception e){
		    UnityPlayer.UnitySendMessage(GameObjName, "onScreenWH", Integer.toString(0)+"/"+Integer.toString(0));  
		}
		
		
	}

	@Override 
    public void onConfigurationChanged(Configuration newConfig) 
	{ 
		 super.onConfigurationChanged(newConfig); 
		// Sends the new screen size
		 Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics ();
			display.getMetrics(outMetrics);	
			    int width = outMetrics.widthPixels;
			    int height = outMetrics.heightPixels;

		 
		 try{
			    // Same "width/height" format as onResume, but sent to onScreenCWH so the game can
			    // tell a rotation or resize from a resume.
			    UnityPlayer.UnitySendMessage(GameObjName, "onScreenCWH", Integer.toString(width)+"/"+Integer.toString(height)); 
			}catch(Exception e){
			    UnityPlayer.UnitySendMessage(GameObjName, "onScreenCWH", Integer.toString(0)+"/"+Integer.toString(0));  
			}
		 
	
		}
	@Override
    protected void onPause ()
	{		
		Log.d("Unity", "-->onPause Start");

		if (rewardedVideoAd != null)
			rewardedVideoAd.pause(this);

		super.onPause ();	
		Log.d("Unity", "-->onPause");
	}

	@Override
	protected void onDestroy()
	{

		Log.d("Unity", "-->onDestroy Start");
		super.onDestroy ();


		// Nulling the field after unbinding keeps a second pass through here from releasing the
		// connection again.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
			mServiceConn = null;
		}

		// The helper is disposed before the reference is dropped so it can release its own billing
		// resources.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}


		if (rewardedVideoAd != null)
			rewardedVideoAd.destroy(this);


		Log.d("Unity", "-->onDestroy Start");
	}


	/**
	 * Forwards each message to the activity's private handleMessage. The message is dropped if the
	 * activity has already been collected.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PlugInGAB> mActivity;

		public MyHandler(PlugInGAB activity) {
			mActivity = new WeakReference<PlugInGAB>(activity);
		}

		@Override
		public void handleMessage(Message msg) 
		{

			PlugInGAB activity = mActivity.get();
			Log.d("Unity", "-->handleMessage");			
			if(activity != null)
				activity.handleMessage(msg);

		}
	}

	public static void chargeResult(int count)
	{
	}

	/**
	 * MSG_CHARGE is the only case, and it does nothing. Any exception is logged and swallowed.
	 */
	private void handleMessage(Message msg) {
		try {

			switch (msg.what) {
			case MSG_CHARGE:
				break;
			}
		}
		catch(Exception E)
		{
			Log.d("Unity", " handle error ");		
		}
	}
		
		
	public MyHandler mHandler = null;


//Listener

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs once setup succeeds. It returns at once if the helper was disposed. On success it
		// walks ITEM_CODE in order and consumes only the first code with an owned purchase,
		// reports that code to Unity, then returns. So at most one item is recovered per query:
		// with codes a,b,c where b and c are owned, only b is handled.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d("UnityPlugIn", "Failed to query inventory : " + result);
				return;
			}
			else
			{
				Log.d("UnityPlugIn", "Query inventory was successful.");	

				for(int c=0; c<ITEM_CODE.length; c++)
				{
					// consume others purchase
					if (inventory.hasPurchase(ITEM_CODE[c])) {
						// The consume result goes to mConsumeFinishedListener, which reports again
						// only if this SKU equals buyCode; the message below is sent without
						// waiting for the consume to finish.
						mHelper.consumeAsync(inventory.getPurchase(ITEM_CODE[c]), mConsumeFinishedListener);
						
						//Send Class Name onPurchaseFinished
						UnityPlayer.UnitySendMessage(GameObjName, "onPurchaseFinished", ITEM_CODE[c]);
						return;   }
				}
			}

			
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On failure the store response code goes to Unity as onError. On success the item is
		// consumed only when its SKU matches buyCode, and Unity hears of the purchase only after
		// that consume succeeds.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)   {
			if (result.isFailure()) 
			{
				Log.d("UnityPlugIn", "Purchase Failed");
				purError(String.valueOf(result.getResponse()));
				return;
			}
			else
			{
				Log.d("UnityPlugIn", "Consume Enter");	
				if (purchase.getSku().equals(buyCode)){
					Log.d("UnityPlugIn", "Consume Start");	
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}	

			}

		}
	};

	//Consume
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Reports onPurchaseFinished only for a successful consume of the buyCode SKU. A failed
		// consume sends its response code through purError.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.d("UnityPlugIn", "Consume Sucess");			
				if (purchase.getSku().equals(buyCode)){
					UnityPlayer.UnitySendMessage(GameObjName, "onPurchaseFinished", buyCode);					
				}
			}
			else {
				purError(String.valueOf(result.getResponse()));
				// handle error
			}
		}
	};
	//ServiceConnection
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// mService stays null until this runs. CheckRecoveryPurchase and RequestSKUPrices then
			// throw a NullPointerException, which their own catch blocks absorb.
			mService = IInAppBillingService.Stub.asInterface(service);
		}


	};


	//function
	public void purError(String message)
	{
		// Every billing error reaches Unity through this single onError message.
		UnityPlayer.UnitySendMessage(GameObjName, "onError", message);
	}
	
	public void BillBinding()
	{
		// setPackage makes the intent explicit, which bindService requires on newer Android
		// releases.
		Intent serviceIntent =new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		
		
		// Binding is asynchronous; mService is assigned later in mServiceConn.onServiceConnected.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		Log.d("Unity", ">>> Initialize bind");
	}
	
	/**
	 * Binds the billing service, stores the key, and builds the helper with "0" when testing and
	 * "1" otherwise. It then splits the item codes and starts setup. The setup outcome is reported
	 * before success is checked, so Unity hears of failures too. Only a successful setup goes on
	 * to query the inventory.
	 */
	public void Initialize(String base64EncodedPublicKey, boolean Testing
			, boolean isLog, String itemCodes ,boolean isVerifySvr)
	{
		Log.d("Unity", ">>> Initialize 1.27");

		BillBinding();
		
		

		mPublicKey = base64EncodedPublicKey;
		mHelper = new IabHelper(this, base64EncodedPublicKey,(Testing ? "0" : "1"));

		mHelper.enableDebugLogging(isLog);
		mHelper.isVerifySvr = isVerifySvr;

		// For example "a,b" gives ["a","b"]. Nothing is trimmed, so "a, b" yields " b" with a
		// leading space.
		ITEM_CODE = itemCodes.split(",");

		Log.d("Unity", ">>> Helper Init");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				Log.d("Unity", ">>> onSetupFinished call");

				UnityPlayer.UnitySendMessage(GameObjName, "onSetupFinished" , String.valueOf(result.getResponse()));

				
				if (!result.isSuccess()) 
				{
					return;
				}
				
				Log.d("Unity", ">>> query mGot..");
				mHelper.queryInventoryAsync(mGotInventoryListener);
				
			}
		});
	}
	
	
	/**
	 * Synchronously asks the bound service, using API version 3, for owned in-app purchases. Each
	 * one is consumed by its purchaseToken without telling Unity. Any exception stops the loop and
	 * is printed, and items consumed before it stay consumed.
	 */
	public void CheckRecoveryPurchase()
	{

		Bundle ownedItems;
		try {
			ownedItems = mService.getPurchases(3, getPackageName(),
					"inapp", null);
			// A response code of 0 means success in the billing service's Bundle replies.
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				String[] ConsumeToken;
				ConsumeToken = new String[ownedSkus.size()];
				//Consume
				for(int i=0; i<ownedSkus.size(); i++)
				{
					String purchaseData = ownedSkus.get(i);

					JSONObject jo = new JSONObject(purchaseData);
					ConsumeToken[i] = jo.getString("purchaseToken");

					mService.consumePurchase(3, getPackageName(),ConsumeToken[i]);
				}
			}}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	



	/**
	 * Stores buyCode and sets isPurchaseProcess so onActivityResult hands the result to the
	 * helper, then starts the flow and tells Unity. If the helper throws IllegalStateException,
	 * the method retries itself. Starting from 0, failures push PurchaseCount to 6 across seven
	 * attempts, then "11" is sent. A successful launch resets the count. After giving up it stays
	 * at 6, so the next failure reports "11" at once.
	 */
	public void PurchaseItem(String SKU_CODE){
		Log.d("Unity", ">> Enter PurchaseItem--"+Integer.toString(PurchaseCount));

		try {
			isPurchaseProcess = true;
			buyCode = SKU_CODE;

			mHelper.launchPurchaseFlow(this, SKU_CODE, RC_REQUEST,
					mPurchaseFinishedListener);			
			
			UnityPlayer.UnitySendMessage(GameObjName, "onPurchaseStart", SKU_CODE);					
			
			PurchaseCount = 0;

		}
		catch(IllegalStateException e1)
		{
			// flagEndAsync clears the helper's in-progress flag so the retry below can start a new
			// flow.
			mHelper.flagEndAsync();
		
            
			if( PurchaseCount > 5 )
			{
				UnityPlayer.UnitySendMessage(GameObjName, "onError", "11");	
				return;
			}

			PurchaseCount++;
			PurchaseItem(SKU_CODE);

		}

	}
	
	
	//request SKU prices
	public void RequestSKUPrices() {
		
		// The reply is built as "sku;price" pairs joined by ":", for example "gold;1.00:gem;2.00".
		// A non-zero response or an early exception leaves this empty. An exception partway
		// through keeps the pairs already added. The string is sent to Unity in every case.
		String reval= "";

		Log.d("Unity", ">> Enter RequestSKUPrices");

		try {
			    ArrayList<String> skuList = new ArrayList<String> ();


			for(int c=0; c<ITEM_CODE.length; c++){
					skuList.add(ITEM_CODE[c]);
			}	
			
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			
			// A blocking call into the bound service that runs on the caller's thread.
			Bundle skuDetails = mService.getSkuDetails(3, 
			                       getPackageName(), "inapp", querySkus);
			  
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				Log.d("Unity", ">> Enter RequestSKUPrices Enter ");
			   ArrayList<String> responseList
			      = skuDetails.getStringArrayList("DETAILS_LIST");
			  
			   for (int i = 0; i < responseList.size(); ++i) {
			      String thisResponse = responseList.get(i);
			      JSONObject object = new JSONObject(thisResponse);
			      String sku = object.getString("productId");
			      String price = object.getString("price");
			      
			      // The separator goes before every pair except the first, so there is none at
			      // either end.
			      if( i > 0)
			    	reval+=":";
			      
			      reval+=sku+";"+price;
			      
			   }
			}
			
			Log.d("Unity", ">> RequestSKUPrices prices : "+response);
			Log.d("Unity", ">> RequestSKUPrices prices : "+reval);
		}
		catch (Exception e) {
			e.printStackTrace();
			
			Log.d("Unity", ">> Enter PurchaseItem Error "+e.toString());
		}
		
		
		UnityPlayer.UnitySendMessage(GameObjName, "onRecivedSKUPrice", reval);								

		
	}

	int PurchaseCount = 0;
	/**
	 * Set by PurchaseItem and cleared in onActivityResult only when the helper does not claim the
	 * result.
	 */
	boolean isPurchaseProcess = false;
//Add For Unity Only
	public void SetSendMessageObjectName(String Name)
	{

		GameObjName = Name;

	}
	
	//
	//
	// GET NATION
	public String GetCountryID()
	{
        Log.d("Unity", ">> Enter GetCountryID 555**");
		// "Noo" is returned only if the telephony lookup throws. Otherwise the network's ISO
		// country code is returned, which can be empty with no network.
		String str = "Noo";

		try{

		    TelephonyManager TM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Log.d("Unity", ">> Enter ...1");
			str = TM.getNetworkCountryIso();
			 Log.d("Unity", ">> Enter ...2");
		}
		catch(Exception e)
		{

			Log.d("Unity", "Err"+e.getMessage());
		}

		Log.d("Unity", "ID:"+str);
		
	    return  str;
	}
	
	//
	//
	// App Is Install
	
	public boolean IsInstallApp(String packageName)
	{
		// An installed package with no launcher activity also yields null, so it counts as not
		// installed.
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);  
		boolean isInstall = (intent == null) ? false : true;  
				
		return isInstall;		
	}
	
	
	// screen size
	//
	public float GetScreenWidth()
	{	
		// Size of the default display in pixels, returned as a float for the Unity side.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		return size.x;
	}
	public float GetScreenHeight()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		return size.y;
	}
	//-----------------------
	//
	// set Orientation
	// 
	public void SetOrientation(boolean isPortrait)
	{
		Log.d("Unity", "SetOri"+isPortrait);
		// The sensor variants let the screen follow the device between both portrait, or both
		// landscape, directions.
		if(isPortrait == true){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		
	}
	
	
	/**
	 * Only stores the ad unit and test flag; no ad is requested until ADM_loadRewardedVideoAd.
	 */
	public void  ADM_InitAd(String UnitIDP, boolean TestingP)
	{
		UnitID = UnitIDP;
		Testing = TestingP;
		reloadCount =0;
		Log.d(logTag, "ADM_InitAd :"+UnitIDP+":"+TestingP);

	}
	
	
	/**
	 * On the UI thread it fetches the shared ad instance and attaches a fresh listener that
	 * forwards ad events to Unity under the names below. Completion and leaving the app are only
	 * logged. The test flag chooses between a request with test devices and a plain one.
	 */
	public void ADM_loadRewardedVideoAd () 
	{

		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(gabContext);				
				rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

					@Override 
					public void onRewardedVideoAdLoaded() {

						Log.d(logTag, "onRewardedVideoAdLoaded !!!!");
						UnityPlayer.UnitySendMessage(GameObjName, "ADM_onRewardedVideoAdLoaded",  " ");
					}

					@Override 
					public void onRewardedVideoAdOpened() {

						Log.d(logTag, "onRewardedVideoAdOpened !!");
						UnityPlayer.UnitySendMessage(GameObjName, "ADM_OnAdOpening",  " ");
					}

					@Override 
					public void onRewardedVideoStarted() {
						Log.d(logTag, "onRewardedVideoStarted !!");
						UnityPlayer.UnitySendMessage(GameObjName, "ADM_OnAdStarted",  " ");
					}

					@Override 
					public void onRewardedVideoCompleted() {
						Log.d(logTag, "onRewardedVideoCompleted !!");
					}

					@Override 
					public void onRewarded(RewardItem reward) {
						Log.d(logTag, "onRewarded !! : "+reward.getType()+" : "+reward.getAmount());
						// Only the reward amount goes to Unity, as a decimal string; the reward
						// type is logged.
						UnityPlayer.UnitySendMessage(GameObjName, "ADM_onRewarded",  Integer.toString(reward.getAmount()));
					}

					@Override 
					public void onRewardedVideoAdClosed() {

						Log.d(logTag, "onRewardedVideoAdClosed !!!!");
						UnityPlayer.UnitySendMessage(GameObjName, "ADM_OnAdClosed",  " ");
					}

					@Override 
					public void onRewardedVideoAdLeftApplication() {
						Log.d(logTag, "onRewardedVideoAdLeftApplication !!");
					}

					@Override 
					public void onRewardedVideoAdFailedToLoad(int errorCode) {

						Log.d(logTag, "Rewarded Video Ad  Load Failed !!!!: " + errorCode);
						UnityPlayer.UnitySendMessage(GameObjName, "ADM_onRewardedVideoAdFailedToLoad",  Integer.toString(errorCode));


					}
				});

				// Test mode registers two test devices: a fixed id, and the current device's id,
				// formed as the uppercase MD5 hex of its ANDROID_ID.
				if (Testing) {
					// real Device
					String android_id = Settings.Secure.getString(gabContext.getContentResolver(),   Settings.Secure.ANDROID_ID); 
					Log.d(logTag, "ADM_loadRewardedVideoAd Test :"+MD5(android_id).toUpperCase());
					PublisherAdRequest request = new PublisherAdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB") 			
							.addTestDevice(MD5(android_id).toUpperCase())
							.build(); 

					Log.d(logTag, "ADM_loadRewardedVideoAd ID 2:"+request.toString()+":"+UnitID);

					rewardedVideoAd.loadAd(UnitID, request);

				}
				else
				{
					PublisherAdRequest request = new PublisherAdRequest.Builder().build();
					rewardedVideoAd.loadAd(UnitID, request);									
				}


			}});
	}


	/**
	 * If an ad is loaded it is shown. Otherwise Unity gets ADM_onShowFail and a new load starts,
	 * so a later call can succeed.
	 */
	public void ADM_showRewardedVideo () 
	{
		reloadCount =0;
		runOnUiThread(new Runnable(){
			@Override
			public void run(){

				if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {

					Log.d(logTag, "ADM_showRewardedVideo");
					rewardedVideoAd.show();

				}
				else
				{
					UnityPlayer.UnitySendMessage(GameObjName, "ADM_onShowFail",  "");
					ADM_loadRewardedVideoAd();
				}
			}
		});
	}


	/**
	 * Each digest byte becomes two lowercase hex digits; byte 0x0A gives "a", padded to "0a". The
	 * text uses the platform default charset. An empty string is returned if MD5 is unavailable.
	 */
	public String MD5(String text) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				String hex=Integer.toHexString(array[i] & 0xFF);
				while(hex.length()<2)
					hex="0"+hex;
				sb.append(hex);
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			Log.d("md5",e.getMessage());
		}
		return "";
	}

	/**
	 * During a purchase the helper sees the result first. If it declines, the flag is cleared and
	 * a direct purchase result for code 1001 is checked and reported. Sign-in and file-picker
	 * results are handled independently of that, and super is always called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if(isPurchaseProcess == true){
			
		  if (!mHelper.handleActivityResult(requestCode, resultCode, data))         {
			isPurchaseProcess = false;
			// not handled, so handle it ourselves
			

			if(requestCode == 1001){//
			// We have a response code
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// If purchase is successful, report the product to Unity
			if (resultCode == RESULT_OK) {
				// The purchase is reported only when its data verifies against the key given to
				// Initialize.
				if (!verifyPurchaseSignature(purchaseData, dataSignature)) {
					Log.d("UnityPlugIn", "Purchase signature verification failed.");
					UnityPlayer.UnitySendMessage(GameObjName, "onError", "Purchase signature verification failed.");
				}
				else
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");					

					UnityPlayer.UnitySendMessage(GameObjName, "onPurchaseFinished", sku);
					Log.d("UnityPlugIn", "You have bought the " + sku +". Excellent choice!");

				}
				catch (JSONException e) {
					Log.d("UnityPlugIn", "Failed to parse purchase data.");					
					UnityPlayer.UnitySendMessage(GameObjName, "onError", e.toString());
					e.printStackTrace();

				}
			}
			}
			
		  }
		}
		
		
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				handleSignInResult(data);
			}
			else
				UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSignINResult", "false");
		}
		else if (requestCode == REQUEST_CODE_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK && data != null)
			openFileFromFilePicker(data.getData());

		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The stored key is decoded from base64 as an X.509 RSA public key. The SHA1withRSA signature
	 * is then checked over the purchase JSON bytes. Any missing input or any exception counts as a
	 * failed check.
	 */
	private boolean verifyPurchaseSignature(String signedData, String signature) {
		if (mPublicKey == null || signedData == null || signature == null)
			return false;
		try {
			byte[] keyBytes = Base64.decode(mPublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.d("UnityPlugIn", "Signature check error: " + e.toString());
			return false;
		}
	}




	/**************************************************************************************************************************************

		GOOGLE DRIVE API

	 **************************************************************************************************************************************/


	private static final int REQUEST_CODE_SIGN_IN = 1;
	private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;

	//각 구글 계정 로그 인 key 값을 사용하여 구글 계정과의 연결을 맺는다.
	public void requestSignIn() {
		Log.d(logTagDv, "Requesting sign-in");
		// The DRIVE_FILE scope limits Drive access to files this app created or the user opened
		// with it.
		GoogleSignInClient client = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build());
		startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
	}

	//계정을 연결 결과를 처리
	public void handleSignInResult(Intent result) {
		// On success it builds a Drive client with an OAuth credential for the chosen account. The
		// root URL can be overridden by the drive.root.url system property. Creating
		// mDriveServiceHelper is what makes isGDR_SignIN true and enables the other Drive calls.
		GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(googleAccount -> {
			Log.d(logTagDv, "Signed in as " + googleAccount.getEmail());
			// Use the authenticated account to sign in to the Drive service.
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(PlugInGAB.this, Collections.singleton(DriveScopes.DRIVE_FILE));
			credential.setSelectedAccount(googleAccount.getAccount());
			Drive googleDriveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).setApplicationName("Drive API Migration").build();
			mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
			UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSignINResult", "true");
		}).addOnFailureListener(exception -> {UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSignINResult", "false");Log.e(logTagDv, "Unable to sign in.", exception);});
	}

	public boolean isGDR_SignIN()
	{
		Log.d(logTagDv, "isGDR_SignIN ......");

		// Signed in here means only that a Drive helper has been built in this activity's
		// lifetime.
		return mDriveServiceHelper != null;
	}

	//파일 피커를 연다
	public void openFilePicker() {
		if (mDriveServiceHelper != null) {
			Log.d(logTagDv, "Opening file picker.");
			// The picker's result arrives in onActivityResult under REQUEST_CODE_OPEN_DOCUMENT.
			Intent pickerIntent = mDriveServiceHelper.createFilePickerIntent();
			startActivityForResult(pickerIntent, REQUEST_CODE_OPEN_DOCUMENT);
		}
	}

	//피커에서 고른 파일의 이름과 내용을 읽는다
	public void openFileFromFilePicker(Uri uri) {
		if (mDriveServiceHelper != null) {
			Log.d(logTagDv, "Opening " + uri.getPath());
			mDriveServiceHelper.openFileUsingStorageAccessFramework(getContentResolver(), uri)
					.addOnSuccessListener(nameAndContent -> {
						// Only the content is sent to Unity; the file name is dropped. A failure
						// sends an empty string.
						String content = nameAndContent.second;
						UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnLoadResult", content);
					})
					.addOnFailureListener(exception -> {Log.e(logTagDv, "Unable to open file from picker.", exception);UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnLoadResult", "");});
		}
	}

	//파일 생성
	public void createFile(String newfile) {
		// Looks up files with the given name and deletes any matches. A fresh file is then created
		// through createDeleteEndCallback. Both success listeners receive the same query result. A
		// failed query reports "false" and creates nothing.
		if (mDriveServiceHelper != null) {
			Log.d(logTagDv, "Creating a file.");
			mDriveServiceHelper.queryFilesByName(newfile)
					.addOnSuccessListener(fileList -> {
						Log.d(logTagDv, "Creating Delete Enter.");
						if(fileList != null && fileList.getFiles().size() > 0)
						{
							Log.d(logTagDv, "Creating Delete Enter. -----1");
							mDriveServiceHelper.deleteFilesByName(fileList.getFiles());
						}})
					.addOnSuccessListener(fileList -> {createDeleteEndCallback(newfile);})
					.addOnFailureListener(exception ->{Log.e(logTagDv, "Unable to query files.", exception);UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnCreateResult", "false");});
		}
	}
	public void createDeleteEndCallback(String newfile)
	{
		// A failed creation reports "false". Otherwise createCallBack decides the result from the
		// returned file.
		mDriveServiceHelper.createFile(newfile).addOnSuccessListener(file -> {createCallBack(file);}).addOnFailureListener(exception -> {Log.e(logTagDv, "Couldn't create file.", exception);UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnCreateResult", "false");});
	}

	public void createCallBack(File file)
	{
		if (mDriveServiceHelper != null) {
			if(file == null)
			{
				Log.e(logTagDv, "Couldn't create file. <> createCallBack");
				UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnCreateResult", "false");
			}
			else
			{
				// The new file becomes the target of later readFile and saveFile calls.
				mLoadSaveFile = file;
				Log.d(logTagDv, "Reading file " + file);
				UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnCreateResult", "true");
			}
		}
	}

	public void readFile() {
		// Does nothing, and sends nothing to Unity, unless signed in with a target file chosen.
		if (mDriveServiceHelper != null && mLoadSaveFile != null) {
			Log.d(logTagDv, "Reading file <> readFile() ");
			mDriveServiceHelper.readFile(mLoadSaveFile.getId())
					.addOnSuccessListener(nameAndContent -> {
						String content = nameAndContent.second;

						UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnLoadResult", content);
					})
					.addOnFailureListener(exception ->{ Log.e(logTagDv, "Couldn't read file.", exception); UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnLoadResult", "");});
		}
	}

	public void saveFile(String content) {
		if (mDriveServiceHelper != null && mLoadSaveFile != null) {
			Log.d(logTagDv, "Saving " + mLoadSaveFile.getId());
			String fileName = mLoadSaveFile.getName();
			// After a successful save, verifyFile reads the file back. Unity gets "true" only when
			// the stored text matches exactly; otherwise it gets an empty string.
			mDriveServiceHelper.saveFile(mLoadSaveFile.getId(), fileName, content)
					.addOnSuccessListener(unused -> {verifyFile(content);})
					.addOnFailureListener(exception -> {
						UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSaveResult", "");
						Log.e(logTagDv, "Unable to save file via REST.", exception);
					});
		}
	}
	public void verifyFile(String saveContents) {
		if (mDriveServiceHelper != null) {
			Log.d(logTagDv, "veryfiy file <> ");
			mDriveServiceHelper.readFile(mLoadSaveFile.getId())
					.addOnSuccessListener(nameAndContent -> {
						String content = nameAndContent.second;			

						// Requires an exact string match; for example, a trailing newline added on
						// either side counts as a failure.
						if(saveContents.equals(content))
							UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSaveResult", "true");
						else{
							Log.e(logTagDv, "file verify Fail .....");
							UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSaveResult", "");
						}
					})
					.addOnFailureListener(exception ->{ Log.e(logTagDv, "Couldn't read file. (verify)", exception);UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnSaveResult", "");} );
		}
	}

	/**
	 * Only logs the names, one per line; nothing is sent to Unity.
	 */
	public void query() {
		if (mDriveServiceHelper != null) {
			Log.d(logTagDv, "Querying for files.");
			mDriveServiceHelper.queryFiles()
					.addOnSuccessListener(fileList -> {
						StringBuilder builder = new StringBuilder();
						for (File file : fileList.getFiles()) {
							builder.append(file.getName()).append("\n");
						}
						String fileNames = builder.toString();
						Log.d(logTagDv, "Files:\n" + fileNames);               })
					.addOnFailureListener(exception -> Log.e(logTagDv, "Unable to query files.", exception));
		}
	}

	public void queryByName(String searchValue) {
		if (mDriveServiceHelper != null) {
			Log.d(logTagDv, "Querying for files.");
			mDriveServiceHelper.queryFilesByName(searchValue).addOnSuccessListener(fileList -> {
				if(fileList != null && fileList.getFiles().size() > 0) {
					// The first match becomes the target file, and any other files with the same
					// name are ignored.
					mLoadSaveFile = fileList.getFiles().get(0);
					UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnQueryResult", "true");
				}
				else {
					UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnQueryResult", "false");
					Log.e(logTagDv, "Unable to find the file via REST.");
				}})
			.addOnFailureListener(exception -> {Log.e(logTagDv, "Unable to query files.", exception);UnityPlayer.UnitySendMessage(GameObjName, "GDR_OnQueryResult", "false");});
		}
	}
}
