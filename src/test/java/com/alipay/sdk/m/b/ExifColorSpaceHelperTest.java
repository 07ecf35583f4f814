/*
 * Checks ExifColorSpaceHelper's two calls under Robolectric. An ExifInterface made from an
 * InputStream must read a tag that the path-based ExifInterface wrote, and BitmapFactory options
 * given a preferred colour space must decode into that space. Both tests start from the small
 * blank JPEG that jpeg() builds in memory.
 */
package com.alipay.sdk.m.b;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode runs Android's real graphics code, so compress writes actual JPEG bytes and decode
 * reports a real colour space.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifColorSpaceHelperTest {

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Size, blank pixels and quality 90 do not matter; any valid JPEG serves.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void readsATagThroughTheStreamOverload() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        ExifInterface writer = new ExifInterface(file.getPath());
        writer.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        // saveAttributes rewrites the file, so the stream opened afterwards sees the Make tag.
        writer.saveAttributes();

        try (InputStream in = new FileInputStream(file)) {
            assertEquals("Acme", ExifColorSpaceHelper.createExifInterface(in).getAttribute(ExifInterface.TAG_MAKE));
        }
    }

    @Test
    public void aDecodeWithTheOptionsIsInThePreferredColorSpace() {
        ColorSpace displayP3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        BitmapFactory.Options options = new BitmapFactory.Options();
        ExifColorSpaceHelper.setInPreferredColorSpace(options, displayP3);
        byte[] jpeg = jpeg();
        // A JPEG with no embedded profile decodes as sRGB by default, so getting Display P3 back
        // shows the option took effect.
        assertEquals(displayP3, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options).getColorSpace());
    }
}
