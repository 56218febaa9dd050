/*
 * Classifies a user id. An id containing '-' becomes an InternalUser whose company is the id's
 * first two characters, and any other id becomes an EndUser. The same input always yields an equal
 * result, because nothing is stored between calls.
 */
package me.raid.hardwarediagnose.auth

interface UserManager {
    fun resolve(userId: String): UserInfo

    class UserManagerImpl : UserManager {
        override fun resolve(userId: String): UserInfo {
            return if (containsSeparator(userId)) {
                UserInfo.InternalUser(
                    userId,
                    extractCompany(userId)
                )
            } else {
                UserInfo.EndUser(
                    userId
                )
            }
        }

        /**
         * Requires at least two characters, otherwise substring throws. For example, "AB-123"
         * gives "AB", and "A-1" gives "A-".
         */
        private fun extractCompany(userId: String): String = userId.substring(0, 2)

        // 含有 '-' 的是内部使用者
        private fun containsSeparator(userId: String) = userId.contains("-")
    }
}
