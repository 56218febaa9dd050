/*
 * Holds the server base URL, picked from a fixed variant string when the object first initializes;
 * with "prod" the first branch is taken.
 */
package me.raid.hardwarediagnose.api

object ServerEndpoint {
    // The build variant is fixed to "prod"
    val baseUrl = when ("prod") {
        "prod" -> {
            "https://channel.vendor.example/"
        }
        "pre" -> {
            "https://pos-pre-channel.vendor.example/"
        }
        else -> {
            throw IllegalArgumentException("wtf prodUser")
        }
    }
}
