/*
 * Carries out the game's platform requests on Android by forwarding them to the launcher activity:
 * sharing, interstitial and banner ads, a rating prompt, dialogs, sign-in and score submission.
 * Most UI work is posted through one Handler, so it runs on that handler's looper thread rather
 * than inside the caller. Interstitial state is read from static fields of AndroidLauncher, and
 * GameProfile.interstitialShowing is set to tell the game whether an ad is on screen. The
 * constructor also sets the global profile save path.
 */
package app.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ixdabex.lcm.AndroidLauncher;

/**
 * Android implementation of the platform actions.
 *
 */
public class AndroidPlatform implements PlatformActions {

	// main activity
	AndroidLauncher activity;	
	final Context appContext;
	/**
	 * The preferences and editor are reassigned on each showRatingPrompt call, and the dialog's
	 * button handlers later write through that same editor.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	// when set, ads are never shown
	private boolean adsDisabled = false;
	boolean interstitialShown = false;
	
	/**
	 * A Handler built without a looper argument binds to the looper of the thread that constructs
	 * this object.
	 */
	Handler handler = new Handler ();
	
	public AndroidPlatform (AndroidLauncher activity) {
		this.activity = activity;
		appContext = activity.getApplicationContext ();
		
		// The save path is set here, so it is ready as soon as this object exists.
		initPaths ();
	}
	
	@Override
	public void shareApp () {
		try {
			Intent sendIntent = new Intent (Intent.ACTION_SEND);
			sendIntent.setType ("text/plain");

			sendIntent.putExtra (Intent.EXTRA_SUBJECT, activity.getString (StringIds.appName));
			sendIntent.putExtra (Intent.EXTRA_TEXT, "\nLet me recommend you this game \n"
					+ "https://play.google.com/store/apps/details?id=" + activity.getPackageName () + " \n");
			// The chooser lets the user pick a target app; any exception from building or starting
			// the intent is caught and ignored.
			activity.startActivity (Intent.createChooser (sendIntent, "choose one"));
		} catch (Exception e) {
		}
	}

	@Override
	public boolean showInterstitial (boolean transition) {
		// Only transitions can show an ad; with transition false, or ads disabled, nothing happens
		// and true is returned.
		if (transition && !adsDisabled) {
			// With no ad loaded, the showing flag is cleared, a load is requested and false is
			// returned, so the caller carries on without an ad.
			if (!AndroidLauncher.interstitialLoaded) {
				GameProfile.interstitialShowing = false;
				activity.loadInterstitialAd ();
				return false;
			}
			try {
				handler.post (new Runnable () {
					public void run () {
						// The loaded state is checked again here because it can change between
						// posting and running.
						if (!(AndroidLauncher.interstitialLoaded && AndroidLauncher.interstitialAd != null)) {
							GameProfile.interstitialShowing = false;
						} else {
							GameProfile.interstitialShowing = true;
							AndroidLauncher.interstitialAd.show (activity);
						}
					}
				});
			} catch (Exception e) {
			}
			// Another load is requested once the show has been queued.
			activity.loadInterstitialAd ();
		}
		return true;
	}

	@Override
	public void showRatingPrompt () {
		// The stored "played" value is compared against the threshold.
		prefs = activity.getSharedPreferences ("lcm-preferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit ();
		// The value defaults to 0 when absent; 99 is written by both "Rate Now" and "Never".
		int played = prefs.getInt ("played", 0);
		// Example: with playedCount 6, stored played 3 and threshold 2, the dialog appears; with
		// stored played 99, it never does.
		if (GameProfile.playedCount > 5 && played < 99) {
			if (played > Settings.ratePromptThreshold) {

				try {
					handler.post (new Runnable () {
						public void run () {
							new AlertDialog.Builder (activity)
									.setOnCancelListener (new DialogInterface.OnCancelListener () {
										public void onCancel (DialogInterface dialog) {
											dialog.dismiss ();
										}
									})
									.setPositiveButton ("Rate Now", new DialogInterface.OnClickListener () {
										public void onClick (DialogInterface dialog, int which) {
											// 99 marks the prompt as done for good
											prefsEditor.putInt ("played", 99);
											prefsEditor.commit ();

											Uri uri = Uri.parse ("https://play.google.com/store/apps/details?id="
													+ activity.getPackageName ());
											Intent intent = new Intent (Intent.ACTION_VIEW, uri);
											activity.startActivity (intent);
											dialog.dismiss ();
										}
									})
									.setNeutralButton ("Later", new DialogInterface.OnClickListener () {
										public void onClick (DialogInterface dialog, int which) {
											// "Later" raises only the in-memory threshold, so the
											// prompt waits until the stored count exceeds the new
											// value.
											Settings.ratePromptThreshold++;
											dialog.dismiss ();
										}
									})
									.setNegativeButton ("Never", new DialogInterface.OnClickListener () {
										public void onClick (DialogInterface dialog, int which) {
											prefsEditor.putInt ("played", 99);
											prefsEditor.commit ();
											dialog.dismiss ();
										}
									})
									.setIcon (Icons.appIcon)
									.setMessage (
											"If you like this game, please rate us. Thank you for your support!")
									.setTitle ("Rate Lollipop Candy Match").show ();
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void showConfirmDialog (boolean exit) {
		if (exit) {
			// The banner is hidden before the exit dialog is posted.
			setBannerVisible (false);
			handler.post (new Runnable () {
				public void run () {
					activity.showDialog (4);
				}
			});
		} else
			handler.post (new Runnable () {
				public void run () {
					activity.showDialog (5);
				}
			});
	}
	
	@Override
	public boolean isConnected () {
		return activity.isSignedIn ();
	}
	
	@Override
	public void showScores () {
		try {
			handler.post (new Runnable () {
				public void run () {
					activity.logConnecting ();
				}
			});
		} catch (Exception e1) {
		}
	}
	
	@Override
	public void setBannerVisible (final boolean visible) {
		// Any call that does not both ask for visibility and have ads enabled hides the banner,
		// including visible true while ads are disabled.
		if (visible && !adsDisabled)
			handler.post (new Runnable () {
				public void run () {
					Log.d ("banner", "show Ads");
					AndroidLauncher.bannerAd.setVisibility (View.VISIBLE);
				}
			});
		else
			handler.post (new Runnable () {
				public void run () {
					Log.d ("banner", "hide Ads");
					AndroidLauncher.bannerAd.setVisibility (View.GONE);
				}
			});
	}
	
	@Override
	public String getVersion () {
		// An empty string is returned if the package lookup fails.
		String version = "";
		try {
			version = activity.getPackageManager ().getPackageInfo (activity.getPackageName (), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace ();
		}
		return version;
	}

	@Override
	public void openMenu () {
		activity.showSignInIntent ();
	}

	@Override
	public void reportScore (int score, int leaderboard) {
		activity.submitScore (score, leaderboard);
	}

	public void initPaths () {
		// The trailing "/" lets file names be appended directly to the internal files directory.
		ProfileStorage.savePath = new ContextWrapper (activity).getFilesDir ().getPath () + "/";
	}
}
