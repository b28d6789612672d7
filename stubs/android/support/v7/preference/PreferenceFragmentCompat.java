package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, on the framework's Fragment: one
 * row per preference of the screen, in a vertical LinearLayout.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	/** The preference manager. */
	protected c a_4;
	/** A screen is set. */
	protected boolean b;
	/** The view is made, so a new screen is shown at once. */
	protected boolean c_3;
	/** The preferences XML. */
	protected int d_3;
	/** Shows the screen on message 1. */
	protected final Handler e = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) bindPreferences();
		}
	};
	private LinearLayout list;

	/** Builds the screen into a_4.b. */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a_4 = new c(getActivity());
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (b) bindPreferences();
		c_3 = true;
	}

	private void bindPreferences() {
		list.removeAllViews();
		for (Preference preference : a_4.b.preferences) list.addView(preference.bind(list));
	}

	/** The preference with this key on the current screen, or null. */
	public Preference a(CharSequence key) {
		return a_4 == null || a_4.b == null ? null : a_4.b.b(key);
	}
}
