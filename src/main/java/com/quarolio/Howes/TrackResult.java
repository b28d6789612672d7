package com.quarolio.Howes;

/**
 * The outcome of one TrackListener read: the tags, or the error code when the read failed.
 */
final class TrackResult {
	final TrackDetails details;
	final int errorCode;

	TrackResult(final TrackDetails details, final int errorCode) {
		this.details = details;
		this.errorCode = errorCode;
	}
}
