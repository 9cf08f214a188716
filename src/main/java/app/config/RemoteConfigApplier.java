package app.config;

import android.content.Context;
import android.os.Bundle;

import org.welmero.extention.CloudActionReceiver;
import org.welmero.model.ProfileResult;
import org.welmero.model.RemoteConfig;

/** Hands each module's config from a profile answer to the listeners, as a remote config action. */
public class RemoteConfigApplier {
    public static void applyRemoteConfig(Context context, ProfileResult result) {
        for (ProfileResult.Group group : result.groups) {
            Bundle items = new Bundle();
            for (ProfileResult.Item item : group.items) {
                items.putString(item.name, item.value);
            }
            CloudActionReceiver.sendRemoteConfig(context, new RemoteConfig(group.key, group.value, items));
        }
    }
}
