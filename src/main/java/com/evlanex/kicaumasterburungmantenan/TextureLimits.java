/*
 * Static values shared across the app; both stay 0 until something stores the measured limits.
 */
package com.evlanex.kicaumasterburungmantenan;

/** The largest bitmap size the hardware canvas takes, read by MaxTextureSizeLinearLayout. */
public class TextureLimits {
	public static int maxWidth, maxHeight;
}
