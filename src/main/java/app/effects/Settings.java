package app.effects;

/**
 * Shared ad and rating-prompt state set by the platform.
 */
public abstract class Settings {
	public static boolean interstitialReady;
	public static int ratePromptThreshold;
}
