/*
 * Stand-in for the support library's menu item helper, under the shrunk name by which the app
 * calls it. It hands on to support-compat's MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
