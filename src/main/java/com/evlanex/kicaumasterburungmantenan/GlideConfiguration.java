/*
 * A Glide module whose only setting asks decoded images to prefer the 32-bit ARGB_8888 format; it
 * registers no extra components.
 */
package com.evlanex.kicaumasterburungmantenan;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
  @Override
  public void applyOptions(android.content.Context context, GlideBuilder builder) {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }
  @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
}
