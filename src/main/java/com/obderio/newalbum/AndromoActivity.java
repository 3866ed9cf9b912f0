/*
 * Gives the app's activities a shared start-up: onCreate calls the subclass's setContentView hook,
 * then, when the subclass enables the toolbar, installs the R.id.toolbar view as the support
 * action bar and shows the up arrow only if isParentReachable() says so. The same
 * isParentReachable() check makes a press on that arrow close the activity. Subclasses supply
 * every abstract hook, and ParentChecker compares the class names from getParentClassNamesArray()
 * with the activity's own class.
 */
package com.obderio.newalbum;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * base of the app's activities: sets the content view through the setContentView() hook,
 * then sets up the toolbar, its title and the up navigation
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // tells whether an activity has a parent activity to navigate up to
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * Returns true as soon as one listed name, prefixed with the package name and a dot,
         * differs from this activity's class name, and false for a null or empty array or when
         * every name is the activity's own; style is not read.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    if (!activity.getClass().getName().equals(prefix + className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar only exists once the subclass has set
        // its layout; a layout without R.id.toolbar just leaves toolbar null and no action bar
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * With no support action bar, as when the toolbar is disabled or absent, the title goes to the
     * activity window instead.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    public void onDelayedAdLoad() {
    }

    /**
     * inflater and showDefaultItems are not read here; the result is the superclass's for the menu
     * alone.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only when the up arrow could be shown, and finish closes this activity; true
        // stops the superclass from handling the item again.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int textColor, int titleTextColor);
}
