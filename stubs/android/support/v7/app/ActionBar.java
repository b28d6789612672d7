package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar under the obfuscated member names the app calls,
 * each handed on to the framework's action bar.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the bar. */
	public void a() {
		bar.show();
	}

	/** Sets the title from a string resource. */
	public void a(int resId) {
		bar.setTitle(resId);
	}

	/** Shows the Up arrow. */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Shows the title. */
	public void b() {
		bar.setDisplayShowTitleEnabled(true);
	}

	/** Enables the home button. */
	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	/** Shows the home icon. */
	public void c(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}
}
