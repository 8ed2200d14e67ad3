// Stand-in for the Play games client factory: gives the leaderboard client.
package games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GamesClients {
    private GamesClients() {
    }

    public static LeaderboardClient getLeaderboardClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardClient(activity);
    }
}
