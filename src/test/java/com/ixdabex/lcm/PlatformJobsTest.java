/*
 * Drives the launcher through GameHarness and Robolectric shadows to check sharing, sign-in with
 * leaderboard uploads, the back and quit dialogs, the rating prompt and ads from the running game.
 * Tests write static GameProfile, Settings and preference values directly before acting, because
 * the launcher reads them from there. After showing or answering a dialog they idle the main
 * looper before asserting. The helpers menu, idle, platform and click are also imported by
 * PlatformRulesTest, so changing them affects both classes.
 */
package com.ixdabex.lcm;

import static harness.GameHarness.plainProfile;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.ironsource.mediationsdk.IronSource;

import app.effects.Background;
import app.effects.ButtonResources;
import app.effects.GameProfile;
import app.effects.PlatformActions;
import app.effects.Settings;
import game.board.BoardScreen;
import game.board.BoardTest;
import game.board.GameScreen;
import game.board.MenuScreen;
import games.GamesClients;
import games.LeaderboardClient;
import harness.GameHarness;

/** The launcher's platform jobs (share, sign-in and leaderboards, dialogs, rating, ads), each run from the game. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
	/**
	 * The share text and the rating prompt's positive button both lead to this store page.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=com.ixdabex.lcm";

	/** Starts the launcher with no ad loaded yet and waits until the menu's buttons take taps. */
	static GameHarness menu() {
		GameHarness g = GameHarness.start();
		g.runUntil(MenuScreen.class, 10000);
		g.run(600);
		return g;
	}

	static void idle() {
		// Runs every task queued on the main looper, so posted dialog and activity-result work has
		// happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PlatformActions platform(GameHarness g) {
		// The application listener is the game's Background, and its platform field holds the
		// PlatformActions the tests call directly.
		return ((Background) g.activity.getApplicationListener()).platform;
	}

	static AlertDialog click(int button) {
		// Acts on whichever alert dialog was shown last, so the caller must show the target dialog
		// first. It returns that dialog for later identity checks.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		idle();
		return d;
	}

	@Test
	public void shareButtonStartsChooserOverStoreLink() {
		GameHarness g = menu();
		// This tap must start a chooser whose wrapped intent is a plain-text send.
		g.tap(160, 900);
		Intent chooser = shadowOf(g.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Checks that the link is followed by a space, not merely present.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE + " "));
	}

	@Test
	public void rateButtonSignsInSubmitsPendingTotalsAndOpensLeaderboards() {
		GameHarness g = menu();
		// Stages reached 4 and stars 3 + 2 = 5, with nothing uploaded and an upload pending: these
		// give the 4 and 5 expected on the stage and stars boards.
		plainProfile(0);
		GameProfile.maxStage = 4;
		GameProfile.stars[0] = 3;
		GameProfile.stars[3] = 2;
		GameProfile.pendingUpload = true;
		GameProfile.uploadedStage = 0;
		GameProfile.uploadedStars = 0;
		g.tap(360, 1000);
		ShadowActivity a = shadowOf(g.activity);
		ShadowActivity.IntentForResult signIn = a.getNextStartedActivityForResult();
		// The tap first starts sign-in for result with request code 9001.
		assertEquals(9001, signIn.requestCode);
		// The pending totals are checked only after this success result and an idle.
		a.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "p@x"));
		idle();
		LeaderboardClient boards = GamesClients.getLeaderboardClient(g.activity, null);
		assertEquals(Long.valueOf(4), boards.getBestScore(g.activity.getString(ButtonResources.stageLeaderboardId)));
		assertEquals(Long.valueOf(5), boards.getBestScore(g.activity.getString(ButtonResources.starsLeaderboardId)));
		// A completed upload clears pendingUpload.
		assertFalse(GameProfile.pendingUpload);
		// After the uploads, one more activity is started for result, with code 5001.
		assertEquals(5001, a.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void menuBackAndQuitDialogs() {
		GameHarness g = menu();
		// The banner view is static on AndroidLauncher and is visible while the menu shows.
		View banner = AndroidLauncher.bannerAd;
		assertEquals(View.VISIBLE, banner.getVisibility());
		g.pressBack();
		g.run(50);
		// Back on the menu opens the Exit dialog, and No closes it without finishing the activity.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(exit).getTitle().toString());
		assertEquals("Do you like to quit now?", shadowOf(exit).getMessage().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		// Dialog 4 (nothing in the game asks for it): hides the banner, No or cancel shows it again.
		platform(g).showConfirmDialog(true);
		idle();
		assertEquals(View.GONE, banner.getVisibility());
		// No on the quit dialog, whose title is the question itself, brings the banner back.
		AlertDialog quit = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Do you like to quit now?", shadowOf(quit).getTitle().toString());
		assertEquals(View.VISIBLE, banner.getVisibility());
		platform(g).showConfirmDialog(true);
		idle();
		// Cancelling the dialog instead of pressing No also restores the banner.
		quit.cancel();
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		g.pressBack();
		g.run(50);
		// A second back press shows the same Exit dialog instance, not a new one.
		assertSame(exit, ShadowAlertDialog.getLatestAlertDialog());
		// Yes on it ends the activity.
		click(DialogInterface.BUTTON_POSITIVE);
		g.run(50);
		assertTrue(g.finished());
	}

	@Test
	public void leavingSlotMachineAsksForRating() {
		GameHarness g = menu();
		plainProfile(0);
		// Six plays, both in the profile and in the stored played count, with threshold 0: leaving
		// the slot machine then shows the prompt.
		GameProfile.playedCount = 6;
		Settings.ratePromptThreshold = 0;
		g.activity.getSharedPreferences("lcm-preferences", Context.MODE_PRIVATE).edit().putInt("played", 6).commit();
		g.tap(360, 670);
		g.runUntil(GameScreen.class, 10000);
		g.run(600);
		g.tap(120, 1240); // the slot machine button (its hit test takes 40 off y)
		g.run(500);
		g.tap(620, 150); // its close button
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The close button leads to the rating prompt, whose positive button opens the store page
		// with ACTION_VIEW.
		assertEquals("Rate Lollipop Candy Match", shadowOf(prompt).getTitle().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(g.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
		// Asking again after the answer shows no new dialog; the latest one is still the answered
		// prompt.
		platform(g).showRatingPrompt();
		idle();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void adsLoadShowAndReload() {
		GameHarness g = menu();
		plainProfile(0);
		// Once the menu is up, the banner has loaded once and an interstitial is already loaded.
		assertEquals(1, AndroidLauncher.bannerAd.getLoadCount());
		assertTrue(AndroidLauncher.interstitialLoaded);
		View banner = AndroidLauncher.bannerAd;
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Play, stage 1 and Play lead from the menu through the map into a board, and both screens
		// keep the banner hidden.
		g.tap(360, 670);
		g.runUntil(GameScreen.class, 10000);
		assertEquals(View.GONE, banner.getVisibility());
		g.run(600);
		g.tap(110, 250);
		g.run(700);
		g.tap(360, 1000);
		g.runUntil(BoardScreen.class, 10000);
		assertEquals(View.GONE, banner.getVisibility());
		// Pausing the activity pauses the board, resuming it plays on.
		g.controller.pause();
		// While paused the banner shows and IronSource is paused, and resuming reverses both.
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertFalse(IronSource.isResumed());
		g.controller.resume();
		idle();
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(IronSource.isResumed());
		// A finished level's replay, menu or next button calls this (BoardScreen.restoreState).
		InterstitialAd shown = AndroidLauncher.interstitialAd;
		// Shows the loaded ad, and dismissing it leaves a fresh InterstitialAd loaded in its
		// place.
		platform(g).showInterstitial(true);
		idle();
		assertTrue(shown.isShown());
		shown.dismiss();
		idle();
		assertTrue(AndroidLauncher.interstitialLoaded);
		assertNotSame(shown, AndroidLauncher.interstitialAd);
	}

	@Test
	public void boardOpeningClockHoldsWhileInterstitialShows() throws Exception {
		GameHarness g = menu();
		BoardScreen board = BoardTest.open(g);
		// At most 100 steps of 50 ms; the cast unboxes the reflected elapsed field.
		for (int i = 0; i < 100 && (long) GameHarness.field(board, "elapsed") == 0; i++)
			g.run(50); // the clock starts once the board has faded in
		InterstitialAd shown = AndroidLauncher.interstitialAd;
		platform(g).showInterstitial(true);
		idle();
		assertTrue(shown.isShown());
		// elapsed must not move during 500 ms of game time with the ad up, and must move within
		// 100 ms after dismissal.
		long held = GameHarness.field(board, "elapsed");
		g.run(500);
		assertEquals(held, (long) GameHarness.field(board, "elapsed"));
		shown.dismiss();
		g.run(100);
		assertTrue((long) GameHarness.field(board, "elapsed") > held);
	}
}
