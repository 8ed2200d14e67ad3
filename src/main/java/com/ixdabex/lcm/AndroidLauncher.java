/*
 * Activity hosting the libGDX game view with a bottom banner ad, Google sign-in with leaderboard
 * uploads, consent-gated ad loading and a set of numbered dialogs. onCreate builds the view, the
 * sign-in client and the banner, then starts a consent update, and both ad types load only once
 * consent allows ads. Each onResume tries silent sign-in. Success reaches handleConnected, which
 * creates the leaderboard client, uploads pending stage and star totals, and reopens the
 * leaderboard if a request was waiting. showSignInIntent either opens leaderboards or launches
 * interactive sign-in (request 9001), whose result returns through onActivityResult. The activity
 * shares state through static ad fields and GameProfile fields.
 */
package com.ixdabex.lcm;

import backend.GameActivity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import app.effects.AndroidPlatform;
import app.effects.Background;
import app.effects.ButtonResources;
import app.effects.GameProfile;

import consent.ConsentPlatform;
import consent.ConsentRequest;
import consent.ConsentState;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ironsource.mediationsdk.IronSource;

import games.LeaderboardClient;

public class AndroidLauncher extends GameActivity {

    /**
     * Read by dialog cases 2 and 3 when those dialogs are built.
     */
    public static String dialogMessage;
    /**
     * Set true only after an interstitial finishes loading, and cleared on dismissal or load
     * failure. loadInterstitialAd checks it before starting a load.
     */
    public static boolean interstitialLoaded;
    /**
     * Holds the loaded interstitial. It is null after dismissal or a failed load.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Created in onCreate and hidden at first. Only dialog case 4 makes it visible again, on
     * cancel or "No".
     */
    public static AdView bannerAd;
    /**
     * Non-null only after handleConnected and until handleDisconnected. submitScore and
     * showSignInIntent do nothing with it while it is null.
     */
    private LeaderboardClient gamesClient;
    private GoogleSignInClient signInClient;

    private ConsentState consentInformation;


    private boolean signInCancelled = false;
    /**
     * Set when showSignInIntent had to launch sign-in. handleConnected clears it and calls
     * showSignInIntent again, so the leaderboard opens once sign-in succeeds. A cancelled sign-in
     * leaves it set, so a later successful silent sign-in also opens the leaderboard.
     */
    private boolean pendingSignIn = false;
    final String logTag = "LCM";
    private boolean signInInProgress = false;
    /**
     * A no-argument Handler binds to the Looper of the thread constructing the activity. Ad loads
     * are posted to it.
     */
    Handler mainHandler;

    public AndroidLauncher() {
        mainHandler = new Handler();
    }

    /**
     * Sums GameProfile.stars over indexes 0 through 99, so that array must hold at least 100
     * entries. Each total is submitted only if it beats the last uploaded value. For example,
     * stars summing to 37 with uploadedStars at 30 sends 37 to leaderboard 2, and submitScore then
     * records 37.
     */
    private void handleConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(this.logTag, "onConnected(): connected to Google APIs");
        this.gamesClient = games.GamesClients.getLeaderboardClient(this, googleSignInAccount);
        if (isSignedIn() && GameProfile.pendingUpload) {
            int totalStars = 0;
            int i = 0;
            while (i <= 99) {
                totalStars += GameProfile.stars[i];
                i++;
            }
            if (GameProfile.maxStage > GameProfile.uploadedStage) {
                submitScore(GameProfile.maxStage, 1);
            }
            if (totalStars > GameProfile.uploadedStars) {
                submitScore(totalStars, 2);
            }
            // Cleared even when neither total was higher, and saved at once so the upload is not
            // retried.
            GameProfile.pendingUpload = false;
            GameProfile.saveGame();
        }
        if (this.pendingSignIn) {
            this.pendingSignIn = false;
            showSignInIntent();
        }
    }

    private void handleDisconnected() {
        Log.d(this.logTag, "onDisconnected()");
        this.gamesClient = null;
    }

    /**
     * Called on every onResume. An activity-scoped listener is removed when the activity stops.
     * Success connects, and failure drops gamesClient.
     */
    private void signInSilently() {
        this.signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {

            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    Log.d(AndroidLauncher.this.logTag, "signInSilently(): success");
                    AndroidLauncher.this.handleConnected(task.getResult());
                    return;
                }
                Log.d(AndroidLauncher.this.logTag, "signInSilently(): failure", task.getException());
                AndroidLauncher.this.handleDisconnected();
            }
        });
    }

    public void logConnecting() {
        Log.d(this.logTag, "onStart(): connecting");
    }

    /**
     * Checks only the cached last signed-in account. Callers also test gamesClient, because an
     * account can exist before handleConnected has run.
     */
    public boolean isSignedIn() {
        return com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Does nothing once an ad is loaded. Otherwise it posts the load to mainHandler's thread. A
     * loaded ad gets a dismissal callback before the flag is set. That callback resets the flags
     * and loads the next ad, so one interstitial is kept ready after each showing.
     */
    public void loadInterstitialAd() {
        if (!interstitialLoaded) {
            try {
                mainHandler.post(new Runnable() {
                    public void run() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        InterstitialAd.load(AndroidLauncher.this,"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                                new InterstitialAdLoadCallback(){
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAds) {
                                interstitialAd = interstitialAds;
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        GameProfile.interstitialShowing = false;
                                        interstitialLoaded = false;
                                        interstitialAd = null;
                                        // interstitialLoaded was cleared two lines above, so the
                                        // guard in this recursive call lets the reload through.
                                        loadInterstitialAd();
                                    }
                                });
                                interstitialLoaded = true;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                interstitialLoaded = false;
                                interstitialAd = null;
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a connected client, asks for the all-leaderboards intent and starts it under request
     * code 5001, which onActivityResult does not handle. Failures to get that intent are ignored.
     * Without a connection, it marks the request pending and starts interactive sign-in under code
     * 9001.
     */
    public void showSignInIntent() {
        if (isSignedIn()&& (this.gamesClient != null)) {
            this.gamesClient.getLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent result) {
                    launchLeaderboards(result);
                }

                private void launchLeaderboards(Intent intent) {
                    startActivityForResult(intent, 5001);
                }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
        } else {
            this.pendingSignIn = true;
            startActivityForResult(this.signInClient.getSignInIntent(), 9001);
        }
    }

    /**
     * leaderboard selects the leaderboard string. 0 uses scoreLeaderboardId. 1 uses
     * stageLeaderboardId and records score as uploadedStage. Any other value uses starsLeaderboardId
     * and records score as uploadedStars. Nothing is sent while gamesClient is null, before sign-in
     * has connected.
     */
    public void submitScore(int score, int leaderboard) {
        if (isSignedIn() && (this.gamesClient != null)) {
            if (leaderboard == 0) {
                this.gamesClient.submitScore(getString(ButtonResources.scoreLeaderboardId), score);
            } else if (leaderboard == 1) {
                this.gamesClient.submitScore(getString(ButtonResources.stageLeaderboardId), score);
                GameProfile.uploadedStage = score;
            } else {
                this.gamesClient.submitScore(getString(ButtonResources.starsLeaderboardId), score);
                GameProfile.uploadedStars = score;
            }
        }
    }

    /**
     * Handles only sign-in results (9001). With RESULT_OK, getResult(api.ApiCallException.class)
     * either returns the account or throws that exception type. The error path drops the client
     * and shows the message in an alert. Any other result code shows the sign-in-incomplete alert.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String message;
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(intent);
            if (resultCode == RESULT_OK) {
                try {
                    handleConnected(task.getResult(api.ApiCallException.class));
                } catch (api.ApiCallException e) {
                    message = e.getMessage();
                    // Falls back to the signInFailedMessageId string when the exception carries no
                    // message.
                    if (message == null || message.isEmpty()) {
                        message = getString(ButtonResources.signInFailedMessageId);
                    }
                    handleDisconnected();
                    new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
                }
            } else {
                new AlertDialog.Builder(this).setMessage(ButtonResources.signInIncompleteMessageId).setNeutralButton(android.R.string.ok, null).show();
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the game view before the ad and consent setup, and the layout is built last. The
     * consent chain is asynchronous, so setContentView runs before any ad has loaded.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration androidApplicationConfiguration = new AndroidApplicationConfiguration();
        AndroidPlatform platform = new AndroidPlatform(this);
        View view = createView(new Background(platform), androidApplicationConfiguration);
        // Requests sign-in with the games scope set that the leaderboard client relies on.
        this.signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        IronSource.setMetaData("do_not_sell","true");
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.SMART_BANNER);
        bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // One request object, captured by the consent callback, is used later for the banner load.
        AdRequest adRequest = new AdRequest.Builder().build();
        ConsentRequest consentRequest = new ConsentRequest.Builder().build();
        consentInformation = ConsentPlatform.getInformation(this);
        // When the update succeeds, the consent form is loaded and shown if required. A form error
        // is only logged, and canRequestAds is still checked afterwards, so ads can load even
        // after a form error. If the update itself fails, the failure is only logged and no ads
        // load.
        consentInformation.requestUpdate(this, consentRequest,
                () -> ConsentPlatform.loadAndShowFormIfRequired(this, e -> {
                    if (e != null) {
                        Log.w("Consent", String.format("%s: %s", e.getCode(), e.getMessage()));
                    }
                    if (consentInformation.canRequestAds()) {
                        loadInterstitialAd();
                        bannerAd.loadAd(adRequest);
                    }
                }),
                error -> Log.w(
                        "Consent", String.format("%s: %s", error.getCode(), error.getMessage())));

        // The game view fills the layout, and the banner sits on top of it, bottom-aligned and
        // centred horizontally.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.addView(view);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        relativeLayout.addView(bannerAd, params);
        bannerAd.setVisibility(View.GONE);
        setContentView(relativeLayout);

    }

    /**
     * Serves managed dialogs by id: 0 progress, 1 and 2 notices, 3 fatal message with exit, 4 and
     * 5 quit confirmation, 7 permission denial. Other ids give null. Managed dialogs are cached
     * per id after first creation, so dialogMessage is read only when a dialog is first built.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return ProgressDialog.show(this, "", "Loading.....");
            case 1:
                return new AlertDialog.Builder(this).setTitle("Scoreloop").setPositiveButton("Done", null).setMessage("").create();
            case 2:
                return new AlertDialog.Builder(this).setPositiveButton("Close", null).setMessage(dialogMessage).create();
            case 3:
                return new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Gdx.app.exit();
                    }
                }).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.exit();
                    }
                }).setMessage(dialogMessage).create();
            // Quit confirmation that also handles the banner: "Yes" exits, while "No" or cancel
            // makes the banner visible again.
            case 4:
                return new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        bannerAd.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.exit();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bannerAd.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                }).setTitle("Do you like to quit now?").create();
            case 5:
                return new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.exit();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setMessage("Do you like to quit now?").setTitle("Exit").create();
            // Cannot be cancelled. "Allow" opens this app's system settings page in a new task and
            // then exits the game, and "No, exit." exits directly.
            case 7:
                return new AlertDialog.Builder(this).setCancelable(false).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AndroidLauncher.this.startActivity(intent);
                        Gdx.app.exit();
                    }
                }).setNegativeButton("No, exit.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Gdx.app.exit();
                    }
                }).setMessage("The permission is required to load your previous save data. Allow permission at [Setting] > [Permissions]").setTitle("").create();
            default:
                return null;
        }
    }



    /**
     * Handles only request code 6. A denial opens dialog 7, and a grant sets GameProfile.dirty.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request gives an empty grantResults array and is ignored; otherwise only
        // the first grant result is read.
        if (requestCode == 6 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showDialog(7);
            } else {
                GameProfile.dirty = true;
            }
        }
    }

    /**
     * Forwards the lifecycle to IronSource and retries silent sign-in each time the activity
     * returns to the foreground.
     */
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        Log.d(this.logTag, "onResume()");
        signInSilently();
    }

    public void onPause() {
        super.onPause();
        IronSource.onPause(this);


    }

    /**
     * Only logs. The sign-in listener is activity-scoped, and gamesClient is left as it is.
     */
    public void onStop() {
        super.onStop();
        Log.d(this.logTag, "onStop(): disconnecting");
    }
}
