/*
 * Checks branches of the platform services by calling PlatformActions, activity dialogs and
 * permission results directly, reusing idle, click and platform from PlatformJobsTest. It covers
 * sign-in outcomes, when scores reach leaderboards, the rating prompt's counters and the built-in
 * dialogs. Tests reset and set the static GameProfile and Settings fields they depend on.
 */
package com.ixdabex.lcm;

import static com.ixdabex.lcm.PlatformJobsTest.click;
import static com.ixdabex.lcm.PlatformJobsTest.idle;
import static com.ixdabex.lcm.PlatformJobsTest.platform;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.effects.ButtonResources;
import app.effects.GameProfile;
import app.effects.PlatformActions;
import app.effects.Settings;
import games.GamesClients;
import games.LeaderboardClient;
import harness.GameHarness;

/** Branches and error paths of the launcher's platform services, without the game loop. */
@RunWith(RobolectricTestRunner.class)
public class PlatformRulesTest {

	/**
	 * Starts the harness and runs queued main-looper tasks without waiting for the menu screen.
	 */
	static GameHarness launcher() {
		GameHarness g = GameHarness.start();
		idle();
		return g;
	}

	static String latestMessage() {
		// Reads the newest alert dialog's message, so each check must follow the dialog it
		// targets.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInCancelledOrFailedShowsWhy() {
		GameHarness g = launcher();
		// openMenu while not connected starts sign-in, and the same sign-in intent is answered
		// three times below.
		platform(g).openMenu();
		ShadowActivity a = shadowOf(g.activity);
		Intent signIn = a.getNextStartedActivityForResult().intent;
		// A cancelled result shows the incomplete-sign-in message.
		a.receiveResult(signIn, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(g.activity.getString(ButtonResources.signInIncompleteMessageId), latestMessage());
		// A success result carrying an error extra shows that error text unchanged.
		a.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ERROR, "7: network"));
		idle();
		assertEquals("7: network", latestMessage());
		// A success result with neither account nor error shows the sign-in-failed message.
		a.receiveResult(signIn, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(g.activity.getString(ButtonResources.signInFailedMessageId), latestMessage());
		// After all three failures the client is not connected and no further activity was started
		// for result.
		assertFalse(platform(g).isConnected());
		assertNull(a.getNextStartedActivityForResult());
	}

	@Test
	public void scoresReachTheirLeaderboardsOnlyWhenHigher() {
		GameHarness g = launcher();
		GameProfile.resetProfile();
		// Stage 2 and stars 3 + 1 = 4, against uploaded stage 2 and 3 stars: after sign-in only
		// the stars board receives 4, because the stage is not higher.
		GameProfile.maxStage = 2;
		GameProfile.stars[0] = 3;
		GameProfile.stars[1] = 1;
		GameProfile.uploadedStage = 2;
		GameProfile.uploadedStars = 3;
		GameProfile.pendingUpload = true;
		PlatformActions p = platform(g);
		String score = g.activity.getString(ButtonResources.scoreLeaderboardId);
		LeaderboardClient boards = GamesClients.getLeaderboardClient(g.activity, null);
		// An account cached while its silent sign-in has not connected yet: nothing is sent.
		g.activity.getSharedPreferences("gms.signin", Context.MODE_PRIVATE).edit().putString(GoogleSignIn.EXTRA_ACCOUNT, "p@x").commit();
		// A cached account alone is not a connection, so this report reaches no board.
		p.reportScore(99, 0);
		assertNull(boards.getBestScore(score));
		p.openMenu();
		ShadowActivity a = shadowOf(g.activity);
		// Answering the openMenu sign-in with an account connects and uploads the pending totals.
		a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "p@x"));
		idle();
		String stage = g.activity.getString(ButtonResources.stageLeaderboardId);
		String stars = g.activity.getString(ButtonResources.starsLeaderboardId);
		assertNull(boards.getBestScore(stage));
		assertEquals(Long.valueOf(4), boards.getBestScore(stars));
		assertFalse(GameProfile.pendingUpload);
		assertEquals(5001, a.getNextStartedActivityForResult().requestCode);
		// As BoardScreen.saveRecords reports: (value, 0 score / 1 stage / 2 stars).
		p.reportScore(1234, 0);
		// Stage 3 exceeds the uploaded 2, so it reaches the stage board and raises uploadedStage,
		// while uploadedStars holds the 4 sent at sign-in.
		p.reportScore(3, 1);
		assertEquals(Long.valueOf(1234), boards.getBestScore(score));
		assertEquals(Long.valueOf(3), boards.getBestScore(stage));
		assertEquals(3, GameProfile.uploadedStage);
		assertEquals(4, GameProfile.uploadedStars);
		// Connected now: the leaderboards open at once.
		p.openMenu();
		idle();
		assertEquals(5001, a.getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void ratingPromptWaitsForPlaysThresholdAndStopsOnNever() {
		GameHarness g = launcher();
		PlatformActions p = platform(g);
		GameProfile.resetProfile();
		SharedPreferences prefs = g.activity.getSharedPreferences("lcm-preferences", Context.MODE_PRIVATE);
		// Stored played 3 with threshold 2: a play count of 5 shows no prompt, while 6 does.
		prefs.edit().putInt("played", 3).commit();
		Settings.ratePromptThreshold = 2;
		GameProfile.playedCount = 5;
		p.showRatingPrompt();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		GameProfile.playedCount = 6;
		p.showRatingPrompt();
		idle();
		// The neutral button raises the threshold from 2 to 3, and asking again with the same
		// counts shows nothing new.
		AlertDialog later = click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(3, Settings.ratePromptThreshold);
		p.showRatingPrompt();
		idle();
		assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
		// With threshold 0 the prompt appears again as a new dialog.
		Settings.ratePromptThreshold = 0;
		p.showRatingPrompt();
		idle();
		// The negative button stores 99 as the played count, after which no prompt appears.
		AlertDialog never = click(DialogInterface.BUTTON_NEGATIVE);
		assertNotSame(later, never);
		assertEquals(99, prefs.getInt("played", 0));
		p.showRatingPrompt();
		idle();
		assertSame(never, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dialogsAsBuiltAndDeniedPermissionLeadsToSettings() {
		GameHarness g = launcher();
		// Dialogs 2 and 3 show this text as their message.
		AndroidLauncher.dialogMessage = "note";
		// Ids 0 to 3 build one progress dialog and three alert dialogs that differ in title,
		// message and positive button text.
		g.activity.showDialog(0);
		assertEquals("Loading.....", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		g.activity.showDialog(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Scoreloop", shadowOf(d).getTitle().toString());
		assertEquals("Done", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		g.activity.showDialog(2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("note", latestMessage());
		assertEquals("Close", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		g.activity.showDialog(3);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("note", latestMessage());
		assertEquals("Exit", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// dirty starts false so that the effect of each permission result can be seen.
		GameProfile.dirty = false;
		g.activity.onRequestPermissionsResult(6, new String[0], new int[0]); // interrupted: ignored
		assertFalse(GameProfile.dirty);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		String[] perm = {"android.permission.WRITE_EXTERNAL_STORAGE"};
		// A grant sets dirty without opening a dialog.
		g.activity.onRequestPermissionsResult(6, perm, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(GameProfile.dirty);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		// A denial opens a non-cancelable dialog; its positive button opens this package's details
		// settings page and finishes the activity.
		g.activity.onRequestPermissionsResult(6, perm, new int[] {PackageManager.PERMISSION_DENIED});
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(d).isCancelable());
		assertEquals("No, exit.", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(g.activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:com.ixdabex.lcm", settings.getDataString());
		assertTrue(g.activity.isFinishing());
	}
}
