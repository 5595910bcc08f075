/*
 * Gives every screen the same creation order: the setContentView() hook sets the layout, the
 * Toolbar with id toolbar becomes the action bar when isToolbarEnabled() says so, and Up is shown
 * only when isParentReachable() is true. onPostCreate then calls onDelayedAdLoad. Subclasses
 * change behaviour by overriding these hooks. The defaults return no parents, no toolbar and no
 * Up, so a subclass that overrides none of them shows none of these.
 */
package turtle.oldies.onlinemusic.in;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, shows Up when the parent screen
 * can be reached and goes there on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Decides whether a screen's parent, the first of getParentClassNamesArray(), is an activity
     * of this app.
     */
    public static class ParentChecker {
        /**
         * True only for a subclass whose first parent name the package manager resolves in the
         * activity's own package. A null array, an empty array or an undeclared class name gives
         * false.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    try {
                        // Flags 0 ask for no extra data, because only whether the lookup throws
                        // matters here.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar lookup finds nothing in the window.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without that id keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Themes without an action bar give null here, so Up is skipped.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and state restore, so the ad hook sees a fully built screen.
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called by onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            // Without a support action bar, the window title gets the text instead.
            setTitle(titleId);
        }
    }

    /**
     * The screens' menu hook, after they inflated their own items; the base adds none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // isParentReachable() is tested in the same condition, which guards parents[0]. The base
        // returns false, so Up falls through to super unless a subclass overrides it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses a parent already in the task and drops the screens above it;
            // finish() then closes this one.
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        // An empty array means no parent, which ParentChecker reads as unreachable.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The colors of the toolbar's image, -1 for none. */
    protected void onToolbarSwatchReady(int swatchColor, int bottomSwatchColor) {
    }

    /** Called once the screen is built, for its ad to load. */
    public void onDelayedAdLoad() {
    }
}
