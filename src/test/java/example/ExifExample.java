/*
 * Runs as a JUnit test so Robolectric's native graphics can do a device's decoding. It reads the
 * image twice: as a stream through ExifColorSpaceHelper.createExifInterface for the tags, and by
 * path through BitmapFactory with options the helper set. Nothing is asserted; the printed lines
 * are the result.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;

import com.alipay.sdk.m.b.ExifColorSpaceHelper;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Prints a few EXIF tags of an image (-Dimage=...), then decodes it in the colour space named
 * (-DcolorSpace=..., a ColorSpace.Named; SRGB when none is given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifExample {

    @Test
    public void run() throws Exception {
        // Without -Dimage this is null, and the FileInputStream constructor throws
        // NullPointerException.
        String image = System.getProperty("image");
        try (InputStream in = new FileInputStream(image)) {
            ExifInterface exif = ExifColorSpaceHelper.createExifInterface(in);
            for (String tag : new String[]{ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME}) {
                // A tag the image lacks prints as null.
                System.out.println(tag + ": " + exif.getAttribute(tag));
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // valueOf needs the exact constant name, such as DISPLAY_P3; any other text throws
        // IllegalArgumentException.
        ColorSpace.Named name = ColorSpace.Named.valueOf(System.getProperty("colorSpace", "SRGB"));
        ExifColorSpaceHelper.setInPreferredColorSpace(options, ColorSpace.get(name));
        Bitmap bitmap = BitmapFactory.decodeFile(image, options);
        System.out.println("Decoded " + bitmap.getWidth() + "x" + bitmap.getHeight() + " in " + bitmap.getColorSpace().getName());
    }
}
