/*
 * Gives each screen one start-up sequence. onCreate has the subclass set its layout, then makes
 * the view with id toolbar the action bar when the subclass enables it. It also shows the up arrow
 * when the subclass reports a reachable parent. onPostCreate runs after the subclass's own
 * onCreate, reads the toolbar's background colour and passes it to onToolbarSwatchReady.
 * ParentChecker answers from getParentClassNamesArray whether some other listed class can be
 * loaded. Retained state goes through onRetainCustomNonConfigurationInstance, because the platform
 * hook is final.
 */
package com.syvazo.mestrino;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the layout, the toolbar as action bar and hands the toolbar's
 * colour to the screen as its swatch.
 */
public abstract class AndromoActivity extends Activity {
    private Toolbar toolbar;

    /**
     * Tells whether a screen of the parent class list, other than the one asking, exists.
     */
    public static class ParentChecker {
        public boolean check(AndromoActivity activity, String theme) {
            String[] classNames = activity.getParentClassNamesArray();

            if (classNames != null) {
                for (String name : classNames) {
                    // Each listed name is taken relative to the app's package, so "Main" in
                    // package p becomes p.Main.
                    String className = activity.getPackageName() + "." + name;

                    // The asking screen's own class is skipped, so a screen never counts as its
                    // own parent.
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            // Only loadability is tested: the first other listed class that
                            // Class.forName finds gives true. A null list, an empty list or a list
                            // of unloadable names gives false.
                            Class.forName(className);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not a screen of this app
                        }
                    }
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar is looked up in the layout the
        // subclass sets here.
        setContentView();

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);

            if (isParentReachable() && getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The swatch is handed on once the screen's own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a ColorDrawable, or no background, gives -1. The accent
            // colour is always passed as -1.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        // The activity title and the toolbar's title are both set. Without a toolbar only the
        // activity title changes.
        setTitle(resId);

        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return true;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Because this is final, subclasses keep state across configuration changes only by
        // overriding onRetainCustomNonConfigurationInstance, which otherwise returns null.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int bgColor, int accentColor);
}
