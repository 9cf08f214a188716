/*
 * Derives a channel ID and a list of tags from the name of an entry under META-INF/np_ in the
 * app's own APK. It keeps them in static caches and also in the "rg" preference file through
 * RemotePrefs. getChannelEntry finds and caches the entry name using findEntry, and
 * loadChannelAndTags splits that name on underscores. The channel is stored only when none is
 * stored yet, and the tags only when no tags are stored yet. getChannelId and getTags call
 * loadChannelAndTags lazily and throw when nothing is found, while parseChannel reads the entry
 * but never writes. Client ID, group ID and token are plain get/set pairs over the same file.
 */
package org.bridevo.prefs;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.common.identity.util.IdentityUtils;

public class ChannelManager {
    /**
     * Tags from the last loadChannelAndTags. Every read and write locks on this list itself, and
     * getTags hands out copies, so callers never share the live list.
     */
    private static List<String> tags = new ArrayList<>(2);
    /**
     * Cached entry name. An empty result does not count as cached, so when the APK has no such
     * entry, each call scans it again.
     */
    private static String channelEntry;

    /**
     * Channel parsed from the entry in this process, set by loadChannelAndTags and parseChannel.
     * getChannelId uses it when the stored channel is missing.
     */
    private static String channelId;

    /**
     * Opens the ZIP at path and returns the first entry name, in the archive's own order, that
     * starts with startWith. It returns "" for an empty prefix, when nothing matches, and when
     * opening or reading throws, because every exception is swallowed.
     */
    public static String findEntry(String path, String startWith) {
        if(TextUtils.isEmpty(startWith))
            return "";

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            Enumeration entries = zipFile.entries();

            while(entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                if(entry == null) {
                    continue;
                }

                String entryName = entry.getName();

                if(entryName.startsWith(startWith))
                {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException ignored) {
                        }
                    }
                    return entryName;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored){
                }
            }
        }

        return "";
    }

    /**
     * With an entry "META-INF/np_abc_t1_t2", splitting on "_" gives ["META-INF/np", "abc", "t1",
     * "t2"], so index 1 is the channel and everything after it is a tag.
     */
    private static final String NP_CHANNEL_PREFIX = "META-INF/np_";

    // The entry name has the form np_<channel>[_<tag>...]
    private static void loadChannelAndTags(final Context context) {
        String np = getChannelEntry(context);
        if (TextUtils.isEmpty(np))
            return;

        String[] sp = np.split("_");
        if (sp == null) {
            return;
        }

        // A channel with no tag is kept, as parseChannel keeps it; it then gives no tags.
        if (sp.length < 2)
            return;

        // An entry of just "META-INF/np_" splits into one element and returns above.
        // "META-INF/np__t" splits into ["META-INF/np", "", "t"], giving an empty channel here, so
        // it also returns without writing.
        String channel = sp[1];
        if (TextUtils.isEmpty(channel))
            return;

        channelId = channel;

        // Locks on the class, the same monitor setChannel holds, so within this process the check
        // and the write cannot interleave with an explicit setChannel. A channel already stored
        // always wins over the one from the APK.
        synchronized (ChannelManager.class) {
            if (TextUtils.isEmpty(RemotePrefs.getString(context, PREF_NAME, KEY_CHANNEL, null))) {
                RemotePrefs.putString(context, PREF_NAME, KEY_CHANNEL, channel);
            }
        }

        // When the entry holds only a channel, t stays empty: tags is then cleared and saveTags
        // writes nothing.
        List<String> t = new ArrayList<>();
        for (int i = 2; i < sp.length; i++) {
            t.add(sp[i]);
        }

        synchronized (tags) {
            tags.clear();
            tags.addAll(t);
        }

        saveTags(context, t);
    }

    /**
     * Scans the APK at the application's sourceDir. The cached value is the full entry name,
     * including the META-INF/np_ prefix.
     */
    public static String getChannelEntry(Context context) {
        if (TextUtils.isEmpty(channelEntry)) {
            channelEntry = findEntry(context.getApplicationInfo().sourceDir, NP_CHANNEL_PREFIX);
        }
        return channelEntry;
    }

    private static final String PREF_NAME = "rg";
    private static final String KEY_CHANNEL = "ch";
    private static final String KEY_CLIENT_ID = "cl";
    private static final String KEY_TOKEN = "tk";
    private static final String KEY_GROUP_ID = "gp";
    private static final String KEY_TAGS = "tg";

    /**
     * Static synchronized, so it shares the class monitor with the check-then-write in
     * loadChannelAndTags. It overwrites any stored channel, and getChannelId returns the stored
     * value ahead of the APK one.
     */
    public synchronized static void setChannel(final Context context, String channel) {
        RemotePrefs.putString2(context, PREF_NAME, KEY_CHANNEL, channel);
    }

    public static final void setClientId(Context context, String clientId) {
        RemotePrefs.putString2(context, PREF_NAME, KEY_CLIENT_ID, clientId);
    }

    public static final void setGroupId(Context context, String groupId) {
        RemotePrefs.putString2(context, PREF_NAME, KEY_GROUP_ID, groupId);
    }

    public static final void setToken(Context context, String token) {
        RemotePrefs.putString2(context, PREF_NAME, KEY_TOKEN, token);
    }

    public static final String getGroupId(Context context) {
        return RemotePrefs.getString(context, PREF_NAME, KEY_GROUP_ID, null);
    }

    public static final String getToken(Context context) {
        return RemotePrefs.getString(context, PREF_NAME, KEY_TOKEN, null);
    }

    /**
     * Unlike getChannelId, this ignores the stored channel and never writes preferences. It
     * returns the cached or APK-derived channel, or "" when there is none, and never throws.
     */
    public static String parseChannel(final Context context) {
        String cId = channelId;
        if (TextUtils.isEmpty(cId)) {
            String np = getChannelEntry(context);
            if (TextUtils.isEmpty(np)) {
                return "";
            }

            String[] sp = np.split("_");
            if (sp == null || sp.length < 2) {
                return "";
            }

            String channel = sp[1];
            if (TextUtils.isEmpty(channel)) {
                return "";
            }

            cId = channel;
            channelId = cId;
        }

        return cId;
    }

    /**
     * First write wins: tags are stored only if the preference file holds none yet, so a later APK
     * with different tags does not replace them. An empty or null list is never written.
     */
    private static void saveTags(final Context context, final List<String> tagList) {
        if (tagList == null || tagList.isEmpty()) {
            return;
        }

        List<String> old = RemotePrefs.getStringList(context, PREF_NAME, KEY_TAGS);
        if (old != null && !old.isEmpty()) {
            return;
        }

        RemotePrefs.putStringList2(context, PREF_NAME, KEY_TAGS, tagList);
    }

    /**
     * Tries three sources in order. First the stored channel; then loading from the APK, which
     * stores the channel only if still unset, followed by a second read. Last comes the in-memory
     * channelId, for when that write did not land, for example because RemotePrefs found no
     * service. Throws when all three are empty.
     */
    public static String getChannelId(final Context context) {
        String channel = RemotePrefs.getString(context, PREF_NAME, KEY_CHANNEL, null);
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }

        loadChannelAndTags(context);

        channel = RemotePrefs.getString(context, PREF_NAME, KEY_CHANNEL, null);
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }

        channel = channelId;

        if (TextUtils.isEmpty(channel)) {
            throw new RuntimeException("ChannelId cannot be empty.");
        }

        return channelId;
    }

    public static final String getStoredClientId(Context context) {
        return RemotePrefs.getString(context, PREF_NAME, KEY_CLIENT_ID, null);
    }

    /**
     * Returns the stored client ID, or else whatever IdentityUtils.getClientId gives. That value
     * is not written back, so only setClientId makes a client ID persist.
     */
    public static final String getClientId(Context context) {
        String id =  RemotePrefs.getString(context, PREF_NAME, KEY_CLIENT_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = IdentityUtils.getClientId(context);
        }

        return id;
    }

    /**
     * Reads only the in-memory tags, never the stored ones. When they are empty it loads from the
     * APK once, and throws if that still yields none, as happens for an entry holding just a
     * channel.
     */
    public static List<String> getTags(final Context context) {
        List<String> tagscollection;

        synchronized (tags) {
            tagscollection = new ArrayList<>(tags);
        }

        if (tagscollection != null && !tagscollection.isEmpty()) {
            return tagscollection;
        }

        loadChannelAndTags(context);

        synchronized (tags) {
            tagscollection = new ArrayList<>(tags);
        }

        if (tagscollection == null || tagscollection.isEmpty()) {
            throw new RuntimeException("Tags cannot be empty.");
        }

        return tagscollection;
    }
}
