package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity (the real one is not served under these
 * names): the members the app calls, handed on to the framework's Activity and its action bar.
 */
public class AppCompatActivity extends Activity {

	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The window's action bar, or null when the theme has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}
}
