/*
 * Stand-in for the Aliyun SLS Android SDK (not served by any registry): only the members the app calls.
 * Nothing leaves this machine: each log group posted is written to the Android log under the tag
 * "LOGClient" (project, logstore, topic, source and every key=value), where a user or test reads it, and
 * the callback hears of success as it would after a send.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;
import android.util.Log;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

public class LOGClient {
    public static final String TAG = "LOGClient";
    private final String endpoint;

    public LOGClient(Context context, String endpoint, PlainTextAKSKCredentialProvider credentialProvider,
                     ClientConfiguration configuration) {
        this.endpoint = endpoint;
    }

    public void asyncPostLog(PostLogRequest request, CompletedCallback<PostLogRequest, PostLogResult> callback) {
        Log.i(TAG, endpoint + " " + request);
        if (callback != null) {
            callback.onSuccess(request, new PostLogResult());
        }
    }
}
