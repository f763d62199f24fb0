package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ImageDisplayTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
