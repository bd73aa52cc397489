/*
 * Dumps this process's logcat into a file in the app cache. The size-limited form copies only the
 * last 512 KB of that dump into a second file, and falls back to the full dump if the copy fails.
 * A failed dump still leaves whatever was copied, plus an error line when the output file had been
 * opened.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Collects the app's log (this process's logcat, where Log writes) into a file to attach to a
 * support request.
 */
public class AdvancedLogger {

    /** Size cap of getCombinedLogWithLimits: the newest 512 KB. */
    private static final int MAX_LIMITED_SIZE = 512 * 1024;

    public static File getCombinedLog(Context context) {
        File file = new File(context.getCacheDir(), "combined.log");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // -d dumps the current buffer and exits instead of following it, so the read loop
            // ends; -v time prefixes each line with its timestamp.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
        } catch (IOException e) {
            // The error line goes after any output already copied, so a partial log still shows
            // why it stopped.
            try {
                if (out != null) out.write(("Cannot read log: " + e + "\n").getBytes());
            } catch (IOException ignored) {
            }
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
        return file;
    }

    /** Like getCombinedLog, but only the newest part of the log. */
    public static File getCombinedLogWithLimits(Context context) {
        File full = getCombinedLog(context);
        if (full.length() <= MAX_LIMITED_SIZE) {
            return full;
        }
        File limited = new File(context.getCacheDir(), "combined-limited.log");
        try {
            RandomAccessFile in = new RandomAccessFile(full, "r");
            byte[] tail = new byte[MAX_LIMITED_SIZE];
            // For a 600 KB dump (614400 bytes) this seeks to byte 90112, so exactly the newest
            // 524288 bytes are read.
            in.seek(full.length() - MAX_LIMITED_SIZE);
            in.readFully(tail);
            in.close();
            OutputStream out = new FileOutputStream(limited);
            out.write(tail);
            out.close();
        } catch (IOException e) {
            return full;
        }
        return limited;
    }
}
