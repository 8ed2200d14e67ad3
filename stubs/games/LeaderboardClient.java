// Stand-in for the Play games leaderboard client: keeps the best score submitted per leaderboard
// id in the app's SharedPreferences ("games.leaderboards"), so every client sees the same board,
// and gives a plain action Intent for the leaderboards screen.
package games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardClient {
    private final SharedPreferences scores;

    LeaderboardClient(Context context) {
        scores = context.getSharedPreferences("games.leaderboards", Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        if (!scores.contains(leaderboardId) || score > scores.getLong(leaderboardId, 0)) {
            scores.edit().putLong(leaderboardId, score).apply();
        }
    }

    /** The best score submitted to the leaderboard, or null if none was. */
    public Long getBestScore(String leaderboardId) {
        return scores.contains(leaderboardId) ? scores.getLong(leaderboardId, 0) : null;
    }

    public Task<Intent> getLeaderboardsIntent() {
        return Tasks.forResult(new Intent("games.SHOW_LEADERBOARDS"));
    }
}
