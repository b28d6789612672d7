package com.quarolio.Howes;

/**
 * The app's styleables, as the views read them.
 */
public class AppStyleables {
	public static class Styleable {
		/** insetForeground: the drawable painted in the insets. */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
