package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's GlideModule (obfuscated as d.a): a module sets its options on the builder.
 */
public interface a {
	void a(GlideBuilder builder);
}
