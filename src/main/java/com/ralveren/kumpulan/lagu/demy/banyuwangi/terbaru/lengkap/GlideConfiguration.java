/*
 * Glide module that sets the default bitmap decode format to ARGB_8888 and registers no extra
 * components, leaving Glide's own loaders in place.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	public GlideConfiguration()
	{
	}

	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Decode bitmaps in full ARGB_8888 quality
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
