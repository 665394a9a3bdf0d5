package uk.dralarix.drmylesmunroe;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode bitmaps at full 32-bit colour with alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
