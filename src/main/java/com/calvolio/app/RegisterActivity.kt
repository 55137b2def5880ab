/*
 * Gates entry to the app: a saved setup flag sends the user straight to MainActivity, and
 * otherwise a screen with home, sign-up and login panels is shown, one at a time. All visible text
 * comes from an in-memory table in three languages, and the chosen language is kept in
 * preferences. Sign-up is two steps: first ask for an emailed code, then send the email, password
 * and code. Login sends the email and password. Both network calls run on the IO dispatcher
 * through ApiClient with the device ID. completeAuth stores the result and, on success, moves on
 * to MainActivity.
 */
package com.calvolio.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds the panel references and the current language. The click listeners set up in onCreate
 * drive every flow.
 */
class RegisterActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var homePanel: LinearLayout
    private lateinit var registerPanel: LinearLayout
    private lateinit var loginPanel: LinearLayout
    /**
     * Current UI language code. It starts as "uz", is replaced from preferences in onCreate, and
     * is changed only by changeLanguage.
     */
    private var lang = "uz"

    /**
     * Each language map should carry the same keys. A key missing from the current language falls
     * back to the "uz" entry, and then to the key text itself (see t).
     */
    private val words = mapOf(
        "uz" to mapOf(
            "language" to "🌐 TILNI TANLANG", "welcome" to "Xush kelibsiz", "register" to "Ro‘yxatdan o‘tish", "confirm" to "TASDIQLASH", "login" to "Hisobga kirish", "enter" to "KIRISH", "email" to "Email manzili", "send" to "Emailga kod yuborish", "code" to "Emaildagi 6 xonali kod", "password" to "Parol", "password_hint" to "Parol (kamida 8 belgi)", "back" to "← Orqaga", "email_error" to "Emailni to‘g‘ri kiriting", "password_error" to "Parol kamida 8 ta belgi bo‘lsin", "code_error" to "Emaildagi 6 xonali kodni kiriting", "password_required" to "Parolni kiriting", "sent" to "Kod emailingizga yuborildi", "not_sent" to "Kod yuborilmadi", "server_error" to "Server xatosi", "success_login" to "Kirish muvaffaqiyatli", "success_register" to "Ro‘yxatdan o‘tildi", "failed" to "Amal bajarilmadi"
        ),
        "en" to mapOf(
            "language" to "🌐 SELECT LANGUAGE", "welcome" to "Welcome", "register" to "Sign up", "confirm" to "VERIFY", "login" to "Log in", "enter" to "ENTER", "email" to "Email address", "send" to "Send email code", "code" to "6-digit email code", "password" to "Password", "password_hint" to "Password (at least 8 characters)", "back" to "← Back", "email_error" to "Enter a valid email address", "password_error" to "Password must be at least 8 characters", "code_error" to "Enter the 6-digit email code", "password_required" to "Enter your password", "sent" to "Code sent to your email", "not_sent" to "Code was not sent", "server_error" to "Server error", "success_login" to "Login successful", "success_register" to "Registration successful", "failed" to "Action failed"
        ),
        "ru" to mapOf(
            "language" to "🌐 ВЫБЕРИТЕ ЯЗЫК", "welcome" to "Добро пожаловать", "register" to "Регистрация", "confirm" to "ПОДТВЕРДИТЬ", "login" to "Войти в аккаунт", "enter" to "ВОЙТИ", "email" to "Адрес электронной почты", "send" to "Отправить код на email", "code" to "6-значный код из email", "password" to "Пароль", "password_hint" to "Пароль (не менее 8 символов)", "back" to "← Назад", "email_error" to "Введите правильный email", "password_error" to "Пароль должен содержать минимум 8 символов", "code_error" to "Введите 6-значный код из email", "password_required" to "Введите пароль", "sent" to "Код отправлен на вашу почту", "not_sent" to "Не удалось отправить код", "server_error" to "Ошибка сервера", "success_login" to "Вход выполнен успешно", "success_register" to "Регистрация завершена", "failed" to "Не удалось выполнить действие"
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("calvolio", MODE_PRIVATE)
        // When setup is already done, the activity finishes before setContentView. The lateinit
        // panels are then never assigned, so nothing after this return may touch them.
        if (prefs.getBoolean("setup_complete", false)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // getString can still yield null if null was stored, hence the elvis. An unknown stored
        // code leaves every lookup in t falling back to "uz".
        lang = prefs.getString("ui_language", "uz") ?: "uz"
        setContentView(R.layout.activity_register)
        homePanel = findViewById(R.id.homePanel)
        registerPanel = findViewById(R.id.registerPanel)
        loginPanel = findViewById(R.id.loginPanel)

        findViewById<Button>(R.id.openRegisterButton).setOnClickListener { animatePress(it); showPanel(registerPanel) }
        findViewById<Button>(R.id.openLoginButton).setOnClickListener { animatePress(it); showPanel(loginPanel) }
        findViewById<TextView>(R.id.backFromRegister).setOnClickListener { animatePress(it); showPanel(homePanel) }
        findViewById<TextView>(R.id.backFromLogin).setOnClickListener { animatePress(it); showPanel(homePanel) }
        findViewById<Button>(R.id.languageUz).setOnClickListener { animatePress(it); changeLanguage("uz") }
        findViewById<Button>(R.id.languageEn).setOnClickListener { animatePress(it); changeLanguage("en") }
        findViewById<Button>(R.id.languageRu).setOnClickListener { animatePress(it); changeLanguage("ru") }
        // Must run after setContentView, because applyLanguage looks up every labelled view by id.
        applyLanguage()

        val registerEmail = findViewById<EditText>(R.id.registerEmailInput)
        val registerCode = findViewById<EditText>(R.id.registerCodeInput)
        val registerPassword = findViewById<EditText>(R.id.registerPasswordInput)
        val requestOtpButton = findViewById<Button>(R.id.requestOtpButton)
        val registerButton = findViewById<Button>(R.id.registerButton)
        val loginEmail = findViewById<EditText>(R.id.loginEmailInput)
        val loginPassword = findViewById<EditText>(R.id.loginPasswordInput)
        val loginButton = findViewById<Button>(R.id.loginButton)

        // Requests the emailed code. The button stays disabled from launch until the finally
        // block, so repeated taps cannot start overlapping requests.
        requestOtpButton.setOnClickListener {
            animatePress(requestOtpButton)
            val email = registerEmail.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                registerEmail.error = t("email_error")
                return@setOnClickListener
            }
            requestOtpButton.isEnabled = false
            lifecycleScope.launch {
                try {
                    // ANDROID_ID is read together with the request on the IO dispatcher. If it is
                    // null, the fixed fallback ID is sent in its place.
                    val r = withContext(Dispatchers.IO) {
                        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android-unknown"
                        ApiClient.requestOtp(email, deviceId)
                    }
                    // A true "ok" shows the localized "sent" text. Otherwise the server's "detail"
                    // is shown, and t("not_sent") appears only when that key is absent.
                    toast(if (r.optBoolean("ok")) t("sent") else r.optString("detail", t("not_sent")))
                } catch (e: Exception) {
                    val msg = e.message
                    // The only error told apart is one whose exception message contains "409". Any
                    // other exception, or a null message, shows the generic server error.
                    val deviceUsed = msg != null && msg.contains("409")
                    // This message has no entry in words, so it is chosen inline. Any language
                    // other than "en" or "ru" gets the Uzbek text.
                    toast(if (deviceUsed) { if (lang == "en") "This device is already registered" else if (lang == "ru") "Это устройство уже зарегистрировано" else "Bu qurilma allaqachon ro‘yxatdan o‘tgan" } else t("server_error"))
                } finally { requestOtpButton.isEnabled = true }
            }
        }

        // Checks run in order: email, then password length of at least 8, then code. The first
        // failure sets an error on its field and stops. For example, the code "12a456" has six
        // characters but fails the digit check. Char.isDigit also accepts non-ASCII Unicode
        // digits.
        registerButton.setOnClickListener {
            animatePress(registerButton)
            val email = registerEmail.text.toString().trim()
            val password = registerPassword.text.toString()
            val code = registerCode.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { registerEmail.error = t("email_error"); return@setOnClickListener }
            if (password.length < 8) { registerPassword.error = t("password_error"); return@setOnClickListener }
            if (code.length != 6 || !code.all { it.isDigit() }) { registerCode.error = t("code_error"); return@setOnClickListener }
            registerButton.isEnabled = false
            lifecycleScope.launch {
                try {
                    // Unlike the code request, this path reads ANDROID_ID on the main thread, and
                    // only the network call moves to IO.
                    val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android-unknown"
                    val result = withContext(Dispatchers.IO) { ApiClient.register(email, password, code, deviceId) }
                    // withContext returns to the main thread before this line runs, so
                    // completeAuth can show toasts and start the next activity directly. Any
                    // thrown exception instead shows the server error with the exception message
                    // appended.
                    completeAuth(result, email, prefs, false)
                } catch (e: Exception) { toast(t("server_error") + ": " + e.message) } finally { registerButton.isEnabled = true }
            }
        }

        // Login validates the email format and only requires a non-blank password, with no length
        // rule. Like sign-up, it disables its own button until the request finishes.
        loginButton.setOnClickListener {
            animatePress(loginButton)
            val email = loginEmail.text.toString().trim()
            val password = loginPassword.text.toString()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { loginEmail.error = t("email_error"); return@setOnClickListener }
            if (password.isBlank()) { loginPassword.error = t("password_required"); return@setOnClickListener }
            loginButton.isEnabled = false
            lifecycleScope.launch {
                try {
                    val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android-unknown"
                    val result = withContext(Dispatchers.IO) { ApiClient.login(email, password, deviceId) }
                    completeAuth(result, email, prefs, true)
                } catch (e: Exception) { toast(t("server_error") + ": " + e.message) } finally { loginButton.isEnabled = true }
            }
        }
    }

    /**
     * Uses identity comparison so that exactly the given panel is visible and the other two are
     * GONE. Passing any other layout would hide all three.
     */
    private fun showPanel(panel: LinearLayout) { homePanel.visibility = if (panel === homePanel) View.VISIBLE else View.GONE; registerPanel.visibility = if (panel === registerPanel) View.VISIBLE else View.GONE; loginPanel.visibility = if (panel === loginPanel) View.VISIBLE else View.GONE }
    /**
     * Loads the press animation fresh for each tap and plays it on the tapped view.
     */
    private fun animatePress(view: View) { view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_press)) }
    /**
     * apply() writes asynchronously, so the in-memory lang is what the next lookups use. The
     * labels are then refreshed at once.
     */
    private fun changeLanguage(value: String) { lang = value; prefs.edit().putString("ui_language", value).apply(); applyLanguage() }
    /**
     * Example: lang "en" and key "sent" give "Code sent to your email". A key absent from every
     * map comes back unchanged as its own text.
     */
    private fun t(key: String): String = words[lang]?.get(key) ?: words["uz"]?.get(key) ?: key
    /**
     * Looks every view up again on each call, so it can run at any time after setContentView. The
     * three isSelected flags mark only the button matching lang.
     */
    private fun applyLanguage() {
        findViewById<TextView>(R.id.languageTitle).text = t("language")
        findViewById<TextView>(R.id.homeTitle).text = t("welcome")
        findViewById<Button>(R.id.openRegisterButton).text = t("register")
        findViewById<Button>(R.id.openLoginButton).text = t("login")
        findViewById<TextView>(R.id.registerTitle).text = t("register")
        findViewById<EditText>(R.id.registerEmailInput).hint = t("email")
        findViewById<Button>(R.id.requestOtpButton).text = t("send")
        findViewById<EditText>(R.id.registerCodeInput).hint = t("code")
        findViewById<EditText>(R.id.registerPasswordInput).hint = t("password_hint")
        findViewById<Button>(R.id.registerButton).text = t("confirm")
        findViewById<TextView>(R.id.backFromRegister).text = t("back")
        findViewById<TextView>(R.id.loginTitle).text = t("login")
        findViewById<EditText>(R.id.loginEmailInput).hint = t("email")
        findViewById<EditText>(R.id.loginPasswordInput).hint = t("password")
        findViewById<Button>(R.id.loginButton).text = t("enter")
        findViewById<TextView>(R.id.backFromLogin).text = t("back")
        findViewById<Button>(R.id.languageUz).isSelected = lang == "uz"
        findViewById<Button>(R.id.languageEn).isSelected = lang == "en"
        findViewById<Button>(R.id.languageRu).isSelected = lang == "ru"
    }
    /**
     * Success needs "ok" true and a non-blank "user_key". The setup flag, email and key are then
     * written in one apply, so the next launch skips this screen. On failure the server's "detail"
     * is shown, or "failed" if it is absent.
     */
    private fun completeAuth(result: JSONObject, email: String, prefs: SharedPreferences, login: Boolean) { val userKey = result.optString("user_key"); if (result.optBoolean("ok") && userKey.isNotBlank()) { prefs.edit().putBoolean("setup_complete", true).putString("auth_email", email).putString("auth_user_key", userKey).apply(); toast(t(if (login) "success_login" else "success_register")); startActivity(Intent(this, MainActivity::class.java)); finish() } else toast(result.optString("detail", t("failed"))) }
    /**
     * Every message uses the long duration and this activity as context.
     */
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
