package me.raid.hardwarediagnose.util

import android.content.Context
import android.hardware.usb.UsbManager
import android.widget.Toast
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.account.LoginManager
import me.raid.hardwarediagnose.account.UserManager

fun Context.makeToast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
fun Context.showToast(message: CharSequence) {
    makeToast(message).show()
}

/**
 * The cast is unchecked: a wrong T fails at the caller's use site, not here.
 */
fun <T> Context.getSystemService2(name: String): T {
    @Suppress("UNCHECKED_CAST")
    return getSystemService(name) as T
}

fun <T> Context.getAppSystemService(name: String): T {
    @Suppress("UNCHECKED_CAST")
    return applicationContext.getSystemService(name) as T
}

/**
 * Throws ClassCastException if the application is not App.
 */
fun Context.app() = applicationContext as App

fun Context.moshi() = app().moshi2

fun Context.rebootManager() = app().rebootManager2

fun Context.okHttpClient() = app().okHttpClient

fun Context.slsLogger() = app().aliLogClient2

fun Context.repository() = app().densityConverter2

/**
 * These custom service names resolve through the application context, so they work from any
 * Context.
 */
fun Context.loginManager() = getAppSystemService<LoginManager>("login_manager")

fun Context.retrofit() = app().retrofit

/**
 * Looked up on this Context rather than the application context, then cast to UsbManager.
 */
fun Context.usbManager() = getSystemService2<Any?>(Context.USB_SERVICE) as UsbManager
fun Context.userManager() = getAppSystemService<UserManager>("user_manager")
