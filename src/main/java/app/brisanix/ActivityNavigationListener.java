/*
 * Turns a pick in the action bar's list into starting another activity. The picked position
 * indexes the activity_classes string array, ActivityNavigation maps that entry to a class name,
 * and an explicit intent opens it.
 */
package app.brisanix;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the screen chosen in the action bar's navigation list. Choosing the current screen does
 * nothing.
 */
final class ActivityNavigationListener implements ActionBar.OnNavigationListener {
    private final Context themedContext;
    private final int position;

    ActivityNavigationListener(Context themedContext, int position, ActionBar actionBar) {
        this.themedContext = themedContext;
        this.position = position;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // position is this screen's own slot in the list. Returning false tells the action bar the
        // pick was not handled.
        if (itemPosition == position) {
            return false;
        }

        String[] activityClasses = themedContext.getResources().getStringArray(R.array.activity_classes);
        String className = ActivityNavigation.getActivityClassName(themedContext, activityClasses[itemPosition]);

        themedContext.startActivity(new Intent().setClassName(themedContext, className));
        return true;
    }
}
