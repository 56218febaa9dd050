/*
 * Extension functions on Context for toasts, typed system-service lookups and shared objects held
 * by the App application class. The @JvmName variants give Java callers static functions that take
 * the Context as a parameter. The extension properties just call their function counterparts.
 */
package me.raid.hardwarediagnose.util

import android.content.Context
import android.hardware.usb.UsbManager
import android.widget.Toast
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.auth.LoginManager
import me.raid.hardwarediagnose.auth.UserManager

fun Context.makeToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
fun Context.showToast(message: CharSequence) {
    makeToast(message).show()
}

@JvmName("makeToastOf")
fun makeToast(context: Context, message: CharSequence) = context.makeToast(message)

@JvmName("showToastOf")
fun showToast(context: Context, message: CharSequence) = context.showToast(message)

/**
 * The cast is unchecked. Because of erasure, a wrong T fails only where the caller uses the
 * result, not inside this function.
 */
fun <T> Context.getTypedSystemService(name: String): T {
    @Suppress("UNCHECKED_CAST")
    return getSystemService(name) as T
}

/**
 * The lookup goes through applicationContext, so it does not depend on which Activity or other
 * Context is the receiver.
 */
fun <T> Context.getAppSystemService(name: String): T {
    @Suppress("UNCHECKED_CAST")
    return applicationContext.getSystemService(name) as T
}

/**
 * This throws ClassCastException if the application object is not an App. Every accessor below
 * that reads moshi, retrofit or similar fields depends on this cast.
 */
fun Context.app() = applicationContext as App

fun Context.moshi() = app().moshi

fun Context.rebootManager() = app().rebootManager

fun Context.okHttpClient() = app().okHttpClient

fun Context.slsLogger() = app().aliLogClient

val Context.slsLogger get() = slsLogger()

fun Context.densityConverter() = app().densityConverter

fun Context.loginManager() = getAppSystemService<LoginManager>("login_manager")

@JvmName("loginManagerOf")
fun loginManager(context: Context) = context.loginManager()

val Context.loginManager get() = loginManager()

fun Context.retrofit() = app().retrofit

val Context.retrofit get() = retrofit()

@JvmName("retrofitOf")
fun retrofit(context: Context) = context.retrofit()

fun Context.usbManager() = getTypedSystemService<UsbManager>(Context.USB_SERVICE)
fun Context.userManager() = getAppSystemService<UserManager>("user_manager")
