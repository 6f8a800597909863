/*
 * Glide module that changes one builder option, asking decoders to prefer full 32-bit ARGB
 * bitmaps, and registers no extra components.
 */
package com.mivorio.dev137436.app249763;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // android Bitmap.Config.ARGB_8888 for high res images and with more memory usage
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
