/* Stand-in for the Aliyun SLS Android SDK (not served by any registry): the answer to a post. */
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}
