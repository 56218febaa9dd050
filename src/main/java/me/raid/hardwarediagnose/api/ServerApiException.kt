package me.raid.hardwarediagnose.api

import okhttp3.Response

/**
 * Exception tied to the server [response] it was raised for.
 */
class ServerApiException(
    private val response: Response,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
