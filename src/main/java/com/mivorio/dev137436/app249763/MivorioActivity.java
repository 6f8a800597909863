package com.mivorio.dev137436.app249763;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: an AppCompat activity whose action bar is the page's toolbar, with Up
 * navigation to the page's parent (the home screen) and the hooks the pages override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Checks that the pages create statically. A page's parent is reachable while the theme the
     * page names is the active one (the theme_name attribute of the app's theme).
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String themeName) {
            TypedValue value = new TypedValue();
            return activity.getTheme().resolveAttribute(R.attr.theme_name, value, true)
                    && value.string != null && themeName.equals(value.string.toString());
        }
    }

    /** Sets the page's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /** False hides the toolbar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail page's Up goes back to whichever page opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True lets Up open the first class of getParentClassNamesArray(). */
    protected boolean isParentReachable() {
        return false;
    }

    /** Fully qualified class names of the page's parents, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** True when the page colours the window itself; the theme colours it otherwise. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Called once the toolbar's colours are known: the colour it shows and the colour for text
     * and icons on it, where -1 means "take it from the toolbar theme".
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /** Called when ads that were not ready at onCreate become ready; the ads stand-in never is. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(this, toolbarTheme) : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The pages' menu hook: the page has inflated its items; hideMenu keeps the menu from showing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String[] parents = getParentClassNamesArray();
            if (isParentReachable() && parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
