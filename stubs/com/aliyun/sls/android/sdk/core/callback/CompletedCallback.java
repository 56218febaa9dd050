/* Stand-in for the Aliyun SLS Android SDK (not served by any registry): hears of a finished post. */
package com.aliyun.sls.android.sdk.core.callback;

public interface CompletedCallback<Request, Result> {
    /**
     * Unlike the SDK's callback, which also has onFailure, this one can only hear of success.
     */
    void onSuccess(Request request, Result result);
}
