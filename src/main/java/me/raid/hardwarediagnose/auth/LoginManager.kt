/*
 * Tracks the signed-in user id in memory, using the string "NO_USER" to mean nobody is signed in.
 * signIn sets the id without checking the password. signOut requires a current user, saves that id
 * to the "login" shared preferences under last_signed_in_user, and then clears the in-memory
 * state. getLastSignedInUser reads that saved id back, or returns null when nothing has been
 * stored.
 */
package me.raid.hardwarediagnose.auth

import android.content.Context
import io.reactivex.subjects.BehaviorSubject
import me.raid.hardwarediagnose.util.PreferenceDelegate

interface LoginManager {
    fun signIn(id: String, pass: String = "")

    fun isSignedIn(): Boolean

    val userId: String?

    fun signOut()

    fun getLastSignedInUser(): String?

    class LoginManagerImpl(private val context: Context) : LoginManager {
        // The subject always holds a value, so userId returns "NO_USER" rather than null while
        // signed out.
        private val signedInUserSubject = BehaviorSubject.createDefault("NO_USER")
        private var spLastSignedInUser by PreferenceDelegate(
            lazy {
                context.getSharedPreferences(
                    "login",
                    Context.MODE_PRIVATE
                )
            },
            "last_signed_in_user", ""
        )

        override fun signIn(id: String, pass: String) {
            // The password parameter is ignored; any id, including a second one while already
            // signed in, just replaces the current value.
            signedInUserSubject.onNext(id)
        }

        override fun isSignedIn(): Boolean {
            return signedInUserSubject.value != "NO_USER"
        }

        override val userId: String?
            get() = signedInUserSubject.value

        override fun signOut() {
            // Calling signOut while signed out throws, so callers must check isSignedIn first.
            if (!isSignedIn()) throw IllegalStateException("not signed in")
            // The id is saved before the reset, otherwise the sentinel would be stored instead of
            // the user.
            spLastSignedInUser = signedInUserSubject.value!!
            signedInUserSubject.onNext("NO_USER")
        }

        // The preference defaults to an empty string, which is reported as null meaning no
        // previous user.
        override fun getLastSignedInUser() =
            if (spLastSignedInUser.isEmpty()) null else spLastSignedInUser
    }

    companion object
}
