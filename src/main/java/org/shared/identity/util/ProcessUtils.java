/*
 * Finds the current process name. On Android P and later it uses the platform call; otherwise it
 * reads the first NUL-terminated entry of /proc/self/cmdline, up to 256 bytes.
 */
package org.shared.identity.util;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;

public class ProcessUtils {
    /** This process's name; null when it cannot be read. */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = 0;
            // Reads until the stream ends or the buffer is full; read returns -1 at the end, which
            // stops the loop.
            for (int n = in.read(buffer); n > 0 && length < buffer.length; n = in.read(buffer, length, buffer.length - length)) {
                length += n;
            }
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end);
        } catch (Exception e) {
            return null;
        }
    }
}
