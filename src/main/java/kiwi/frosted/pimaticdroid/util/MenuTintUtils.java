/*
 * Tints the icon of every item in a menu with a given colour, or with white when no colour is
 * passed, replacing each icon with a tinted wrapper. Items without an icon are left as they are.
 */
package kiwi.frosted.pimaticdroid.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuTintUtils
{
    public static void tintAllIcons(Menu menu, int color)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            tintMenuItemIcon(color, item);
        }
    }

    public static void tintAllIcons(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            // The overload without a colour always uses Color.WHITE.
            tintMenuItemIcon(Color.WHITE, item);
        }

    }

    private static void tintMenuItemIcon(int color, MenuItem item)
    {
        Drawable drawable = item.getIcon();
        // Items without an icon are skipped, so menus with text-only entries do not fail.
        if (drawable != null)
        {
            // If we don't mutate the drawable, then all drawable's with this id will have a color
            // filter applied to it.
            Drawable wrapped = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            // The wrapped drawable must be set back on the item, or the tint would not show.
            item.setIcon(wrapped);
        }
    }
}
