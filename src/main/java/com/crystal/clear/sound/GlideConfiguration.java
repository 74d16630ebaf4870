package com.crystal.clear.sound;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps full alpha and eight bits per colour channel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
