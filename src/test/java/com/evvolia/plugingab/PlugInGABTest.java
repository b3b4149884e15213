/*
 * Tests launch PlugInGAB with PlugInGABStart.launch, drive it through direct calls, phone actions
 * and reflective calls, and check the messages it sends to Unity, the purchases left in
 * PlayBillingService and the activity's state. Each test gets a fresh launch with object name Game
 * and two products, gem at $1 and coin at $2; says settles the main looper before checking, so
 * answers from background threads have arrived. DriveServer is stopped after each test.
 */
package com.evvolia.plugingab;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static com.evvolia.plugingab.PlugInGABStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The jobs through PlugInGAB as the start launches it, with the error paths that they rest on.
@RunWith(RobolectricTestRunner.class)
public class PlugInGABTest
{
	/**
	 * key signs purchases that verify against the public key given to Initialize; other signs
	 * purchases that must fail that check.
	 */
	KeyPair key, other;

	@Before
	public void setUp() throws Exception
	{
		launch();
		plugin.SetSendMessageObjectName("Game");
		billing.setProduct("gem", "$1");
		billing.setProduct("coin", "$2");
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	@After
	public void tearDown() { drive.stop(); }

	/**
	 * Each expected message is looked up with the Game. prefix set in setUp; a failure shows every
	 * message received.
	 */
	static void says(String... messages) throws Exception
	{
		settle();
		for (String message : messages)
			assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game." + message));
	}

	void initialize() throws Exception
	{
		// The public key goes in as base64 of its X.509 encoding, the form IabHelper decodes with
		// X509EncodedKeySpec.
		plugin.Initialize(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()), true, true, "gem,coin", false);
		settle();
	}

	// the store holds a purchase of sku, signed with signer
	static void own(String sku, PrivateKey signer) throws Exception
	{
		// Leaves signer as the seller key, so later purchases in the test are signed with it too;
		// getBuyIntent selects sku and answerPurchase records it as owned.
		billing.sellWith(signer);
		billing.getBuyIntent(3, "", sku, "inapp", "");
		billing.answerPurchase(new Intent());
	}

	/**
	 * The skus still owned, in purchase order.
	 */
	static List<String> owned() { return billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"); }

	static RewardedVideoAd ad() throws Exception
	{
		// rewardedVideoAd is private, so it is read by reflection.
		Field ad = PlugInGAB.class.getDeclaredField("rewardedVideoAd");
		ad.setAccessible(true);
		return (RewardedVideoAd) ad.get(plugin);
	}

	@Test
	public void screenSizeOnResumeAndRotation() throws Exception
	{
		controller.pause().resume();
		phone("rotate", null, null);
		says("onScreenWH(320/470)", "onScreenCWH(470/320)");
		assertEquals("470.0/320.0", plugin.GetScreenWidth() + "/" + plugin.GetScreenHeight());
	}

	@Test
	public void objectNameOrientationCountryInstalledAppAndMd5() throws Exception
	{
		plugin.SetSendMessageObjectName("Hud");
		controller.pause().resume();
		assertTrue(UnityPlayer.messages.contains("Hud.onScreenWH(320/470)"));
		plugin.SetOrientation(true);
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, plugin.getRequestedOrientation());
		plugin.SetOrientation(false);
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, plugin.getRequestedOrientation());
		phone("country", "kr", null);
		assertEquals("kr", plugin.GetCountryID());
		phone("installed", "com.example.game", null);
		assertTrue(plugin.IsInstallApp("com.example.game"));
		assertFalse(plugin.IsInstallApp("com.example.other"));
		assertEquals("5d41402abc4b2a76b9719d911017c592", plugin.MD5("hello"));
	}

	@Test
	public void setupConsumesAnOwnedItemButNotABadlySignedOne() throws Exception
	{
		// gem verifies and is consumed during setup; coin, signed with other, fails verification,
		// is skipped and stays owned.
		own("gem", key.getPrivate());
		own("coin", other.getPrivate());
		initialize();
		says("onSetupFinished(0)", "onPurchaseFinished(gem)");
		assertEquals(List.of("coin"), owned());
	}

	@Test
	public void withoutBillingServiceSetupFailsAndPurchaseGivesUp() throws Exception
	{
		// With the action unbindable bindService returns false, so setup reports 3.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		initialize();
		plugin.PurchaseItem("gem");
		says("onSetupFinished(3)", "onError(11)");
	}

	@Test
	public void purchaseCancelledBadlySignedAndSold() throws Exception
	{
		initialize();
		// No seller key is set yet, so the purchase screen cancels with response 1 and the plugin
		// reports onError(1).
		plugin.PurchaseItem("gem");
		phone("purchase", null, null);
		says("onPurchaseStart(gem)", "onError(1)");
		assertFalse(UnityPlayer.messages.contains("Game.GDR_OnSignINResult(false)"));
		// gem is sold but signed with other, so verification fails with -1003 and gem stays owned,
		// as the last check expects.
		billing.sellWith(other.getPrivate());
		plugin.PurchaseItem("gem");
		phone("purchase", null, null);
		says("onError(-1003)");
		billing.sellWith(key.getPrivate());
		plugin.PurchaseItem("coin");
		phone("purchase", null, null);
		says("onPurchaseFinished(coin)");
		assertEquals(List.of("gem"), owned());
	}

	@Test
	public void busyHelperIsRetried() throws Exception
	{
		initialize();
		plugin.PurchaseItem("gem");
		// The second purchase is asked for while the first purchase flow still waits for its
		// result.
		plugin.PurchaseItem("coin");
		says("onPurchaseStart(coin)");
		assertFalse(UnityPlayer.messages.contains("Game.onError(11)"));
	}

	@Test
	public void pricesAndRecovery() throws Exception
	{
		initialize();
		plugin.RequestSKUPrices();
		says("onRecivedSKUPrice(gem;$1:coin;$2)");
		own("gem", key.getPrivate());
		own("coin", key.getPrivate());
		plugin.CheckRecoveryPurchase();
		assertTrue(owned().isEmpty());
	}

	@Test
	public void resultThatTheHelperDoesNotTakeIsVerified() throws Exception
	{
		initialize();
		billing.sellWith(key.getPrivate());
		plugin.PurchaseItem("gem");
		Intent data = new Intent();
		billing.answerPurchase(data);
		// 1001 and -1 (RESULT_OK) go straight to onActivityResult with the purchase data that
		// answerPurchase filled.
		shadowOf(plugin).callOnActivityResult(1001, -1, data);
		says("onPurchaseFinished(gem)");
		plugin.PurchaseItem("gem");
		// Replacing the signature with AAAA makes verification fail.
		shadowOf(plugin).callOnActivityResult(1001, -1, data.putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
		says("onError(Purchase signature verification failed.)");
	}

	@Test
	public void rewardedVideo() throws Exception
	{
		plugin.ADM_InitAd("", false);
		plugin.ADM_loadRewardedVideoAd();
		says("ADM_onRewardedVideoAdFailedToLoad(1)");
		plugin.ADM_InitAd("unit", true);
		plugin.ADM_showRewardedVideo();
		says("ADM_onShowFail()", "ADM_onRewardedVideoAdLoaded( )");
		plugin.ADM_showRewardedVideo();
		says("ADM_OnAdOpening( )", "ADM_OnAdStarted( )", "ADM_onRewarded(10)", "ADM_OnAdClosed( )");
		controller.pause();
		assertTrue(ad().paused);
	}

	@Test
	public void destroyUnbindsBillingAndDestroysTheAd() throws Exception
	{
		initialize();
		plugin.ADM_InitAd("unit", false);
		plugin.ADM_loadRewardedVideoAd();
		ServiceConnection billingConnection = plugin.mServiceConn;
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(billingConnection));
		assertNull(plugin.mHelper);
		assertTrue(ad().destroyed);
	}

	static void call(String method, String arg) throws Exception
	{
		// A null arg calls the method with no arguments.
		PlugInGABStart.call(method, arg == null ? List.of() : List.of(arg));
		settle();
	}

	static void signIn(String email) throws Exception
	{
		call("requestSignIn", null);
		phone("signIn", email, null);
		settle();
	}

	@Test
	public void signInCancelledThenDone() throws Exception
	{
		// A null email answers the sign-in screen with RESULT_CANCELED.
		signIn(null);
		says("GDR_OnSignINResult(false)");
		assertFalse(plugin.isGDR_SignIN());
		signIn("me@example.com");
		says("GDR_OnSignINResult(true)");
		assertTrue(plugin.isGDR_SignIN());
	}

	@Test
	public void saves() throws Exception
	{
		signIn("me@example.com");
		call("createFile", "save");
		call("saveFile", "level 3");
		call("createFile", "other");
		call("queryByName", "save");
		call("readFile", null);
		call("queryByName", "missing");
		says("GDR_OnCreateResult(true)", "GDR_OnSaveResult(true)", "GDR_OnQueryResult(true)", "GDR_OnLoadResult(level 3)", "GDR_OnQueryResult(false)");
		call("createFile", "save");
		call("query", null);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityGoogleDrive");
		assertEquals("Files:\nother\nsave\n", logs.get(logs.size() - 1).msg);
		UnityPlayer.messages.clear();
		// With DriveServer stopped, the four Drive calls below fail and each job answers its
		// failure message.
		drive.stop();
		call("readFile", null);
		call("saveFile", "lost");
		call("queryByName", "save");
		call("createFile", "save");
		says("GDR_OnLoadResult()", "GDR_OnSaveResult()", "GDR_OnQueryResult(false)", "GDR_OnCreateResult(false)");
	}

	@Test
	public void pickedDocumentIsRead() throws Exception
	{
		signIn("me@example.com");
		call("openFilePicker", null);
		phone("pick", "example/picked.txt", null);
		says("GDR_OnLoadResult(level 1, hero Bo\n)");
		call("openFilePicker", null);
		shadowOf(plugin).receiveResult(shadowOf(plugin).getNextStartedActivity(), -1, new Intent().setData(Uri.parse("content://none")));
		says("GDR_OnLoadResult()");
	}
}
