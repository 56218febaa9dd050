/*
 * Sends log entries to an Aliyun Log Service logstore through the SDK's LOGClient. send puts every
 * key/value pair into one Log and wraps it in a LogGroup tagged with the topic and source. It then
 * posts the group asynchronously to the configured project and store. sendLine and log each send a
 * single "info" field.
 */
package me.raid.hardwarediagnose.util

class SlsLogger(
        private val client: com.aliyun.sls.android.sdk.LOGClient,
        private val project: String,
        private val store: String,
        private val source: String) {

    fun send(topic: String, content: Array<out Pair<String, String>>,
             callback: com.aliyun.sls.android.sdk.core.callback.CompletedCallback<com.aliyun.sls.android.sdk.request.PostLogRequest, com.aliyun.sls.android.sdk.result.PostLogResult>? = null) {
        val group = com.aliyun.sls.android.sdk.model.LogGroup(topic, source)
        val log = com.aliyun.sls.android.sdk.model.Log().apply { content.forEach { (k, v) -> PutContent(k, v) } }
        group.PutLog(log)
        client.asyncPostLog(com.aliyun.sls.android.sdk.request.PostLogRequest(project, store, group), callback)
    }

    fun sendLine(topic: String, line: String) {
        send(topic, arrayOf("info" to line))
    }

    fun log(topic: String, message: String) = sendLine(topic, message)

}
