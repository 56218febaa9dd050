/*
 * Two kinds of user: internal users carry a company, end users only an id.
 */
package me.raid.hardwarediagnose.auth

interface UserInfo {
    data class InternalUser(
        val userId: String,
        val company: String
    ) : UserInfo

    data class EndUser(
        val userId: String
    ) : UserInfo
}
