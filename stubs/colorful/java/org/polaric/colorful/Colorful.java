/*
 * Stand-in for the Colorful theme library (org.polaric.colorful), which no registry here serves.
 * It holds only what the app calls: a set of theme colours, the defaults that init makes current,
 * and applyTheme, which lays the current primary and accent colour over an activity's theme through
 * the small overlay styles in stubs/colorful/res.
 */
package org.polaric.colorful;

import android.app.Activity;
import android.content.Context;

public class Colorful {

    public enum ThemeColor {
        RED(R.color.colorful_red, R.style.ColorfulPrimaryRed, R.style.ColorfulAccentRed),
        PINK(R.color.colorful_pink, R.style.ColorfulPrimaryPink, R.style.ColorfulAccentPink),
        PURPLE(R.color.colorful_purple, R.style.ColorfulPrimaryPurple, R.style.ColorfulAccentPurple),
        INDIGO(R.color.colorful_indigo, R.style.ColorfulPrimaryIndigo, R.style.ColorfulAccentIndigo),
        BLUE(R.color.colorful_blue, R.style.ColorfulPrimaryBlue, R.style.ColorfulAccentBlue),
        TEAL(R.color.colorful_teal, R.style.ColorfulPrimaryTeal, R.style.ColorfulAccentTeal),
        GREEN(R.color.colorful_green, R.style.ColorfulPrimaryGreen, R.style.ColorfulAccentGreen),
        ORANGE(R.color.colorful_orange, R.style.ColorfulPrimaryOrange, R.style.ColorfulAccentOrange);

        final int colorRes;
        final int primaryStyle;
        final int accentStyle;

        ThemeColor(int colorRes, int primaryStyle, int accentStyle) {
            this.colorRes = colorRes;
            this.primaryStyle = primaryStyle;
            this.accentStyle = accentStyle;
        }
    }

    /**
     * The colours that the next init makes current.
     */
    public static class Defaults {
        ThemeColor primary = ThemeColor.INDIGO;
        ThemeColor accent = ThemeColor.ORANGE;

        public Defaults primaryColor(ThemeColor color) {
            primary = color;
            return this;
        }

        public Defaults accentColor(ThemeColor color) {
            accent = color;
            return this;
        }
    }

    private static final Defaults defaults = new Defaults();
    private static ThemeColor primary = defaults.primary;
    private static ThemeColor accent = defaults.accent;

    public static Defaults defaults() {
        return defaults;
    }

    public static void init(Context context) {
        primary = defaults.primary;
        accent = defaults.accent;
    }

    /**
     * Must run before the activity inflates its views. The flag is accepted for the callers' sake
     * and changes nothing here.
     */
    public static void applyTheme(Activity activity, boolean override) {
        activity.getTheme().applyStyle(primary.primaryStyle, true);
        activity.getTheme().applyStyle(accent.accentStyle, true);
    }
}
