/*
 * Caches bitmaps as PNG files in one directory, named from a hash of their URL, so images survive
 * restarts. getBitmap and putBitmap derive the same file name from the URL. A read finds whatever
 * an earlier write left there.
 */
package com.velvibex.wristpresenter.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as PNG files in one folder, one file per URL, so they outlive the process.
 */
public class DiskBitmapCache {

    private File directory;

    public DiskBitmapCache(File directory) {
        this.directory = directory;
    }

    public Bitmap getBitmap(String url) {
        File file = getFile(url);
        // Returns null when nothing was stored for this URL. It also returns null when the file
        // cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void putBitmap(String url, Bitmap bitmap) {
        try {
            // Opening the stream replaces any earlier file for the same URL.
            FileOutputStream fos = new FileOutputStream(getFile(url));
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getFile(String url) {
        // Hashing each half of the URL keeps the name short and lowers the chance of a collision.
        int half = url.length() / 2;
        // For the URL "abcd", the halves "ab" and "cd" hash to 3105 and 3169. That gives
        // bitmap_c21c61.png. A negative hash prints as eight hex digits in two's complement.
        return new File(directory, String.format("bitmap_%x%x.png",
                url.substring(0, half).hashCode(), url.substring(half).hashCode()));
    }
}
