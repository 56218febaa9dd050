package me.raid.hardwarediagnose.util

class SlsLogger(
        private val client: com.aliyun.sls.android.sdk.e_2,
        private val project: String,
        private val store: String,
        private val source: String) {

    /**
     * Each call sends one log holding every pair; a key given twice is added twice.
     */
    fun send(topic: String, content: Array<out Pair<String, String>>,
             callback: com.aliyun.sls.android.sdk.a.b.a_2<com.aliyun.sls.android.sdk.c.b_2, com.aliyun.sls.android.sdk.d.b_2>? = null) {
        val group = com.aliyun.sls.android.sdk.b.b_2(topic, source)
        val log = com.aliyun.sls.android.sdk.b.a_2().apply { content.forEach { (k, v) -> a(k, v) } }
        group.a(log)
        client.a(com.aliyun.sls.android.sdk.c.b_2(project, store, group), callback)
    }

    fun sendLine(topic: String, line: String) {
        // A plain line goes under the single key "info".
        send(topic, arrayOf("info" to line))
    }

}
