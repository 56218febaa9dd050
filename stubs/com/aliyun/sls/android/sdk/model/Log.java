/* Stand-in for the Aliyun SLS Android SDK (not served by any registry): one log of key=value pairs. */
package com.aliyun.sls.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class Log {
    private final List<String> contents = new ArrayList<>();

    public void PutContent(String key, String value) {
        contents.add(key + "=" + value);
    }

    @Override
    public String toString() {
        return contents.toString();
    }
}
