/* Stand-in for the Aliyun SLS Android SDK (not served by any registry): a log group for a project's logstore. */
package com.aliyun.sls.android.sdk.request;

import com.aliyun.sls.android.sdk.model.LogGroup;

public class PostLogRequest {
    private final String project;
    private final String logStore;
    private final LogGroup logGroup;

    public PostLogRequest(String project, String logStore, LogGroup logGroup) {
        this.project = project;
        this.logStore = logStore;
        this.logGroup = logGroup;
    }

    @Override
    public String toString() {
        return project + "/" + logStore + " " + logGroup;
    }
}
