/*
 * Robolectric tests of the sign-up and log-in screen against the stub API server, whose emailed
 * codes land in the mail list. The app checks the fields before any request is sent. A server
 * refusal is shown as a toast. A success saves the user key in the calvolio preferences, marks
 * setup complete and opens the main screen. The chosen language is saved, so a fresh activity
 * comes up in it.
 */
package com.calvolio.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest : ApiServerTest() {

    private val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick()

    /**
     * ShadowToast keeps the text of the latest toast and gives null until one has been shown.
     */
    private fun awaitToast(): String {
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun languageButtonsRelabelMarkAndAreRestored() {
        click(R.id.languageEn)
        assertEquals("Sign up", activity.findViewById<Button>(R.id.openRegisterButton).text.toString())
        assertEquals("6-digit email code", activity.findViewById<EditText>(R.id.registerCodeInput).hint.toString())
        assertTrue(activity.findViewById<Button>(R.id.languageEn).isSelected)
        assertFalse(activity.findViewById<Button>(R.id.languageUz).isSelected)

        // A second activity reads the saved language and starts with English labels and the
        // English button selected.
        val next = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        assertEquals("Log in", next.findViewById<Button>(R.id.openLoginButton).text.toString())
        assertTrue(next.findViewById<Button>(R.id.languageEn).isSelected)
    }

    @Test
    fun requestCodeSendsItToTheEmail() {
        click(R.id.openRegisterButton)
        type(R.id.registerEmailInput, "ali@example.com")
        click(R.id.requestOtpButton)

        assertEquals("Kod emailingizga yuborildi", awaitToast())
        assertTrue(mail.single().startsWith("Email to ali@example.com"))
    }

    @Test
    fun requestCodeRejectsBadEmailAndReportsARegisteredDevice() {
        // A malformed email is flagged on its field and no request is sent, so the mail list stays
        // empty.
        type(R.id.registerEmailInput, "not-an-email")
        click(R.id.requestOtpButton)
        assertEquals("Emailni to‘g‘ri kiriting", activity.findViewById<EditText>(R.id.registerEmailInput).error)
        assertTrue(mail.isEmpty())

        ApiClient.requestOtp("first@example.com", "android-unknown")
        ApiClient.register("first@example.com", "password1", lastCode(), "android-unknown")
        type(R.id.registerEmailInput, "second@example.com")
        click(R.id.requestOtpButton)
        assertEquals("Bu qurilma allaqachon ro‘yxatdan o‘tgan", awaitToast())
    }

    @Test
    fun signUpSavesTheKeyAndOpensMain() {
        type(R.id.registerEmailInput, "ali@example.com")
        click(R.id.requestOtpButton)
        awaitToast()
        type(R.id.registerCodeInput, lastCode())
        type(R.id.registerPasswordInput, "password1")
        click(R.id.registerButton)

        // Registration finishes in the background, so the test waits for the activity to close
        // before reading the saved values.
        waitUntil { activity.isFinishing }
        val auth = prefs("calvolio")
        assertEquals(server.accounts.getValue("ali@example.com").userKey, auth.getString("auth_user_key", null))
        assertEquals("ali@example.com", auth.getString("auth_email", null))
        assertTrue(auth.getBoolean("setup_complete", false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun signUpChecksEachFieldAndShowsTheServersDetail() {
        type(R.id.registerEmailInput, "ali@example.com")
        type(R.id.registerPasswordInput, "short")
        type(R.id.registerCodeInput, "123456")
        // Checks stop at the first failing field: the short password is flagged even though the
        // code has a valid form.
        click(R.id.registerButton)
        assertEquals("Parol kamida 8 ta belgi bo‘lsin", activity.findViewById<EditText>(R.id.registerPasswordInput).error)

        type(R.id.registerPasswordInput, "password1")
        // A code that is not six digits, here one holding a letter, is flagged on the code field.
        type(R.id.registerCodeInput, "12a456")
        click(R.id.registerButton)
        assertEquals("Emaildagi 6 xonali kodni kiriting", activity.findViewById<EditText>(R.id.registerCodeInput).error)

        ApiClient.requestOtp("ali@example.com", "android-unknown")
        // Picks a code that surely differs from the one just emailed. The stub answers with status
        // 200, ok false and detail "Wrong code", which becomes the toast, and no key is saved.
        type(R.id.registerCodeInput, if (lastCode() == "000000") "111111" else "000000")
        click(R.id.registerButton)
        assertEquals("Wrong code", awaitToast())
        assertNull(prefs("calvolio").getString("auth_user_key", null))
    }

    @Test
    fun logInSavesTheKeyAndOpensMain() {
        // The account is seeded straight into the stub, skipping the code step.
        server.accounts["ali@example.com"] = com.calvolio.api.Account("password1", "key-1")
        click(R.id.openLoginButton)
        type(R.id.loginEmailInput, "ali@example.com")
        type(R.id.loginPasswordInput, "password1")
        click(R.id.loginButton)

        waitUntil { activity.isFinishing }
        assertEquals("key-1", prefs("calvolio").getString("auth_user_key", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logInNeedsAPasswordAndShowsTheServersDetail() {
        type(R.id.loginEmailInput, "ali@example.com")
        // A password of spaces only counts as missing.
        type(R.id.loginPasswordInput, "   ")
        click(R.id.loginButton)
        assertEquals("Parolni kiriting", activity.findViewById<EditText>(R.id.loginPasswordInput).error)

        type(R.id.loginPasswordInput, "password1")
        click(R.id.loginButton)
        // No account exists for this email, so the stub's detail "Wrong email or password" is
        // toasted and the screen stays open.
        assertEquals("Wrong email or password", awaitToast())
        assertFalse(activity.isFinishing)
    }
}
