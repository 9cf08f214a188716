/*
 * Keeps one Resources object and package name for the whole process and looks up layout and id
 * resource numbers by their names.
 */
package org.lanvavik.com.preview.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {
    private static ResourceHelper instance;
    private Resources resources;
    private String packageName;

    private ResourceHelper(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * The first caller's context decides the resources and package name for the life of the
     * process; contexts passed later are ignored.
     */
    public static ResourceHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (ResourceHelper.class) {
            if (instance == null) {
                instance = new ResourceHelper(context);
            }
        }

        return instance;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers need to
     * treat 0 as not found.
     */
    public final int getLayout(String name) {
        return this.resources.getIdentifier(name, "layout", packageName);
    }

    public final int getId(String name) {
        return this.resources.getIdentifier(name, "id", this.packageName);
    }
}
