package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's ListPreference: a framework single-choice dialog that stores
 * the chosen value in the default SharedPreferences.
 */
public class ListPreference extends Preference {
	private final CharSequence[] entries;
	private final CharSequence[] entryValues;
	private final String defaultValue;

	ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entries", 0));
		entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entryValues", 0));
		defaultValue = attrs.getAttributeValue(ANDROID, "defaultValue");
	}

	private int index() {
		String value = c.a(context).getString(key, defaultValue);
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].toString().equals(value)) return i;
		}
		return -1;
	}

	/** The entry of the stored value, or of the default value when none is stored. */
	public CharSequence f() {
		int i = index();
		return i < 0 ? null : entries[i];
	}

	@Override
	void onClick() {
		new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(entries, index(), (dialog, which) -> {
					c.a(context).edit().putString(key, entryValues[which].toString()).apply();
					dialog.dismiss();
				}).show();
	}
}
