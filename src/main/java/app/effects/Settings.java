package app.effects;

/**
 * Shared rating-prompt state set by the platform.
 */
public abstract class Settings {
	public static int ratePromptThreshold;
}
