// The start: plays Unity and the phone's user (README.md). It launches PlugInGAB through Robolectric on a phone set up
// with the stand-ins, runs the calls file named by -Dcalls and prints each return value and each message.
package com.evvolia.plugingab;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DriveServer;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test under Robolectric so that an Android framework is present; PlugInGABTest
 * imports the static fields and helpers below and reuses them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugInGABStart
{
	/**
	 * The billing service, the DriveServer, the activity's controller and the activity itself;
	 * launch refills all four, and phone and call read them.
	 */
	static PlayBillingService billing;
	static DriveServer drive;
	static ActivityController<PlugInGAB> controller;
	static PlugInGAB plugin;

	static void launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Stores a fixed Android ID in the secure settings before the activity is built, so the
		// value is already there when the activity is created.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		billing = new PlayBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binding with exactly this action and package, as IabHelper.startSetup does, connects to
		// the PlayBillingService object instead of failing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
		drive = new DriveServer();
		// Publishes DriveServer's root URL as the system property drive.root.url before the
		// activity exists.
		System.setProperty("drive.root.url", drive.rootUrl());
		// messages is static and outlives a launch; clearing it keeps an earlier test's messages
		// out of this one's checks.
		UnityPlayer.messages.clear();
		// setup takes the activity through create, start and resume, so it is in the foreground
		// when launch returns.
		controller = Robolectric.buildActivity(PlugInGAB.class).setup();
		plugin = controller.get();
	}

	// runs the main thread until the asynchronous answers have stopped for two seconds
	static void settle() throws InterruptedException
	{
		long quietSince = System.currentTimeMillis();
		// seen starts at -1, so the first count always restarts the two-second window; a message
		// that arrives 1.5 s in pushes the end to about 3.5 s.
		for (int seen = -1; System.currentTimeMillis() - quietSince < 2000; Thread.sleep(10)) {
			// Idling the main looper runs what background threads posted to it, such as
			// IabHelper's answers through its main-thread Handler.
			shadowOf(Looper.getMainLooper()).idle();
			int now = UnityPlayer.messages.size() + ShadowLog.getLogs().size();
			if (now != seen)
				quietSince = System.currentTimeMillis();
			seen = now;
		}
	}

	// what the phone's user and Android do
	static void phone(String action, String arg, String arg2) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowActivity screen = shadowOf(plugin);
		switch (action) {
		case "product": billing.setProduct(arg, arg2); break;
		case "country": shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(arg); break;
		case "installed":
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			// For arg com.example.game the activity is com.example.game.Main, given a
			// MAIN/LAUNCHER filter so the package shows as an installed, launchable app.
			ComponentName main = new ComponentName(arg, arg + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
			break;
		case "signIn": // with the account's email, or with none to cancel
			Intent account = arg == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, arg);
			// getNextStartedActivity takes the next started activity off Robolectric's queue, so
			// each call answers one started screen; a null arg gives RESULT_CANCELED with no data.
			screen.receiveResult(screen.getNextStartedActivity(), arg == null ? RESULT_CANCELED : RESULT_OK, account);
			break;
		case "purchase":
			Intent data = new Intent();
			// answerPurchase fills data and gives the result code; the request code is the one the
			// last startIntentSenderForResult used, as in IabHelper.launchPurchaseFlow.
			int resultCode = billing.answerPurchase(data);
			screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, resultCode, data);
			break;
		case "pick": // the documents app answers with the local file arg
			Uri document = Uri.parse("content://documents" + new File(arg).getAbsolutePath());
			shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(arg));
			shadowOf(app.getContentResolver()).setCursor(document, new BaseCursor() {
				public boolean moveToFirst() { return true; }
				// Every column answers the file name, which covers the DISPLAY_NAME query that
				// DriveServiceHelper makes on a picked document.
				public String getString(int column) { return new File(arg).getName(); }
				public void close() {}
			});
			screen.receiveResult(screen.getNextStartedActivity(), RESULT_OK, new Intent().setData(document));
			break;
		case "rotate":
			// Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so each rotate flips between
			// portrait and landscape before the change is delivered.
			RuntimeEnvironment.setQualifiers(app.getResources().getConfiguration().orientation == 1 ? "+land" : "+port");
			controller.configurationChange();
			break;
		case "pause": controller.pause(); break;
		case "resume": controller.resume(); break;
		case "destroy": controller.pause().stop().destroy(); break;
		default: throw new IllegalArgumentException("Unknown phone action @" + action);
		}
	}

	// a call as Unity makes it: the public method of that name and number of arguments
	static Object call(String name, List<String> args) throws Exception
	{
		// getMethods includes public methods inherited from Activity and lists them in no fixed
		// order, so when two overloads share a name and argument count either may be chosen.
		for (Method method : PlugInGAB.class.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.size())
				continue;
			Object[] values = args.toArray();
			for (int i = 0; i < values.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				// Only boolean parameters are converted, and Boolean.valueOf makes any word but
				// true (in any case) false; every other parameter gets the word as a String.
				values[i] = type == boolean.class ? Boolean.valueOf(args.get(i)) : args.get(i);
			}
			return method.invoke(plugin, values);
		}
		throw new IllegalArgumentException("No method " + name + " with " + args.size() + " arguments");
	}

	@Test
	public void run() throws Exception
	{
		launch();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			List<String> words = new ArrayList<String>();
			// A word is either a double-quoted run, taken without its quotes, or a run of
			// non-spaces; saveFile "level 3" gives saveFile and level 3.
			for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line); m.find();)
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			if (words.isEmpty() || words.get(0).startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			int logged = ShadowLog.getLogs().size();
			String name = words.remove(0);
			try {
				// A phone action takes at most two words; missing ones are null and extra ones are
				// ignored.
				if (name.startsWith("@"))
					phone(name.substring(1), words.size() > 0 ? words.get(0) : null, words.size() > 1 ? words.get(1) : null);
				else {
					Object result = call(name, words);
					if (result != null)
						System.out.println("= " + result);
				}
			} catch (InvocationTargetException e) {
				// An exception thrown inside the plugin method is printed and the run goes on; any
				// other exception, such as an unknown method or phone action, ends the run.
				System.out.println("! " + e.getCause());
			}
			settle();
			// Only entries logged since this line's call and starting with Files: are printed,
			// with line breaks flattened so each stays on one output line.
			for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logged, ShadowLog.getLogs().size()))
				if (item.msg.startsWith("Files:"))
					System.out.println("(log) " + item.msg.replace('\n', ' '));
		}
		// Reached only when every line has run; an exception that ends the run earlier skips this
		// stop.
		drive.stop();
	}
}
