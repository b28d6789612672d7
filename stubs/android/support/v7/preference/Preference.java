package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the support library's Preference: a key, a title and a summary shown as a
 * framework two-line row.
 */
public class Preference {
	static final String ANDROID = "http://schemas.android.com/apk/res/android";

	final Context context;
	final String key;
	final CharSequence title;
	private CharSequence summary;
	private View row;

	Preference(Context context, AttributeSet attrs) {
		this.context = context;
		this.key = attrs.getAttributeValue(ANDROID, "key");
		this.title = text(attrs, "title");
		this.summary = text(attrs, "summary");
	}

	CharSequence text(AttributeSet attrs, String name) {
		int id = attrs.getAttributeResourceValue(ANDROID, name, 0);
		return id != 0 ? context.getText(id) : attrs.getAttributeValue(ANDROID, name);
	}

	/** Sets the summary, shown at once in the row. */
	public void a(CharSequence summary) {
		this.summary = summary;
		if (row != null) ((TextView) row.findViewById(android.R.id.text2)).setText(summary);
	}

	/** Detaches the preference from the screen: its row is no longer updated. */
	public void l() {
		row = null;
	}

	View bind(ViewGroup parent) {
		row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) row.findViewById(android.R.id.text1)).setText(title);
		a(summary);
		row.setOnClickListener(v -> onClick());
		return row;
	}

	void onClick() {
	}
}
