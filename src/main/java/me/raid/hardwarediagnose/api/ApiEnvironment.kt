package me.raid.hardwarediagnose.api

/**
 * The one setting that points the app at a server. It defaults to [ServerEndpoint.baseUrl]; runs and tests
 * set the system property "api.baseUrl" (or [current]) before App builds its Retrofit.
 */
object ApiEnvironment {
    /**
     * The property is read once, on first use of the object. A property set later is not seen;
     * assign current instead.
     */
    var current = Server(System.getProperty("api.baseUrl") ?: ServerEndpoint.baseUrl)

    class Server(private val url: String) {
        fun baseUrl() = url
    }
}
