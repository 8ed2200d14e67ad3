package app.effects;

/**
 * Platform-dependent actions. 
 */
public interface PlatformActions {
	/**
	 * Post a share intent to be launched as its own activity.
	 */
	void shareApp ();

	/**
	 * Attempt to show an interstitial, if necessary, or load it otherwise.
	 */
	boolean showInterstitial (boolean load);

	/**
	 * Ask the user to rate the app, if conditions are met.
	 */
	void showRatingPrompt ();

	/**
	 * Show the confirmation dialog.
	 */
	void showConfirmDialog (boolean exit);

	/**
	 * Check if the user is signed in.
	 */
	boolean isConnected ();

	/**
	 * Shows the scores in the connected API
	 */
	void showScores ();

	/**
	 * Changes the banner's visibility state.
	 * 
	 * @param visible either show it, or hide
	 */
	void setBannerVisible (boolean visible);
	
	/**
	 * Determine the version of the package.
	 */
	String getVersion ();

	/**
	 * Opens the menu of the online service.
	 */
	void openMenu ();

	/**
	 * Submits (or updates) the score record.
	 * 
	 * @param value the progress/score in the game
	 * @param id record ID
	 */
	void reportScore (int value, int id);
}
