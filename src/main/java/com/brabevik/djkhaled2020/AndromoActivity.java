/*
 * Provides the base for the app's screens: onCreate has the subclass set its layout, shows or
 * hides the action bar and turns on the Up arrow, and then posts a callback that passes the
 * theme's primary colour to onToolbarSwatchReady. An Up press goes back to a parent activity
 * chosen from getParentClassNamesArray. Subclasses supply the layout, the toolbar and parent
 * rules, and the analytics and window-colour answers through the abstract methods.
 */
package com.brabevik.djkhaled2020;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, shows the action bar and hands the
 * toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's own setContentView() runs before the action bar is read, so the screen's
        // layout is already in place when the bar is shown or hidden.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // When the theme gives no action bar, neither show nor hide is called, and the Up arrow is
        // never turned on.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The arrow appears only when isParentReachable() is true, which is the same
                // condition onOptionsItemSelected checks before it navigates.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The screen looks its controls up, so the swatch is handed on once onCreate is over.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen that finished during creation gets no swatch callback.
                if (!isFinishing()) {
                    onToolbarSwatchReady(ThemeUtil.resolveColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * The inflater and the inflateDefaultMenu flag are ignored here; only the platform's menu
     * handling runs unless a subclass overrides this.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, or home without a reachable parent, falls through to the platform
        // handling at the end.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up goes to the first top-level activity that is not this one.
            for (String className : getParentClassNamesArray()) {
                // The current class name is skipped so Up never restarts this same screen; if
                // every entry equals it, the loop ends and the press goes to the platform handler.
                if (!className.equals(getClass().getName())) {
                    Intent upIntent = new Intent().setClassName(this, className);
                    // With CLEAR_TOP, a parent already in the task is brought back and the
                    // activities above it are cleared, and finish() then removes this screen as
                    // well.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing by default; subclasses override it when they need to react.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void onToolbarSwatchReady(int selectedSwatchRgb, int bodyTextColor);
}
