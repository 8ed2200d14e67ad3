/*
 * Keeps the app icon's drawable resource id in one mutable static field.
 */
package app.effects;

public abstract class Icons {
    public static int appIcon = R.drawable.appIcon;
}
