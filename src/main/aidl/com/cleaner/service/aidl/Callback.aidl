package com.cleaner.service.aidl;

/** Told the result of a clean by the phone's security app: type and a JSON text such as {"clean_size": N}. */
interface Callback {
    void onResult(int type, String content);
}
