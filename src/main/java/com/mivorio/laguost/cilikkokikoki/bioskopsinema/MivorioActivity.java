package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's content view, shows the action bar with Up
 * when a parent screen is reachable, hands the toolbar colours to onToolbarSwatchReady once the
 * screen is built, and calls onDelayedAdLoad once a short while after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1500L;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The colours are handed over after the subclass has finished building its views.
        final int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        final int foreground = toolbarTheme != 0
                ? ThemeUtils.getPrimaryColor(ThemeUtils.wrapContext(this, toolbarTheme)) : -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onToolbarSwatchReady(background, foreground);
                }
            }
        });
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called with the toolbar's background colour and the colour of text on it; -1 means unknown.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String className : getParentClassNamesArray()) {
                if (ReachabilityChecker.isAppActivity(this, className)) {
                    Intent intent = new Intent().setClassName(this, className);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity has a parent screen to go Up to: a class named in its parent
     * array that is an activity of this app other than itself.
     */
    static class ReachabilityChecker {
        boolean isReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                if (isAppActivity(activity, className)) {
                    return true;
                }
            }
            return false;
        }

        static boolean isAppActivity(MivorioActivity activity, String className) {
            if (className == null || className.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
