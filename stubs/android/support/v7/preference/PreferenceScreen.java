package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen: the preferences of one screen, in order.
 */
public class PreferenceScreen extends Preference {
	final List<Preference> preferences = new ArrayList<>();

	PreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void add(Preference preference) {
		preferences.add(preference);
	}

	/** The preference with this key, or null. */
	public Preference b(CharSequence key) {
		for (Preference preference : preferences) {
			if (key.equals(preference.key)) return preference;
		}
		return null;
	}

	@Override
	public void l() {
		for (Preference preference : preferences) preference.l();
		super.l();
	}
}
