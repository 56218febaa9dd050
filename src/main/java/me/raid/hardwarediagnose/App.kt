/*
 * Android application object that builds shared services on first use and sets up crash handling
 * at startup. onCreate stores itself in the companion, wraps the default uncaught-exception
 * handler, rescales display density, then installs logging, RxJava error handling, the card reader
 * provider and the print library. Lazy properties create the JSON parser, the HTTP client,
 * Retrofit on top of that client, and the remote log client. getSystemService exposes several of
 * them under string keys, so code holding only a Context can reach them.
 */
package me.raid.hardwarediagnose

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.aliyun.sls.android.sdk.ClientConfiguration
import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.SLSDatabaseManager
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider
import com.ixsalia.print.model.PrintManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import me.raid.hardwarediagnose.api.ApiEnvironment
import me.raid.hardwarediagnose.hardware.deviceinfo.DeviceReportInfoFactory
import me.raid.hardwarediagnose.peripheral.usb.UsbDeviceProvider
import me.raid.hardwarediagnose.stress.reboot.RebootManager
import me.raid.hardwarediagnose.auth.LoginManager
import me.raid.hardwarediagnose.auth.UserManager
import me.raid.hardwarediagnose.util.ArrayListJsonAdapter
import me.raid.hardwarediagnose.util.DpConverter
import me.raid.hardwarediagnose.util.EitherJsonAdapter
import me.raid.hardwarediagnose.util.SlsLogger
import me.raid.hardwarediagnose.util.makeToast
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import timber.log.Timber
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.TimeUnit

class App : Application() {

    companion object {
        /**
         * Assigned only in onCreate, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        fun getApplication() = instance

        @JvmName("appInstance")
        fun getInstance(): App = instance
    }

    /**
     * Dates are read and written as RFC 3339 strings, and the two project factories are registered
     * after the Date adapter.
     */
    val moshi by lazy {
        Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter())
                .add(ArrayListJsonAdapter.FACTORY)
                .add(EitherJsonAdapter.FACTORY)
                .build()
    }

    val loginManager by lazy { LoginManager.LoginManagerImpl(this) }

    val userManager by lazy { UserManager.UserManagerImpl() }

    val rebootManager: RebootManager by lazy { RebootManager.RebootManagerImpl(this) }

    /**
     * Assigned during onCreate by initCardReaderManager, so a "card_reader_manager" lookup before
     * then throws.
     */
    lateinit var cardReaderManager: UsbDeviceProvider

    private val printManager by lazy {
        PrintManager.INSTANCE.init(this)
        PrintManager.INSTANCE
    }

    /**
     * Retries are off and whole bodies are logged. Each timeout is one minute. The pool keeps zero
     * idle connections, so no connection is reused between requests.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .addInterceptor(
                        HttpLoggingInterceptor()
                                .apply { setLevel(HttpLoggingInterceptor.Level.BODY) }
                )
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .build()
    }

    /**
     * The base URL is read once, from ApiEnvironment.current, on first access. A later environment
     * change does not reach this instance.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(ApiEnvironment.current.baseUrl())
                .build()
    }

    /**
     * The database is set up before the client is built. Uploads go only over Wi-Fi, with caching
     * on, 15000 ms connect and socket timeouts, up to 5 concurrent requests and 2 retries. Each
     * record carries the formatted IMEI.
     */
    val aliLogClient: SlsLogger by lazy {
        SLSDatabaseManager.getInstance().setupDB(this)

        val credentialProvider = PlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET")

        var config = ClientConfiguration().apply {
            setConnectionTimeout(TimeUnit.SECONDS.toMillis(15).toInt())
            setSocketTimeout(TimeUnit.SECONDS.toMillis(15).toInt())
            setMaxConcurrentRequest(5)
            setMaxErrorRetry(2)
            setCachable(true)
            setConnectType(ClientConfiguration.NetworkPolicy.WIFI_ONLY)
        }

        val imei: String = DeviceReportInfoFactory.formatImei(DeviceReportInfoFactory.getImei(this))

        SlsLogger(
                LOGClient(this,
                        "cn-qingdao.log.aliyuncs.com",
                        credentialProvider,
                        config),
                "android",
                "hardware",
                imei
        )
    }

    val densityConverter by lazy { DpConverter(this) }

    // Scales the display so that the longer screen side measures px density-independent pixels
    private fun setScreenDensity(context: Context, px: Int) {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // For example, a 1920x1080 screen with px 1024 gives a density of 1920 / 1024 = 1.875, so
        // 1024 dp spans the long side.
        metrics.density = Math.max(metrics.widthPixels, metrics.heightPixels) / px.toFloat()
        // Text in sp units scales exactly like dp, so the user's font-size setting has no effect.
        metrics.scaledDensity = metrics.density
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        //自定义异常捕获
        val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is kept as the delegate, so the crash is logged first and the usual
        // handling still follows.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, defaultHandler))

        setScreenDensity(this, 1024)

        initLibraries()
        initUnused()
    }

    private fun initLibraries() {
        // The Rx error handler is installed before the other libraries are set up.
        initErrorHandler()
        initTimber()
        initCardReaderManager()
        initPrintManager()
    }

    private fun initPrintManager() {
        PrintManager.INSTANCE.init(this)
    }

    class CrashHandler internal constructor(private val app: App,
                                            private val delegate: Thread.UncaughtExceptionHandler) : Thread.UncaughtExceptionHandler {

        /**
         * Building or sending the log client may itself throw. That exception is printed and
         * swallowed, so the delegate is still reached.
         */
        override fun uncaughtException(t: Thread?, e: Throwable?) {
            try {
                app.aliLogClient.sendLine("crash", stackTraceToString(e!!))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            delegate.uncaughtException(t, e)
        }

        fun stackTraceToString(ex: Throwable): String {
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            ex.printStackTrace(printWriter)
            var cause = ex.cause
            while (cause != null) {
                cause.printStackTrace(printWriter)
                cause = cause.cause
            }
            printWriter.close()
            // The writer output is returned as it is, so the result
            // holds the top trace followed by a full extra trace for each cause in the chain.
            return writer.toString()
        }
    }

    private fun initCardReaderManager() {
        cardReaderManager = UsbDeviceProvider.UsbDeviceProviderImpl()
    }

    private fun initTimber() {
        Timber.plant(Timber.DebugTree())
    }

    private fun initErrorHandler() {
        RxJavaPlugins.setErrorHandler {
            it.printStackTrace()
            if (it is UndeliverableException) {
                // An UndeliverableException is not rethrown. Its message is shown as a toast on
                // the main thread, and nothing is shown when the message is null.
                AndroidSchedulers.mainThread().scheduleDirect(Runnable { it.message?.let { makeToast(this@App, it).show() } })
            } else {
                // Rethrowing anything other than UndeliverableException hands it to the thread's uncaught handler,
                // which ends in CrashHandler.
                throw it
            }
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can load before any startup code
        // needs them.
        MultiDex.install(this)
    }

    /**
     * Custom keys return app services, and lazy ones are created on first lookup. Any other name
     * goes to the normal Android lookup.
     */
    override fun getSystemService(name: String?): Any {
        return when (name) {
            "login_manager" -> loginManager
            "card_reader_manager" -> cardReaderManager
            "user_manager" -> userManager
            "moshi" -> moshi
            "reboot_manager" -> rebootManager

            else -> super.getSystemService(name)
        }
    }

    @SuppressLint("CheckResult")
    private fun initUnused() {
    }
}
