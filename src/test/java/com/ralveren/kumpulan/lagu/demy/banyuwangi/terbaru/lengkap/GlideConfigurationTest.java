/*
 * Checks that Glide, set up through the module declared in the manifest, prefers ARGB_8888
 * decoding, read reflectively from its private decodeFormat field.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesInArgb8888() {
        // The first call builds Glide's singleton for this application.
        Glide glide = Glide.get(Harness.app());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
