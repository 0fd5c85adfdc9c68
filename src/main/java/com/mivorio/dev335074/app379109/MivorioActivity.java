package com.mivorio.dev335074.app379109;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame of the station screens: their content, the toolbar with its title and Up button, the
 * colours the toolbar hands on, the delayed ad load and the screen-view event. A screen answers
 * the frame's questions through the hooks below.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MS = 2000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity can go up to the parent its screen names.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when one of the activity's parents, in this UI flavour, is an activity of the app. */
        public boolean isReachable(Activity activity, String flavour) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    Intent parent = new Intent().setClassName(activity, name);
                    if (activity.getPackageManager().resolveActivity(parent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen's Up button only closes it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names of the activities Up leads to, the first reachable one taken. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the frame colours the status bar like the toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's background and text colours, -1 for none, for the screen to match. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null && !isToolbarEnabled()) {
            toolbar.hide();
        } else if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        boolean coloured = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        if (getHandleCustomWindowColor() && coloured) {
            getWindow().setStatusBarColor(primary.data);
        }
        onToolbarSwatchReady(coloured && isToolbarEnabled() ? primary.data : -1, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Loads the screen's ad a while after it shows. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null && isToolbarEnabled()) {
            toolbar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Finishes building the options menu the screen inflated; it shows when showMenu is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /** Up goes to the parent screen when it is reachable, and closes this one otherwise. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity() && isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getPackageManager().resolveActivity(parent, 0) != null) {
                    startActivity(parent);
                    break;
                }
            }
        }
        finish();
        return true;
    }
}
