package com.mivorio.dev672015.app766604;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Image decoding prefers ARGB_8888, which takes four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images using ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
