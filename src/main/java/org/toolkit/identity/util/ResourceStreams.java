package org.toolkit.identity.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a named resource: an absolute path is a file; any other name is the copy in the app's
 * files folder (e.g. one updated from the cloud) when there is one, else the asset.
 */
public class ResourceStreams {
    public static InputStream open(Context context, String name) throws IOException {
        File file = name.startsWith(File.separator) ? new File(name) : new File(context.getFilesDir(), name);
        if (file.isFile() || name.startsWith(File.separator)) {
            return new FileInputStream(file);
        }
        return context.getAssets().open(name);
    }
}
