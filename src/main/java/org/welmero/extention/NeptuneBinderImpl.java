/*
 * Binder service, published through CoreServiceManager, that lets callers change which tags
 * ModuleManager polls. register installs a factory that builds a new instance only for the name
 * "NeptuneImpl" and returns null for any other name. setProcess and removeTags remove tags,
 * addTags adds them, and refresh does nothing.
 */
package org.welmero.extention;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;

import org.bridevo.coreservice.CoreServiceManager;
import org.welmero.NeptuneService;

public class NeptuneBinderImpl extends NeptuneService.NeptuneServiceStub {

    private NeptuneBinderImpl() {
    }

    static final CoreServiceManager.BinderFactory binderFactory = new CoreServiceManager.BinderFactory() {
        @Override
        public IBinder createBinder(Context context, String name) {
            if ("NeptuneImpl".equals(name)) {
                return new NeptuneBinderImpl();
            }
            return null;
        }
    };

    static void register() {
        CoreServiceManager.registerBinderFactory(binderFactory);
    }

    @Override
    public void setProcess(String process) {
        // The process name is treated as a tag and removed from the polled set.
        if (!TextUtils.isEmpty(process)) {
            ModuleManager.getInstance().removeTag(process);
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void addTags(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }

        ModuleManager.getInstance().addTags(tags);
    }

    @Override
    public void removeTags(List<String> tags) {
        if (tags == null) {
            return;
        }

        for (String tag : tags) {
            if (!TextUtils.isEmpty(tag)) {
                ModuleManager.getInstance().removeTag(tag);
            }
        }
    }

}
