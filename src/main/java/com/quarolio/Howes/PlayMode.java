package com.quarolio.Howes;

/**
 * How an episode plays: streamed from its uri, or downloaded first. The names are the stored
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
