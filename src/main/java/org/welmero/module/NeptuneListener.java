/*
 * Callbacks for cloud results: a module's remote config, a referrer activation, a received file
 * and the global list of module tags.
 */
package org.welmero.module;

import java.util.List;

import org.welmero.model.ReferrerResult;
import org.welmero.model.RemoteConfig;

/** Told of what the cloud actions bring. */
public interface NeptuneListener {
    void onRemoteConfig(RemoteConfig config);

    void onActivation(ReferrerResult activation);

    void onRemoteFile(String fileName, String filePath);

    void onGlobalConfig(List<String> moduleTags);
}
