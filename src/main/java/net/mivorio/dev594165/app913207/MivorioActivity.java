/*
 * Template for the app's screens: onCreate calls the abstract setContentView() and then sets up
 * the action bar from the toolbar and parent hooks, onPostCreate reports the primary theme colour
 * through onToolbarSwatchReady, and the first onPostResume posts onDelayedAdLoad. Subclasses
 * change behaviour by overriding the small boolean and string hooks, whose defaults give a toolbar
 * without Up. ParentReachability checks a screen's parent class names against the activities
 * registered for the app.
 */
package net.mivorio.dev594165.app913207;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's content through the setContentView() hook,
 * shows the toolbar when the screen wants one, hands the toolbar's colours to the screen, and tells
 * it when the screen is up so that it can load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to one of its parent screens: one of the classes named by
     * getParentClassNamesArray() is an activity of this app.
     */
    public static class ParentReachability {

        /**
         * @param style the style of the parent screens; they share this app's style.
         */
        public boolean isReachable(final Context context, final String style) {
            if (!(context instanceof MivorioActivity)) {
                return false;
            }
            // The first name the package manager knows is enough; an empty array, the default,
            // gives false.
            for (String name : ((MivorioActivity) context).getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class not registered as
                    // an activity of this package.
                    context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }

    /**
     * Makes the ad load run once per screen instance, not on every resume.
     */
    private boolean adLoadPosted;

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null".
        return String.valueOf(getTitle());
    }

    /** Whether the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the screen shows the details of an item of a parent screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before the action bar is read, so a toolbar set up by the subclass's
        // setContentView is the one configured.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Up shows only for a detail screen whose parent is reachable; with the defaults
                // it stays hidden.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar's colour, and -1 for icons in the toolbar theme's own colour.
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posted to the decor view, so it runs on the main thread after the resume has
            // finished.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * @param toolbarColor the toolbar's background colour, or -1 to leave the screen's colours.
     * @param iconColor    the colour of the toolbar's icons, or -1 for the toolbar theme's.
     */
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
    }

    /** Called once the screen is up, when an ad can be loaded without slowing its start. */
    public void onDelayedAdLoad() {
    }

    /**
     * @param upIfReachable whether the toolbar shows Up when a parent screen is reachable.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean upIfReachable) {
        final ActionBar actionBar = getSupportActionBar();
        if (upIfReachable && actionBar != null) {
            // Here Up depends only on reachability, unlike onCreate, which also needs a detail
            // screen.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        return true;
    }
}
