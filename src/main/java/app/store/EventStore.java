/*
 * All state lives in in-memory maps guarded by the instance lock, and save mirrors it to the file
 * after a change. The write goes to a temporary file that is then renamed over the old one.
 * Callers take free events with a query or createBatch, record them with addPendingBatch, call
 * markPendingBatch while uploading, and finish with removeUploaded on success or
 * releasePendingBatch on failure. Event and batch ids come from the one persisted counter, nextId,
 * so ids stay distinct across processes.
 */
package app.store;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import analytics.tracker.AnalyticsSdk;
import org.alex.analytics.AnalyticsConfig;
import org.alex.analytics.biz.core.domain.AppEvent;
import org.alex.analytics.biz.core.domain.PendingBatch;
import org.alex.analytics.biz.core.domain.UploadBatch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event database, kept as one JSON file in the app's files folder and rewritten on each
 * change. An event stays free until a batch takes it; a batch stays pending until its upload
 * succeeds, which deletes it and its events. A pending batch is marked while its upload is in
 * flight; a new process starts with none marked.
 */
public class EventStore {
    /**
     * Seven days in milliseconds, 604,800,000.
     */
    private static final long MAX_AGE = 7 * 24 * 3600 * 1000L;
    /**
     * volatile so the double-checked creation in getInstance publishes a fully loaded store.
     */
    private static volatile EventStore instance;

    /**
     * Built from the app context when the instance is created, so AnalyticsSdk must have its
     * context before the first getInstance.
     */
    private final File file = new File(AnalyticsSdk.getAppContext().getFilesDir(), "alex_events.json");
    /**
     * Insertion order is id order, so selections and saves walk events from the lowest id.
     */
    private final Map<Long, AppEvent> events = new LinkedHashMap<Long, AppEvent>();
    /** The pending batch of each taken event. */
    private final Map<Long, Long> batchOf = new LinkedHashMap<Long, Long>();
    /**
     * Maps each pending batch id to its events' ids joined by commas.
     */
    private final Map<Long, String> pending = new LinkedHashMap<Long, String>();
    /**
     * Kept in memory only and never saved, which is why a new process starts with no marked batch.
     */
    private final Set<Long> marked = new HashSet<Long>();
    /**
     * Starts at 1, so 0 can mean "no batch" for an event in the file.
     */
    private long nextId = 1;

    private EventStore() {
        load();
    }

    public static EventStore getInstance() {
        if (instance == null) {
            synchronized (EventStore.class) {
                if (instance == null) {
                    instance = new EventStore();
                }
            }
        }
        return instance;
    }

    private void load() {
        if (!file.exists()) {
            // No file yet means an empty store.
            return;
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            }
            JSONObject root = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
            nextId = root.getLong("next");
            JSONArray array = root.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AppEvent e = new AppEvent();
                e.setId(o.getLong("id"));
                e.setEventName(o.getInt("name"));
                e.setModuleName(o.optString("module", null));
                e.setUploadType(o.getInt("upload_type"));
                e.setFromId(o.getInt("from_id"));
                e.setTime(o.getLong("time"));
                e.setSessionID(o.optString("session", null));
                e.setNetworkType(o.getInt("net"));
                e.setStrategyId(o.optString("strategy", null));
                e.setEventValue(o.optString("value", null));
                e.setVersionCode(o.getInt("version_code"));
                e.setVersionName(o.optString("version_name", null));
                e.setChannel(o.optString("channel", null));
                events.put(e.getId(), e);
                // A batch id of 0 marks a free event.
                if (o.getLong("batch") != 0) {
                    batchOf.put(e.getId(), o.getLong("batch"));
                }
            }
            JSONObject batches = root.getJSONObject("pending");
            for (java.util.Iterator<String> it = batches.keys(); it.hasNext(); ) {
                String id = it.next();
                pending.put(Long.parseLong(id), batches.getString(id));
            }
        } catch (IOException | JSONException ignore) {
        }
    }

    private boolean save() {
        try {
            JSONArray array = new JSONArray();
            for (AppEvent e : events.values()) {
                // Free events are written with batch 0.
                Long batch = batchOf.get(e.getId());
                array.put(new JSONObject().put("id", e.getId()).put("name", e.getEventName()).put("module", e.getModuleName())
                        .put("upload_type", e.getUploadType()).put("from_id", e.getFromId()).put("time", e.getTime())
                        .put("session", e.getSessionID()).put("net", e.getNetworkType()).put("strategy", e.getStrategyId())
                        .put("value", e.getEventValue()).put("version_code", e.getVersionCode())
                        .put("version_name", e.getVersionName()).put("channel", e.getChannel()).put("batch", batch == null ? 0 : batch));
            }
            JSONObject batches = new JSONObject();
            for (Map.Entry<Long, String> entry : pending.entrySet()) {
                batches.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            byte[] data = new JSONObject().put("next", nextId).put("events", array).put("pending", batches).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Only the temporary file is written, so a failure part-way leaves the previous file
            // intact. The result is the rename's success.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            return temp.renameTo(file);
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public synchronized boolean persist(List<AppEvent> list) {
        for (AppEvent e : list) {
            // Stores a copy with a new id, so the caller's objects are left unchanged. The copies
            // stay in memory even when save returns false.
            AppEvent copy = new AppEvent();
            copy.setId(nextId++);
            copy.setEventName(e.getEventName());
            copy.setModuleName(e.getModuleName());
            copy.setUploadType(e.getUploadType());
            copy.setFromId(e.getFromId());
            copy.setTime(e.getTime());
            copy.setSessionID(e.getSessionID());
            copy.setNetworkType(e.getNetworkType());
            copy.setStrategyId(e.getStrategyId());
            copy.setEventValue(e.getEventValue());
            copy.setVersionCode(e.getVersionCode());
            copy.setVersionName(e.getVersionName());
            copy.setChannel(e.getChannel());
            events.put(copy.getId(), copy);
        }
        return save();
    }

    /** Deletes events older than seven days; a pending batch that lost its events is dropped when next read. */
    public synchronized void clearExpired() {
        // An event is expired when its time is more than MAX_AGE before now.
        long oldest = System.currentTimeMillis() - MAX_AGE;
        List<Long> expired = new ArrayList<Long>();
        for (AppEvent e : events.values()) {
            if (e.getTime() < oldest) {
                expired.add(e.getId());
            }
        }
        // Removing an event also frees its batch link. A pending batch's id list may still name
        // it, and loadPendingEvents skips such ids.
        removeEvents(expired);
        save();
    }

    private void removeEvents(List<Long> ids) {
        for (Long id : ids) {
            events.remove(id);
            batchOf.remove(id);
        }
    }

    /** Up to one batch of events (limit) that match, oldest first. */
    private List<AppEvent> select(boolean freeOnly, String module, Integer uploadMode, boolean limit) {
        // With limit set, at most the configured upload count is returned; otherwise every match
        // is returned.
        long max = limit ? AnalyticsConfig.MAX_EVENT_COUNT_FOR_UPLOAD.getValue() : Long.MAX_VALUE;
        List<AppEvent> list = new ArrayList<AppEvent>();
        for (AppEvent e : events.values()) {
            if (list.size() >= max) {
                break;
            }
            // Each condition passes when its filter is off: freeOnly skips taken events, and a
            // null module or upload mode matches any value.
            if ((!freeOnly || !batchOf.containsKey(e.getId())) && (module == null || module.equals(e.getModuleName()))
                    && (uploadMode == null || uploadMode == e.getUploadType())) {
                list.add(e);
            }
        }
        return list;
    }

    /** Free events of a module in an upload mode. */
    public synchronized List<AppEvent> queryEventsByKey(String appKey, int uploadMode, boolean limit) {
        // The app key is matched against each event's module name.
        return select(true, appKey, uploadMode, limit);
    }

    /** Every stored event, free or pending. */
    public synchronized List<AppEvent> queryAllEvents(boolean limit) {
        return select(false, null, null, limit);
    }

    /** Free events of any module. */
    public synchronized List<AppEvent> queryEvents(boolean limit) {
        return select(true, null, null, limit);
    }

    public synchronized UploadBatch createBatch(boolean limit) {
        // The batch id is 0 until addPendingBatch records it.
        return new UploadBatch(0, queryEvents(limit));
    }

    /** Free events of one module, whatever their upload mode. */
    public synchronized UploadBatch createBatchForKey(String appKey, boolean limit) {
        return new UploadBatch(0, select(true, appKey, null, limit));
    }

    /** Records the batch as pending and takes its events; -1 when it can't be recorded. */
    public synchronized long addPendingBatch(UploadBatch batch) {
        // Batch ids come from the same counter as event ids, so a batch and an event never share
        // an id.
        long id = nextId++;
        List<String> keys = new ArrayList<String>();
        for (AppEvent e : batch.getEvents()) {
            keys.add(String.valueOf(e.getId()));
            // From here the events count as taken and no free-only query returns them.
            batchOf.put(e.getId(), id);
        }
        pending.put(id, TextUtils.join(",", keys));
        // The in-memory maps are already updated when save fails, so the batch stays pending in
        // this process even though -1 is returned.
        return save() ? id : -1;
    }

    public synchronized PendingBatch getPendingBatch(long id) {
        // Null when the id isn't a pending batch.
        return pending.containsKey(id) ? new PendingBatch(id, pending.get(id)) : null;
    }

    /** The oldest pending batch not in flight, or null. */
    public synchronized PendingBatch getNextPendingBatch() {
        // Walks batches in creation order and skips those marked as in flight.
        for (Map.Entry<Long, String> entry : pending.entrySet()) {
            if (!marked.contains(entry.getKey())) {
                return new PendingBatch(entry.getKey(), entry.getValue());
            }
        }
        return null;
    }

    public synchronized List<AppEvent> loadPendingEvents(String eventKeys) {
        List<AppEvent> list = new ArrayList<AppEvent>();
        // A null or empty id list gives an empty result; ids whose events are gone are skipped.
        for (String key : TextUtils.isEmpty(eventKeys) ? new String[0] : eventKeys.split(",")) {
            AppEvent e = events.get(Long.parseLong(key));
            if (e != null) {
                list.add(e);
            }
        }
        return list;
    }

    /** The upload succeeded: the batch and its events go. */
    public synchronized void removeUploaded(long pendingId, List<AppEvent> uploaded) {
        List<Long> ids = new ArrayList<Long>();
        for (AppEvent e : uploaded) {
            ids.add(e.getId());
        }
        // Removes only the events passed in, then deletePendingBatch drops the batch and saves.
        removeEvents(ids);
        deletePendingBatch(pendingId);
    }

    /** The upload failed: the batch waits for a later try. */
    public synchronized void releasePendingBatch(PendingBatch batch) {
        // Only the in-flight mark is cleared; the events stay taken and the batch pending, so
        // getNextPendingBatch can return it again. Nothing is saved because marks aren't
        // persisted.
        marked.remove(batch.getId());
    }

    public synchronized void markPendingBatch(long pendingId) {
        // Only a known pending batch can be marked.
        if (pending.containsKey(pendingId)) {
            marked.add(pendingId);
        }
    }

    public synchronized void deletePendingBatch(long pendingId) {
        // Any event still linked to the batch becomes free again and can join a later batch.
        batchOf.values().removeIf(batch -> batch == pendingId);
        pending.remove(pendingId);
        marked.remove(pendingId);
        save();
    }
}
