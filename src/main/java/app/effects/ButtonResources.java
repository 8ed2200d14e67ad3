package app.effects;

public abstract class ButtonResources {
    public static int okButtonId = R.id.okButton;
    public static int cancelButtonId = R.id.cancelButton;
    public static int retryButtonId = R.id.retryButton;
    public static int menuButtonId = R.id.menuButton;
    public static int shopButtonId = R.id.shopButton;
    public static int soundButtonId = R.id.soundButton;
}
