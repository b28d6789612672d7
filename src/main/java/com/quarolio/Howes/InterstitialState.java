package com.quarolio.Howes;

/**
 * States of an interstitial ad, as InterstitialHelperBase.getState answers them.
 */
public class InterstitialState {
	public static final int Closed = 0;
	public static final int Fail = 1;
	public static final int Resumed = 2;
	public static final int Closing = 3;
}
