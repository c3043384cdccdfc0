/*
 * Static helpers for moving between the app's activities, driven by two string-array resources.
 * activity_classes lists class names relative to the package, and activity_titles lists titles.
 * getActivityIndex returns a position in activity_classes, while getActivityTitle and the
 * navigation spinner read activity_titles by position, so the two arrays need the same order to
 * refer to the same activity. The home menu item starts a launcher activity named by a string
 * resource and found by reflection.
 */
package app.brisanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

final class ActivityNavigation {
    /**
     * Compares the context's runtime class name with the package name, a dot and each entry. For
     * example, package app.brisanix with entry "Audio32189" matches class app.brisanix.Audio32189
     * at that entry's index. Returns -1 when no entry matches.
     */
    static int getActivityIndex(Context context) {
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_classes);
        String className = context.getClass().getName();
        String prefix = context.getPackageName() + ".";
        int i = 0;

        for (int count = activityClasses.length; i < count; ++i) {
            String fullName = prefix + activityClasses[i];
            if (className.equals(fullName)) {
                return i;
            }
        }

        return -1;
    }

    static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        // A null array or an index outside the range, such as the -1 that getActivityIndex can
        // return, gives "" instead of throwing.
        return titles != null && index >= 0 && index < titles.length ? titles[index] : "";
    }

    /**
     * The comparison ignores case, and the loop keeps going after a match, so the last matching
     * entry wins. Returns "" when nothing matches; name must be non-null.
     */
    static String getActivityClassName(Context context, String name) {
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_classes);
        String result = "";
        String prefix = context.getPackageName() + ".";

        for (String activityClass : activityClasses) {
            if (name.equalsIgnoreCase(activityClass)) {
                result = prefix + activityClass;
            }
        }

        return result;
    }

    static void selectNavigationItem(ActionBar actionBar, int position) {
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
        }

    }

    static void setActionBarTitle(ActionBar actionBar, String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

    }

    static void configureActionBar(ActionBar actionBar, boolean showTitle) {
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }

    }

    /**
     * Returns true only when this method handled the item.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = getLauncherIntent(activity);
                // With no launcher intent, control falls through into default, so the method
                // returns false and the item is left for other handlers.
                if (intent != null) {
                    activity.startActivity(intent);
                    break;
                }
            }
            default:
                handled = false;
                break;
            // The about item shows dialog 0 and returns true; every other id returns false.
            case R.id.about:
                activity.showDialog(0);
        }

        return handled;
    }

    /**
     * Returns null when the launcher resource is empty, when the class cannot be loaded (the stack
     * trace is printed), when the class is not an Activity, or when it is the calling activity
     * itself, so home does nothing on the launcher.
     */
    private static Intent getLauncherIntent(Context context) {
        Intent intent = null;
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        String launcherName = context.getResources().getString(R.string.activity_launcher_name);
        if (!launcherName.equals("")) {
            String launcherClassName = packageName + "." + launcherName;

            try {
                Class launcherClass = Class.forName(launcherClassName);
                if (Activity.class.isAssignableFrom(launcherClass) && !className.equals(launcherClass.getName())) {
                    intent = new Intent(context, launcherClass);
                    // CLEAR_TOP closes activities above an existing launcher instance in the task
                    // instead of stacking another copy on top of them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return intent;
    }

    static void setupNavigationSpinner(ActionBar actionBar, int position) {
        // The assertion runs before the null check, so a negative position throws
        // AssertionFailedError even when there is no action bar.
        Assert.assertTrue(position >= 0);
        if (actionBar != null) {
            // The spinner uses the action bar's themed context so its rows follow the action bar
            // theme. The closed view and the dropdown use one layout. The listener gets the same
            // context, the starting position and the action bar.
            Context themedContext = actionBar.getThemedContext();
            ArrayAdapter adapter = ArrayAdapter.createFromResource(themedContext, R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(adapter, new ActivityNavigationListener(themedContext, position, actionBar));
        }

    }
}
