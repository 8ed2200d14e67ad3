/*
 * Keeps the app name's string resource id in one mutable static field.
 */
package app.effects;

public abstract class StringIds {
    public static int appName = R.string.appName;
}
