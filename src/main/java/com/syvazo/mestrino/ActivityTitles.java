package com.syvazo.mestrino;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

    /**
     * The manifest label of the activity at this index of activity_000_classes; the app's label
     * when there is no such activity.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();

        // An index out of range, negative included, goes straight to the app's label.
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();

            try {
                // The array holds class names relative to the package, so the package name is put
                // in front.
                ComponentName name = new ComponentName(packageName, packageName + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
