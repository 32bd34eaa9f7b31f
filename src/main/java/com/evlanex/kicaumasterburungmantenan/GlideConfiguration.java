package com.evlanex.kicaumasterburungmantenan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Prefers ARGB_8888 decoding, at four bytes per pixel, over lower-quality formats.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
