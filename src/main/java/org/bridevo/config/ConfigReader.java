package org.bridevo.config;

import android.content.Context;

import java.nio.ByteBuffer;

import org.bridevo.io.FileLoader;

/** Config tables by name; null when the app carries none. */
public class ConfigReader {
    public static ByteBuffer read(Context context, String name) {
        return FileLoader.readFile(context, name);
    }
}
