package com.evlanex.kicaumasterburungmantenan;

public final class Styleables {
	public static final class Attrs {
		/** adjust (flags: width=1, height=2), heightRatio, ratioParent, widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
