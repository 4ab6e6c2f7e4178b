/*
 * Base for activity groups that show their child activities in one window, keep a tag history for
 * Back, and pick the options menu for the current screen. startView starts a child by tag through
 * the LocalActivityManager and shows its decor view, and replaceView pushes the tag. Back pops the
 * history and restarts the previous tag's activity, or finishes the group once the history is
 * empty. Subclasses provide map centering, new search and the checks for the current screen.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import de.dalvetro.umkreissuche.android.R;

import java.util.ArrayList;

public abstract class DefaultMenuActivityGroup extends ActivityGroup {

    /**
     * Never assigned in this class; a subclass must assign it before startView, replaceView or
     * Back run.
     */
    protected ArrayList<String> history;

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and re-inflated on every preparation so the menu matches the current screen; the
        // search-screen check takes priority over the map check.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (isSearchScreen()) {
            inflater.inflate(R.menu.smallmenu, menu);
        } else if (isResultMapScreen()) {
            inflater.inflate(R.menu.bigmenu, menu);
        } else {
            inflater.inflate(R.menu.menu, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuNewSearchButton:
                newSearch();
                break;
            case R.id.menuCenterMapButton:
                centerMap();
                break;
            case R.id.menuImprintButton:
                Intent intent = new Intent(this, ImprintActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        // Returns true for every item, including ones not handled in the switch.
        return true;
    }

    public void startView(Intent intent, String tag) {
        // The tag names the child in the LocalActivityManager, and the same tag is what back()
        // uses later to restart it.
        Window window = getLocalActivityManager().startActivity(tag, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        View view = window.getDecorView();
        replaceView(view, tag);
    }

    public void replaceView(View v, String tag) {
        history.add(tag);
        this.setContentView(v);
    }

    /**
     * With history [A, B], B is removed and A is restarted and shown; with [A], A is removed and
     * the group finishes; an empty history also finishes the group.
     */
    private void back() {
        if (history.size() > 0) {
            history.remove((history.size() - 1));
            if (history.size() > 0) {
                LocalActivityManager manager = getLocalActivityManager();
                String lastId = history.get(history.size() - 1);
                Window newWindow = manager.startActivity(lastId, manager.getActivity(lastId).getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                setContentView(newWindow.getDecorView());
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    /**
     * Only Back is consumed; every other key returns false without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                result = true;
                break;
        }
        return result;
    }

    public abstract void centerMap();

    public abstract void newSearch();

    public abstract boolean isSearchScreen();

    public abstract boolean isResultMapScreen();
}
