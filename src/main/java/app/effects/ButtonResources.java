/*
 * Gives buttons and sign-in messages static layout id aliases, each copied from an R.id entry when
 * the class loads.
 */
package app.effects;

public abstract class ButtonResources {
    public static int okButtonId = R.id.okButton;
    public static int scoreLeaderboardId = R.id.cancelButton;
    public static int starsLeaderboardId = R.id.retryButton;
    public static int stageLeaderboardId = R.id.menuButton;
    public static int signInIncompleteMessageId = R.id.shopButton;
    public static int signInFailedMessageId = R.id.soundButton;
}
