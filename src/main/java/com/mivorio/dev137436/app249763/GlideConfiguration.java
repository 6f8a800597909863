package com.mivorio.dev137436.app249763;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // android Bitmap.Config.ARGB_8888 for high res images and with more memory usage
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
