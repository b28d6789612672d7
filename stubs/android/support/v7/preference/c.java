package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the support library's PreferenceManager (obfuscated as c): the default
 * SharedPreferences of the framework, the current screen, and inflating a preferences XML.
 */
public class c {
	/** The screen now shown. */
	public PreferenceScreen b;
	private final Context context;

	public c(Context context) {
		this.context = context;
	}

	/** The framework's default SharedPreferences. */
	public static SharedPreferences a(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Inflates the preferences XML into root, or into a new screen when root is null. */
	public PreferenceScreen a(int xmlId, PreferenceScreen root) {
		PreferenceScreen screen = root;
		try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) continue;
				if (parser.getName().equals("PreferenceScreen")) {
					if (screen == null) screen = new PreferenceScreen(context, attrs);
				} else if (parser.getName().equals("ListPreference")) {
					screen.add(new ListPreference(context, attrs));
				} else {
					throw new InflateException("Unknown preference " + parser.getName());
				}
			}
		} catch (Exception e) {
			throw new InflateException(e);
		}
		return screen;
	}
}
