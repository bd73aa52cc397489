/*
 * Reads an input stream into a String in 8 KB chunks; the stream is closed in finally, so it is
 * closed even when reading or decoding throws.
 */
package com.zenberel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String toString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
