package com.quarolio.Howes;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first hardware draw; 0 until then.
 */
public class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
