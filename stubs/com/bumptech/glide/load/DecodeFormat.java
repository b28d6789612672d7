package com.bumptech.glide.load;

/**
 * Stand-in for Glide's DecodeFormat (no Glide here): how a module asks for decoded bitmaps, here
 * only the framework's Bitmap.Config.ARGB_8888.
 */
public enum DecodeFormat {
	PREFER_ARGB_8888
}
