/*
 * Holds key-value properties read from a resource stream and offers lookups with defaults. The
 * constructor loads once, then registers the store in a shared map under the resource's base file
 * name. reloadStore later clears and refills that store on a background task. Subclasses can hook
 * onReloaded or replace openStream to change the source.
 */
package org.b.identity.store;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.toolkit.identity.util.ResourceStreams;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BasePropertyStore {
    // Each store is kept under its file name, so reloadStore finds it.
    private static final Map<String, BasePropertyStore> instances = new ConcurrentHashMap<>(20);

    protected final Properties properties = new Properties();
    protected final Context context;
    protected final boolean readOnly;

    private final String charsetName;
    private String resourceName;
    private File file;

    protected BasePropertyStore(Context context, String resourceName, String charsetName, boolean
            readOnly) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.resourceName = resourceName;
        this.charsetName = charsetName;
        this.readOnly = readOnly;
        reload();
        // Only the last path segment is the key: "a/x.p2" and "b/x.p2" both map to "x.p2", and the
        // later store replaces the earlier one in the map.
        instances.put(new File(resourceName).getName(), this);
    }

    private static void loadFile(File file, String charsetName, Properties properties) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            if (TextUtils.isEmpty(charsetName)) {
                properties.load(stream);
            } else {
                properties.load(new InputStreamReader(stream, charsetName));
            }
        } catch (Exception ignored) {
        } finally {
            org.apache.a.a.IOUtils.closeQuietly(stream);
        }
    }

    public static void reloadStore(Context context, String assetName) {
        if (TextUtils.isEmpty(assetName)) {
            return;
        }
        // The name must match that base file name exactly; an unregistered name does nothing.
        final BasePropertyStore store = instances.get(assetName);
        if (store != null) {
            // The reload runs on the executor after this method returns, so until it ends, lookups
            // can see the table cleared and partly refilled.
            tasks.TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    store.reload();
                }
            });
        }
    }

    private void loadProperties() {
        InputStream stream = null;
        try {
            stream = openStream();
            if (TextUtils.isEmpty(charsetName)) {
                properties.load(stream);
            } else {
                properties.load(new InputStreamReader(stream, charsetName));
            }
        } catch (Exception ignored) {
        } finally {
            org.apache.a.a.IOUtils.closeQuietly(stream);
        }
    }

    public int getInt(String name, int defValue) {
        int result;
        try {
            // The default goes through the text path too, so a missing key returns defValue, and a
            // non-numeric value such as "abc" falls back to defValue in the catch.
            result = Integer.parseInt(properties.getProperty(name, String.valueOf(defValue)));
        } catch (Exception exception) {
            result = defValue;
        }

        return result;
    }

    public String getString(String name, String defValue) {
        return properties.getProperty(name, defValue);
    }

    protected void onReloaded() {
    }

    protected InputStream openStream() throws IOException {
        return ResourceStreams.open(context, resourceName);
    }

    public void reload() {
        // Clearing first means keys removed from the source are gone after a reload.
        properties.clear();

        if (!TextUtils.isEmpty(resourceName)) {
            loadProperties();
        } else if (file != null) {
            loadFile(file, charsetName, properties);
        }

        onReloaded();
    }
}
