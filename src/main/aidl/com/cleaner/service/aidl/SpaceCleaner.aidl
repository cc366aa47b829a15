package com.cleaner.service.aidl;

import com.cleaner.service.aidl.Callback;

/** The file cleaner of the phone's security app, bound with com.iqoo.secure.service.SOFT_CACHE_CLEAN. */
interface SpaceCleaner {
    void registerCallback(Callback callback);
    void unregisterCallback(Callback callback);
    /** Level 0 stops a clean that is running. */
    void setLevel(int level);
    /** The progress as JSON, such as {"clean_size": N}. */
    String queryItem(int type, String data);
}
