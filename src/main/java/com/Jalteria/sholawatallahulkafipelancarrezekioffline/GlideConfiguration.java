/*
 * Glide module that sets the app-wide default decode format to ARGB_8888 and registers no extra
 * components.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * Le sets d'options Glide globales pour cette applications.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel with full colour and alpha, against two for
        // RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
