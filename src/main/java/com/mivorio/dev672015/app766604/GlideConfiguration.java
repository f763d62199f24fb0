/*
 * Configures Glide through its GlideModule hooks: applyOptions makes decoding prefer 32-bit
 * ARGB_8888 bitmaps over Glide's default format, and registerComponents registers nothing of its
 * own.
 */
package com.mivorio.dev672015.app766604;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

import android.content.Context;
import com.bumptech.glide.Glide;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images using ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's default components are kept.
    }
}
