package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's GlideBuilder (no Glide here): it carries the options a Glide module sets.
 */
public class GlideBuilder {
	/** The decode format; null leaves Glide's default. */
	public DecodeFormat g;
}
