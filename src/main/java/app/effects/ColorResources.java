/*
 * Exposes one color resource id, taken from R.color, as a mutable static field.
 */
package app.effects;

public abstract class ColorResources {
    public static int primaryColorId = R.color.primaryColor;
}
