package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Le sets d'options Glide globales pour cette applications.
     */
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for full 32-bit colour bitmaps with alpha where decoding allows.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
