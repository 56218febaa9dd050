/*
 * Checks sign-in state in LoginManagerImpl and how UserManagerImpl turns an id into a user.
 */
package me.raid.hardwarediagnose.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun signInAndOutKeepsTheLastUserAcrossManagers() {
        val context = RuntimeEnvironment.getApplication()
        val manager = LoginManager.LoginManagerImpl(context)
        assertFalse(manager.isSignedIn())
        assertNull(manager.getLastSignedInUser())

        manager.signIn("SB-007")
        assertTrue(manager.isSignedIn())
        assertEquals("SB-007", manager.userId)

        manager.signOut()
        assertFalse(manager.isSignedIn())
        // A fresh manager on the same context still reports the last user, so that record outlives
        // the instance. signOut clears the signed-in state but not the record.
        assertEquals("SB-007", LoginManager.LoginManagerImpl(context).getLastSignedInUser())
    }

    @Test(expected = IllegalStateException::class)
    fun signOutWithoutSignInIsRefused() {
        LoginManager.LoginManagerImpl(RuntimeEnvironment.getApplication()).signOut()
    }

    @Test
    fun aDashMarksAnInternalUserOfItsCompany() {
        val users = UserManager.UserManagerImpl()
        // The part before the dash is the company. With no dash, even for an empty id, resolve
        // gives an EndUser holding the input as it is.
        assertEquals(UserInfo.InternalUser("JR-012", "JR"), users.resolve("JR-012"))
        assertEquals(UserInfo.EndUser("13800138000"), users.resolve("13800138000"))
        assertEquals(UserInfo.EndUser(""), users.resolve(""))
    }
}
