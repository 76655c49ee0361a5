/*
 * Robolectric tests of the clocks activity and the static AndroidHelper calls it answers, each run
 * against a local HTTP server that serves the JSON config file at the extra_config address before
 * every test and is stopped after it. Most tests launch through Start.launch, which joins the
 * threads that the launch started and drains the main looper. They then call AndroidHelper, idle
 * the main looper so that posted UI work runs, and check fields, views, dialogs, started intents
 * and media players. Purchase tests feed activity results back through the billing helper.
 */
package ru.dalnoto.clocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import ru.dalnoto.clocks.host.SoundFiles;
import ru.dalnoto.clocks.host.Start;
import ru.dalnoto.clocks.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class ClocksTest {
	/**
	 * Paths.get resolves this against the working directory, so the tests must run from the
	 * project root.
	 */
	private static final String CONFIG = "stubs/extra_config.json";
	/**
	 * Set to null once a test has stopped it, which stopServer checks.
	 */
	private HttpServer server;

	/**
	 * A fresh server binds the same host and port for each test, so the previous one must already
	 * be stopped; otherwise creating it fails with the address in use.
	 */
	@Before
	public void serveConfig() throws Exception {
		server = Start.serveConfig(Files.readAllBytes(Paths.get(CONFIG)));
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * With the server stopped, the config address refuses connections; nulling the field keeps
	 * stopServer from stopping it a second time.
	 */
	private ActivityController<clocks> launchWithoutConfig() throws Exception {
		server.stop(0);
		server = null;
		return Start.launch();
	}

	@Test
	public void launchAddsTheAdsThatTheConfigAsksFor() throws Exception {
		clocks activity = Start.launch().get();
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		// The game frame is the first child of the content view and the banner layout the second,
		// so the banner is added after the game content.
		assertTrue(((FrameLayout)content.getChildAt(0)).getMeasureAllChildren());
		assertEquals(activity.adLayout, content.getChildAt(1));
		assertEquals(activity.adView, activity.adLayout.getChildAt(0));
		// 320x50 is the dp banner size on the default screen; wideScreenGetsLeaderboard expects
		// 728x90 on a wider one.
		assertEquals(320, activity.advSize.x);
		assertEquals(50, activity.advSize.y);
		// The launch is expected to leave a dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE, activity.getWindow().getDecorView().getSystemUiVisibility());
		assertFalse(activity.mIsPremium);
	}

	@Test
	public void launchGoesOnWhileTheConfigLoads() throws Exception {
		final CountDownLatch launched = new CountDownLatch(1);
		final CountDownLatch answered = new CountDownLatch(1);
		final AtomicBoolean afterLaunch = new AtomicBoolean();
		// The blocking handler replaces the normal context at the same path.
		String path = new URL(RuntimeEnvironment.getApplication().getString(R.string.extra_config)).getPath();
		server.removeContext(path);
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// Until launched is counted down, which the test does only after setup
					// returns, this blocks. If the activity waited for the config on the main
					// thread, setup would hang until this 5-second wait timed out, and afterLaunch
					// would be false.
					afterLaunch.set(launched.await(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
				}
				// A length of -1 sends no body, so the config arrives empty.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				answered.countDown();
			}
		});
		// Built directly rather than through Start.launch, which would join the config thread for
		// up to 2 seconds while the handler is still waiting.
		Robolectric.buildActivity(clocks.class).setup();
		launched.countDown();
		assertTrue(answered.await(5, TimeUnit.SECONDS));
		assertTrue(afterLaunch.get());
	}

	@Test
	public void unreachableConfigLeavesNoAds() throws Exception {
		clocks activity = launchWithoutConfig().get();
		assertNull(activity.adLayout);
		assertNull(ShadowDialog.getLatestDialog());
		// The answer stays "1", unlike the "0" that a config turning AdMob off gives: an
		// unreachable config leaves ads enabled but builds no banner.
		assertEquals("1", AndroidHelper.execCommand("getAdvStatus"));
	}

	@Test
	public void configWithAdsOffDisablesThem() throws Exception {
		// The edited config must bind the same address, so the default server is stopped first.
		server.stop(0);
		String json = new String(Files.readAllBytes(Paths.get(CONFIG)), "UTF-8");
		// The replacement matches only this exact text with one space. If the file is formatted
		// otherwise, nothing changes and the adEnabled check fails.
		server = Start.serveConfig(json.replace("\"enableAdMob\": true", "\"enableAdMob\": false").getBytes("UTF-8"));
		clocks activity = Start.launch().get();
		assertFalse(activity.adEnabled);
		assertEquals("0", AndroidHelper.execCommand("getAdvStatus"));
		assertNull(activity.adLayout);
	}

	@Test
	@Config(qualifiers = "w1100dp-h600dp-mdpi")
	public void wideScreenGetsLeaderboard() throws Exception {
		clocks activity = Start.launch().get();
		assertEquals(728, activity.advSize.x);
		assertEquals(90, activity.advSize.y);
	}

	@Test
	public void showAdmobPlacesShowsAndHidesTheBanner() throws Exception {
		clocks activity = Start.launch().get();
		// The fields are gravity, top, right, bottom and left margins, an unchecked 1.0 and a show
		// flag. Here center|bottom becomes CENTER_HORIZONTAL|BOTTOM with margins 10, 20, 30 and
		// 40, and flag 1 shows the banner.
		AndroidHelper.showAdmob("center|bottom,10,20,30,40,1.0,1");
		// The layout changes are expected only after the main looper runs.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.adLayout.getVisibility());
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, activity.adLayout.getGravity());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)activity.adLayout.getLayoutParams();
		assertEquals(40, params.leftMargin);
		assertEquals(10, params.topMargin);
		assertEquals(20, params.rightMargin);
		assertEquals(30, params.bottomMargin);

		// Show flag 0 hides the banner as GONE.
		AndroidHelper.showAdmob("center|bottom,0,0,0,0,1.0,0");
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(View.GONE, activity.adLayout.getVisibility());
	}

	@Test
	public void hideAdvsKeepsTheBannerHidden() throws Exception {
		clocks activity = Start.launch().get();
		AndroidHelper.hideAdvs(true);
		// Even with show flag 1, the earlier hideAdvs(true) keeps the banner GONE.
		AndroidHelper.showAdmob("center|bottom,0,0,0,0,1.0,1");
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(activity.adEnabled);
		assertEquals(View.GONE, activity.adLayout.getVisibility());
	}

	@Test
	public void calcCoordsAndScreenSize() throws Exception {
		Start.launch();
		assertEquals("320x470", AndroidHelper.getScreenSize());
		// On a 320x470 screen, center is per axis (160 for x, 235 for y). So x is 160 - 320/2 = 0,
		// and bottom-height is 470 - 50 = 420, where height is the 50-pixel banner height, not the
		// screen's.
		CPoint p = AndroidHelper.calcCoords("center-width/2,bottom-height");
		assertEquals(0, p.x);
		assertEquals(420, p.y);
		// With left 0 and top 0, x is 320 - 0*2 = 320 and y is 0 + 235 = 235.
		p = AndroidHelper.calcCoords("right-left*2,top+center");
		assertEquals(320, p.x);
		assertEquals(235, p.y);
	}

	@Test
	public void soundDuration() throws Exception {
		// Installed before launch so that the media player gets each sound's duration from the
		// file; tick.wav reads as 250 ms.
		SoundFiles.install();
		Start.launch();
		assertEquals(250, AndroidHelper.getMp3Duration("tick.wav"));
		// A missing file gives 0 rather than throwing.
		assertEquals(0, AndroidHelper.getMp3Duration("missing.wav"));
	}

	@Test
	public void playSoundFileLoopsWhenAskedToRepeat() throws Exception {
		SoundFiles.install();
		clocks activity = Start.launch().get();
		// The fields are file, volume and repeat flag: 0.5 sets the volume, and 1 makes the player
		// loop.
		AndroidHelper.playSoundFile("tick.wav,0.5,1");
		shadowOf(activity.getMainLooper()).idle();
		MediaPlayer first = AndroidHelper.player;
		assertTrue(first.isPlaying());
		assertTrue(first.isLooping());
		assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);

		AndroidHelper.playSoundFile("tick.wav,0.5,0");
		shadowOf(activity.getMainLooper()).idle();
		// A new playSoundFile releases the previous player (END) before making a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = AndroidHelper.player;
		assertTrue(second.isPlaying());
		assertFalse(second.isLooping());

		// After one second the 250 ms sound has ended. The next call still releases that player
		// even though it is no longer playing.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(second.isPlaying());
		AndroidHelper.playSoundFile("tick.wav,0.5,0");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void openUriStartsView() throws Exception {
		clocks activity = Start.launch().get();
		AndroidHelper.openUri("http://localhost/clocks");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/clocks"), intent.getData());
	}

	@Test
	public void execCommandAnswers() throws Exception {
		Start.launch();
		assertEquals("en", AndroidHelper.execCommand("getCurLang"));
		// A command with no special meaning is echoed back unchanged.
		assertEquals("anything", AndroidHelper.execCommand("anything"));
	}

	@Test
	@Config(qualifiers = "ru")
	public void curLangIsRussianUnderRussian() throws Exception {
		Start.launch();
		assertEquals("ru", AndroidHelper.execCommand("getCurLang"));
	}

	/**
	 * Purchase data that the billing helper accepts as a completed purchase of premium, with
	 * purchaseState 0.
	 */
	private static Intent premiumPurchaseData() {
		return new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA,
			"{\"productId\":\"premium\",\"purchaseState\":0,\"developerPayload\":\"test\"}");
	}

	@Test
	public void buyingPremiumTurnsAdsOffForGood() throws Exception {
		clocks activity = Start.launch().get();
		// The command is echoed back and also starts the buy flow.
		assertEquals("stopadv", AndroidHelper.execCommand("stopadv"));
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IabHelper.ACTION_BUY, buy.intent.getAction());
		// Sending the result back with the same intent keeps the request code that the helper
		// expects.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, premiumPurchaseData());
		assertEquals(activity.getString(R.string.msgThanks), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(activity.mIsPremium);
		assertFalse(activity.adEnabled);

		// The purchase is kept in preferences, so the next launch is premium at once and must show
		// no new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		clocks next = Start.launch().get();
		assertTrue(next.mIsPremium);
		assertFalse(next.adEnabled);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unfinishedPurchaseChangesNothing() throws Exception {
		clocks activity = Start.launch().get();
		activity.onBuyButtonClicked(null);
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertFalse(activity.mIsPremium);
		assertTrue(activity.adEnabled);

		activity.onBuyButtonClicked(null);
		// A request code other than the one used for the buy is not handled by the billing helper,
		// so even valid purchase data changes nothing. Neither this result nor the cancel shows an
		// alert.
		shadowOf(activity).callOnActivityResult(buy.requestCode + 1, Activity.RESULT_OK, premiumPurchaseData());
		assertFalse(activity.mIsPremium);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backKeyEndsTheProcess() throws Exception {
		clocks activity = Start.launch().get();
		// Home must not end the process; only back does.
		activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void lifecycleWithAndWithoutBanner() throws Exception {
		ActivityController<clocks> withBanner = Start.launch();
		View decor = withBanner.get().getWindow().getDecorView();
		// Clearing the flags checks that resume sets fullscreen and low profile again.
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		withBanner.pause().resume();
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
		withBanner.pause().stop().destroy();

		ActivityController<clocks> without = launchWithoutConfig();
		assertNull(without.get().adView);
		// Passes only if every lifecycle step copes with a null adView.
		without.pause().resume().pause().stop().destroy();
	}
}
