package org.welmero.request;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import app.config.RateLimitedReporter;
import app.config.RateLimitedReporter.ItemSource;
import app.config.RemoteConfigApplier;
import app.model.RootRecord;
import app.model.RecordList;
import core.record.RecordHeader;
import org.net.upload.DeviceRequest;
import org.net.upload.Request;
import org.welmero.DebugConfig;
import org.welmero.model.ProfileResult;
import org.welmero.event.AnalyticsReporter;
import org.welmero.event.EventBundles;

/**
 * Parses the profile update response, applies the returned configuration and reports the outcome.
 */
public class ProfileCheckRequest extends BaseTarget<Boolean> {

    private String appKey;
    /**
     * The duration covers the time from construction to parsing, including the network round trip.
     */
    private long startTime = System.currentTimeMillis();

    public ProfileCheckRequest(Context context, String appKey) {
        super(context);
        this.appKey = appKey;
    }

    /**
     * Returns true and reports group and item details only for code 0 with flag 1 and a nested
     * list; otherwise it reports -1 counts and "NULL" values and returns false.
     */
    protected Boolean parseCheckResponse(ByteBuffer body) {
        RootRecord res = RootRecord.getRootAs(body);
        int code = res.getCode();
        Request request = getRequest();
        String name = request instanceof DeviceRequest ? ((DeviceRequest) request).getName() : null;

        if (DebugConfig.debug) {
            Log.i("UPCP", "[Server #" + res.getName() + "] Result = " + code + ", Message = " + res.getDescription() + ", " + name);
        }

        if (code == 12)
            Log.e("WARN!!!", "AppId Error, Please reconfirm");

        if (code == 0 && res.getFlag() == 1) {
            RecordList profileList = new RecordList();
            if (res.getNested(profileList) != null) {
                ProfileResult result = new ProfileResult(profileList);
                RemoteConfigApplier.applyRemoteConfig(getContext(), result);
                RateLimitedReporter.report(getContext(), profileList, new ItemSource<RecordList>() {
                    @Override
                    public int count(RecordList profiles) {
                        return profiles.getLength();
                    }

                    @Override
                    public RecordHeader getEntry(RecordList profiles, int index) {
                        return profiles.getHeader(index);
                    }
                });

                long duration = System.currentTimeMillis() - startTime;
                int groupCount = result.groups.size();
                StringBuilder builder = new StringBuilder();
                List<ProfileResult.Item> items = new ArrayList<>();

                // The groups are sorted on a copy by key, so the summary string is stable while
                // result.groups keeps its order.
                List<ProfileResult.Group> sortedGroups = new ArrayList<>(result.groups);
                Collections.sort(sortedGroups, new Comparator<ProfileResult.Group>() {
                    @Override
                    public int compare(ProfileResult.Group left, ProfileResult.Group right) {
                        return left.key.compareTo(right.key);
                    }
                });

                for (ProfileResult.Group group : sortedGroups) {
                    builder.append(group.key);
                    builder.append('=');
                    builder.append(group.value);
                    builder.append('|');
                    items.addAll(group.items);
                }
                // Removes the trailing '|' so that keys a=1 and b=2 give "a=1|b=2".
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }

                int itemCount = items.size();
                String itemKey = "NULL";
                String itemValue = "NULL";
                if (!items.isEmpty()) {
                    // One random item is reported as a sample; "NULL" stands in when there are
                    // none.
                    ProfileResult.Item item = items.get(new Random().nextInt(items.size()));
                    itemKey = item.name;
                    itemValue = item.value;
                }

                AnalyticsReporter.sendEvent(67280501, EventBundles.buildConfigEnd(appKey, duration, code, groupCount, builder.toString(), itemCount, itemKey, itemValue), true);

                return true;
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        AnalyticsReporter.sendEvent(67280501, EventBundles.buildConfigEnd(appKey, duration, code, -1, "NULL", -1, "NULL", "NULL"), true);

        return false;
    }

    @Override
    protected Boolean parseBody(ByteBuffer body) {
        return parseCheckResponse(body);
    }
}
