/*
 * Thin static wrappers that build an android.media.ExifInterface from a file descriptor or an
 * input stream, and set the color space a BitmapFactory decode should prefer; each method makes
 * one platform call and keeps no state.
 */
package com.alipay.sdk.m.b;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

// Wraps ExifInterface construction and the preferred color space decode option.
public final class ExifColorSpaceHelper {

    public static ExifInterface createExifInterface(FileDescriptor fd) throws IOException {
        return new ExifInterface(fd);
    }

    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options opts, ColorSpace colorSpace) {
        opts.inPreferredColorSpace = colorSpace;
    }
}
