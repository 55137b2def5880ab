/*
 * Drives a VPN client screen: a power button starts and stops a tunnel through VpnManager, and
 * dialogs pick the server and the language over a looping video background and an animated ring.
 * Connect and disconnect jobs run one at a time on a single background executor, which fetches or
 * reads a config text and hands it to VpnManager; results come back to the UI thread through
 * runOnUiThread and a status callback. The flags isVpnOn and operationInProgress are shared by the
 * click handler, the executor jobs, a 20-second handshake timeout and a once-per-second traffic
 * loop, and they decide which branch a tap takes. Settings, traffic counters and account keys live
 * in several SharedPreferences files. The selected server decides both where the config comes from
 * and how usage is counted against a 3 GiB free allowance.
 */
package com.calvolio.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate with this activity; every connect, disconnect and traffic read goes
     * through it, so nothing may use it before onCreate runs.
     */
    private lateinit var vpnManager: VpnManager

    private lateinit var vpnPowerButton: Button
    private lateinit var settingsButton: Button
    private lateinit var telegramButton: Button
    private lateinit var statusText: TextView
    /**
     * Language code that picks the displayed strings; onCreate loads it from the CalvoLioSettings
     * preferences with "uz" as the default, and each when-block here falls back to the Uzbek text
     * for any code it does not list.
     */
    private var currentLanguage = "uz"

    private lateinit var powerIcon: ImageView
    private lateinit var plasmaRing: PlasmaRingView

    private lateinit var timerText: TextView

    /**
     * Main-looper handler carrying both the per-second traffic loop and the handshake timeout, so
     * both run on the UI thread and may touch views directly.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * One worker thread, so connect and disconnect jobs run in the order they were submitted and
     * never overlap; network calls and config reads happen here, off the UI thread.
     */
    private val vpnExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posted 20 seconds after connect is requested. If no connected status has arrived and the
     * operation is still pending, it tears the tunnel down, ignoring any error from disconnect,
     * and reenables the button. The status callback removes it, so it fires only when the
     * handshake never reported back.
     */
    private val vpnHandshakeTimeout = Runnable {
        if (!isVpnOn && operationInProgress) {
            try { vpnManager.disconnect() } catch (_: Exception) {}
            isVpnOn = false
            operationInProgress = false
            vpnPowerButton.isEnabled = true
            statusText.text = when (currentLanguage) {
                "ru" -> "ТАЙМ-АУТ ПОДКЛЮЧЕНИЯ"
                "en" -> "CONNECTION TIMEOUT"
                else -> "ULANISH VAQTI O‘TDI"
            }
            updateTexts()
        }
    }
    /**
     * Marked volatile. True from a tap until the matching connect or disconnect ends in success,
     * failure or timeout; while it is set, another tap goes to the cancel branch of the click
     * handler.
     */
    @Volatile private var operationInProgress = false
    private var stopRequested = false
    private var pendingVpnStartAfterLogin = false
    private var plasmaAnimationLoop: Runnable? = null
    /**
     * Set true only by the connected status callback; the traffic loop, the plasma loop and
     * updateTexts read it to pick behaviour, colours and text.
     */
    private var isVpnOn = false
    /**
     * elapsedRealtime at the moment the tunnel reported connected; running time is measured from
     * it, so wall-clock changes do not affect it.
     */
    private var startTime = 0L
    /**
     * Last cumulative counters read from VpnManager; zero means no baseline yet, so the first tick
     * only records them and counts nothing.
     */
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L
    /**
     * elapsedRealtime of the last quota request; together with quotaRefreshInProgress it limits
     * server quota requests to one every 3 seconds and one at a time.
     */
    private var lastQuotaRefreshMs = 0L
    private var quotaRefreshInProgress = false
    /**
     * Used bytes reported by the server for the NL account; the code trusts this value only once
     * serverTrafficQuotaLoaded is true, which a config or quota response carrying a quota object
     * sets.
     */
    private var serverTrafficUsedBytes = 0L
    private var serverTrafficQuotaLoaded = false

    /**
     * Free allowance of 3 × 1024³ = 3,221,225,472 bytes, shown to the user as 3.00 GB.
     */
    private val FREE_TRAFFIC_BYTES = 3L * 1024L * 1024L * 1024L

    /**
     * Locally counted usage, restored from the calvolio_traffic file in onCreate and saved there
     * on each counted tick; server figures for NL overwrite it.
     */
    private var trafficUsedBytes = 0L

    private val timerHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var timerStartMs = 0L
    private var timerRunning = false

    private lateinit var serverButton: Button

    private val workingTimer = object : Runnable {
        override fun run() {
            val status = findViewById<TextView>(R.id.statusText)

            if (status != null && status.text.toString().contains("YOQILGAN", true)) {
                if (!timerRunning) {
                    timerRunning = true
                    timerStartMs = System.currentTimeMillis()
                }

                val totalSeconds = (System.currentTimeMillis() - timerStartMs) / 1000

                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60

                val timerView = findViewById<TextView>(R.id.timerText)
                timerView?.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

            } else if (timerRunning) {
                timerRunning = false
                timerStartMs = 0L

                val timerView = findViewById<TextView>(R.id.timerText)
                timerView?.text = "00:00:00"
            }

            timerHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Once-per-second loop that runs while the tunnel is up: it adds traffic deltas, checks the
     * free limit and shows the running time. It stops rescheduling itself as soon as isVpnOn is
     * false or the limit runs out, so each new connection has to post it again.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (!isVpnOn) return

            val runningSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000

            // Cumulative received and sent byte counts, as a pair.
            val trafficStats = vpnManager.getTrafficBytes()
            val currentRx = trafficStats.first
            val currentTx = trafficStats.second

            // Deltas are counted only after a baseline exists, and they are clamped at zero so a
            // counter reset cannot subtract usage. Example: last values 1,000 and 500, now 1,600
            // and 700, so 800 bytes are added.
            if (lastRxBytes > 0L && lastTxBytes > 0L) {
                val rxDiff = (currentRx - lastRxBytes).coerceAtLeast(0L)
                val txDiff = (currentTx - lastTxBytes).coerceAtLeast(0L)
                val prefs = getSharedPreferences("calvolio_settings", MODE_PRIVATE)
                val currentSelected = prefs.getString("selected_server", "NL") ?: "NL"
                // For NL the server keeps the count, so local bytes are added and saved only for
                // the other servers.
                if (currentSelected != "NL") {
                    trafficUsedBytes += rxDiff + txDiff
                    getSharedPreferences("calvolio_traffic", MODE_PRIVATE)
                        .edit()
                        .putLong("used_bytes", trafficUsedBytes)
                        .apply()
                }
            }

            lastRxBytes = currentRx
            lastTxBytes = currentTx

            refreshServerQuotaIfNeeded()

            val serverPrefs = getSharedPreferences("calvolio_settings", MODE_PRIVATE)
            val selectedServer = serverPrefs.getString("selected_server", "NL") ?: "NL"
            // NL uses the server figure once it is loaded; other servers use the local count.
            // Example: with 1 GiB used, 2,147,483,648 bytes remain, shown as FREE: 2.00 GB.
            val effectiveUsedBytes =
                if (selectedServer == "NL" && serverTrafficQuotaLoaded) {
                    serverTrafficUsedBytes
                } else {
                    trafficUsedBytes
                }
            val remainingBytes = (FREE_TRAFFIC_BYTES - effectiveUsedBytes).coerceAtLeast(0L)

            val remainingGb = remainingBytes.toDouble() / 1024.0 / 1024.0 / 1024.0

            findViewById<TextView?>(R.id.trafficLimitText)?.text = String.format("FREE: %.2f GB", remainingGb)

            // At zero remaining, the tunnel is closed on this UI thread and the limit message
            // stays in the status text; returning here ends the loop because nothing reposts it.
            if (remainingBytes <= 0L) {
                vpnManager.disconnect()
                isVpnOn = false

                statusText.text = when (currentLanguage) {
                    "ru" -> "ЛИМИТ ЗАКОНЧИЛСЯ"
                    "en" -> "FREE LIMIT ENDED"
                    else -> "LIMIT TUGADI"
                }

                return
            }

            // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
            val hours = runningSeconds / 3600
            val minutes = (runningSeconds % 3600) / 60
            val seconds = runningSeconds % 60

            timerText.text = when (currentLanguage) {
                "ru" -> "Время работы: %02d:%02d:%02d".format(hours, minutes, seconds)
                "en" -> "Running time: %02d:%02d:%02d".format(hours, minutes, seconds)
                else -> "%02d:%02d:%02d".format(hours, minutes, seconds)
            }

            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come first, because the click handler, the loops and updateTexts all use
        // vpnManager.
        vpnManager = VpnManager(this)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_main)
        trafficUsedBytes = getSharedPreferences("calvolio_traffic", MODE_PRIVATE)
            .getLong("used_bytes", 0L)

        val oldIcon = findViewById<ImageView>(R.id.powerIcon)
        oldIcon.visibility = View.GONE

        val proButton = findViewById<Button>(R.id.proButton)
        proButton.setOnClickListener {
            it.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        }

        // The background video comes from a raw resource addressed by an android.resource URI;
        // once prepared, it loops with the volume muted.
        val videoBackground = findViewById<VideoView>(R.id.animatedBackground)

        val videoUri = Uri.parse(
            "android.resource://$packageName/${R.raw.calvolio_clean_background}"
        )

        videoBackground.setVideoURI(videoUri)

        videoBackground.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0f, 0f)
            videoBackground.start()
        }

        val powerContainer = findViewById<ViewGroup>(R.id.powerContainer)
        // The ring is added over the power container, fills it and starts hidden; the loop below
        // switches its animation on and off.
        plasmaRing = PlasmaRingView(this)

        val ringParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        powerContainer.addView(plasmaRing, ringParams)

        plasmaRing.visibility = View.INVISIBLE
        plasmaRing.bringToFront()

        // Checks isVpnOn every 200 ms and starts or stops the ring animation to match; onStart
        // posts this loop and onStop removes it, so it runs only while the activity is visible.
        plasmaAnimationLoop = object : Runnable {
            override fun run() {

                if (isVpnOn) {
                    plasmaRing.startAnimation()
                } else {
                    plasmaRing.stopAnimation()
                }

                powerContainer.postDelayed(this, 200)
            }
        }

        vpnPowerButton = findViewById(R.id.vpnPowerButton)
        settingsButton = findViewById(R.id.settingsButton)
        telegramButton = findViewById(R.id.telegramButton)

        statusText = findViewById(R.id.statusText)

        powerIcon = findViewById(R.id.powerIcon)

        timerText = findViewById(R.id.timerText)
        serverButton = findViewById(R.id.serverButton)
        serverButton.setOnClickListener {
            showServerDialog()
        }

        // The language must be loaded before updateTexts so the first status text appears in the
        // saved language.
        loadLanguage()

        updateTexts()

        // Called after all buttons are found, because it reads the lateinit button fields.
        setupButtonAnimations()

        // A tap takes one of three paths: cancel a pending operation, stop a running tunnel, or
        // start a new one after checking the login and the VPN permission. Each path disables the
        // button until the executor job reports back.
        vpnPowerButton.setOnClickListener {
            // A tap while connecting or disconnecting cancels the pending operation
            if (operationInProgress) {
                stopRequested = true
                operationInProgress = true
                vpnPowerButton.isEnabled = false
                stopVpn()
                return@setOnClickListener
            }

            if (isVpnOn) {
                stopRequested = false
                operationInProgress = true
                vpnPowerButton.isEnabled = false
                stopVpn()
                return@setOnClickListener
            }

            // Without a stored account key, setup_complete is cleared and the registration screen
            // opens instead of connecting.
            val authPrefs = getSharedPreferences("calvolio", MODE_PRIVATE)
            val authUserKey = authPrefs.getString("auth_user_key", null)
            if (authUserKey.isNullOrBlank()) {
                authPrefs.edit().putBoolean("setup_complete", false).apply()
                startActivity(Intent(this, RegisterActivity::class.java))
                return@setOnClickListener
            }

            stopRequested = false
            operationInProgress = true
            vpnPowerButton.isEnabled = false
            // prepare returns an Intent when the user has not yet granted VPN permission. The
            // flags are then reset so the button works again, and onActivityResult continues the
            // start if permission is granted. Null means permission is already held.
            val intent = VpnService.prepare(this)

            if (intent != null) {
                operationInProgress = false
                vpnPowerButton.isEnabled = true
                startActivityForResult(intent, REQUEST_VPN_PERMISSION)
            } else {
                startVpn()
            }
        }

        telegramButton.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://t.me/example_channel")
            )

            startActivity(intent)
        }

        // The settings button only opens the language picker.
        settingsButton.setOnClickListener {
            showLanguageDialog()
        }
    }

    /**
     * Adds a press animation to each listed button: shrink and dim on touch down, restore on up or
     * cancel.
     */
    private fun setupButtonAnimations() {

        val buttons = listOf<Button>(
            findViewById(R.id.proButton),
            vpnPowerButton,
            settingsButton,
            telegramButton,
            serverButton
        )

        buttons.forEach { button ->

            button.setOnTouchListener { view, event ->

                when (event.action) {

                    MotionEvent.ACTION_DOWN -> {
                        view.animate()
                            .scaleX(0.92f)
                            .scaleY(0.92f)
                            .alpha(0.75f)
                            .setDuration(80)
                            .start()
                    }

                    MotionEvent.ACTION_UP -> {
                        view.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(140)
                            .start()
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        view.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(120)
                            .start()
                    }
                }

                // Returning false leaves the event unconsumed, so the buttons' click listeners
                // still fire.
                false
            }
        }
    }

    /**
     * Shows the connecting text, then on the executor obtains a config for the selected server,
     * checks it and asks VpnManager to connect. The status callback signals success later; any
     * exception on the way resets the flags and shows its message.
     */
    private fun startVpn() {

        runOnUiThread {
            statusText.text = when(currentLanguage) {
                "ru" -> "ПОДКЛЮЧЕНИЕ..."
                "en" -> "CONNECTING..."
                else -> "ULANMOQDA..."
            }
            timerText.text = when(currentLanguage) {
                "ru" -> "Время работы: 00:00:00"
                "en" -> "Running time: 00:00:00"
                else -> "00:00:00"
            }
        }

        vpnExecutor.execute {
            try {
                // Registered before connect so no status is missed. Any status clears the
                // handshake timeout, but only a connected one sets isVpnOn, records startTime and
                // restarts the traffic loop.
                vpnManager.setStatusCallback { connected ->
                    handler.removeCallbacks(vpnHandshakeTimeout)
                    runOnUiThread {
                        if (connected) {
                            isVpnOn = true
                            operationInProgress = false
                            vpnPowerButton.isEnabled = true
                            startTime = SystemClock.elapsedRealtime()
                            handler.removeCallbacks(timerRunnable)
                            handler.post(timerRunnable)
                            updateTexts()
                        }
                    }
                }

                val selectedServerPrefs = getSharedPreferences("calvolio_settings", MODE_PRIVATE)
                val selectedServer = selectedServerPrefs.getString("selected_server", "NL") ?: "NL"

                // The config source depends on the selected server: UZ and NL fetch from the API,
                // and any other value, including UZ2, reads the bundled raw resource.
                val config = if (selectedServer == "UZ") {
                    val apiPrefs = getSharedPreferences("calvolio_api", MODE_PRIVATE)
                    val currentUzUserKey = apiPrefs.getString("uz_user_key", null)

                    // A UZ user key is created once and cached in calvolio_api; a failed creation
                    // aborts the start.
                    val activeUzUserKey = if (currentUzUserKey.isNullOrBlank()) {
                        val userResponse = ApiClient.createUzUser()
                        if (!userResponse.optBoolean("ok", false)) {
                            throw IllegalStateException("UZ API user creation failed")
                        }

                        val newUserKey = userResponse.getString("user_key")
                        apiPrefs.edit().putString("uz_user_key", newUserKey).apply()
                        newUserKey
                    } else {
                        currentUzUserKey
                    }

                    // If fetching the config with the cached key throws, a new user is created,
                    // saved over the old key and used for one retry; a second failure reaches the
                    // catch below.
                    val configResponse = try {
                        ApiClient.getUzConfig(activeUzUserKey)
                    } catch (_: Exception) {
                        val recreatedUserResponse = ApiClient.createUzUser()
                        if (!recreatedUserResponse.optBoolean("ok", false)) {
                            throw IllegalStateException("UZ API user recreation failed")
                        }

                        val recreatedUserKey = recreatedUserResponse.getString("user_key")
                        apiPrefs.edit().putString("uz_user_key", recreatedUserKey).apply()

                        ApiClient.getUzConfig(recreatedUserKey)
                    }

                    if (!configResponse.optBoolean("ok", false)) {
                        throw IllegalStateException("UZ API config failed")
                    }

                    val rawUzConfig = configResponse.getString("config")

                    // Lines starting with "id=" are dropped from the received config
                    rawUzConfig
                        .lines()
                        .filterNot { line -> line.trim().startsWith("id=") }
                        .joinToString("\n")

                } else if (selectedServer == "NL") {
                    val authPrefs = getSharedPreferences("calvolio", MODE_PRIVATE)
                    val authUserKey = authPrefs.getString("auth_user_key", null)

                    // NL needs the logged-in account key; the thrown message is what the user sees
                    // in the status text.
                    if (authUserKey.isNullOrBlank()) {
                        throw IllegalStateException("Avval hisobingizga kiring")
                    }

                    val configResponse = ApiClient.getAuthenticatedConfig(authUserKey, "NL")
                    if (!configResponse.optBoolean("ok", false)) {
                        // The server's error field, when present, becomes the message shown to the
                        // user.
                        throw IllegalStateException(configResponse.optString("error", "NL konfiguratsiyasi olinmadi"))
                    }

                    // A quota object in the config response seeds both usage counters, so the free
                    // limit is correct from the first tick.
                    val quota = configResponse.optJSONObject("quota")
                    if (quota != null) {
                        serverTrafficUsedBytes = quota.optLong("free_used_bytes", 0L)
                        trafficUsedBytes = serverTrafficUsedBytes
                        serverTrafficQuotaLoaded = true
                    }

                    configResponse.getString("config")
                } else {
                    resources.openRawResource(R.raw.vpn_config)
                        .bufferedReader(Charsets.UTF_8)
                        .use { it.readText() }
                }

                // Only checks that both section headers appear somewhere in the text; a config
                // without them throws and is reported like any other start failure.
                if (!config.contains("[Interface]") || !config.contains("[Peer]")) {
                    throw IllegalStateException("Invalid VPN configuration")
                }

                vpnManager.connect(config)
                // The timeout is armed only after connect returns, and this worker thread posts it
                // onto the main-looper handler.
                handler.postDelayed(vpnHandshakeTimeout, 20_000)

                runOnUiThread {
                    // If isVpnOn is still false here, this run returns at once; the status
                    // callback removes and reposts the loop when the tunnel connects.
                    handler.post(timerRunnable)
                    updateTexts()
                }

            } catch (e: Exception) {
                Log.e("CALVOLIO_AWG", "VPN START FAILED", e)
                runOnUiThread {
                    isVpnOn = false
                    operationInProgress = false
                    vpnPowerButton.isEnabled = true
                    Log.e("CALVOLIO_AWG", "DETAIL", e)
                    val message = e.message ?: e.javaClass.simpleName
                    statusText.text = when (currentLanguage) {
                        "ru" -> "ОШИБКА: $message"
                        "en" -> "ERROR: $message"
                        else -> "XATO: $message"
                    }
                }
            }
        }
    }

    /**
     * Shows the disconnecting text, then disconnects on the executor after any job already queued
     * there. Both success and failure leave the tunnel marked off, the button enabled and no
     * operation pending.
     */
    private fun stopVpn() {

        runOnUiThread {
            statusText.text = when(currentLanguage) {
                "ru" -> "ОТКЛЮЧЕНИЕ..."
                "en" -> "DISCONNECTING..."
                else -> "O‘CHIRILMOQDA..."
            }
        }

        vpnExecutor.execute {
            try {
                vpnManager.disconnect()

                runOnUiThread {
                    isVpnOn = false
                    operationInProgress = false
                    vpnPowerButton.isEnabled = true
                    // Stopping the traffic loop here keeps it from reading counters after
                    // disconnect.
                    handler.removeCallbacks(timerRunnable)
                    updateTexts()
                }
            } catch (e: Exception) {
                Log.e("CALVOLIO_AWG", "VPN STOP FAILED", e)
                runOnUiThread {
                    isVpnOn = false
                    operationInProgress = false
                    vpnPowerButton.isEnabled = true
                    Log.e("CALVOLIO_AWG", "DETAIL", e)
                    val message = e.message ?: e.javaClass.simpleName
                    statusText.text = when (currentLanguage) {
                        "ru" -> "ОШИБКА: $message"
                        "en" -> "ERROR: $message"
                        else -> "XATO: $message"
                    }
                }
            }
        }
    }

    /**
     * Continues a start that waited for the VPN permission dialog; a refusal or any other result
     * changes nothing, since the click handler already reenabled the button.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The user granted VPN permission: the connection the tap asked for goes on.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            stopRequested = false
            operationInProgress = true
            vpnPowerButton.isEnabled = false
            startVpn()
        }
    }

    /**
     * Refreshes NL usage from the server, called from the traffic loop on the UI thread. It does
     * nothing within 3 seconds of the last request, while a request is running, without an account
     * key, or for other servers.
     */
    private fun refreshServerQuotaIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastQuotaRefreshMs < 3000L || quotaRefreshInProgress) {
            return
        }

        val userKey = getSharedPreferences("calvolio", MODE_PRIVATE)
            .getString("auth_user_key", null)
            ?: return

        val selectedServer = getSharedPreferences("calvolio_settings", MODE_PRIVATE)
            .getString("selected_server", "NL") ?: "NL"

        if (selectedServer != "NL") {
            return
        }

        // The time is stamped before the request, so even a failed request waits 3 seconds before
        // the next try.
        lastQuotaRefreshMs = now
        quotaRefreshInProgress = true

        // lifecycleScope runs the block on the main thread and cancels it with the activity; only
        // the network call moves to the IO dispatcher. Errors are ignored and the previous figures
        // stay.
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.getAuthenticatedQuota(userKey)
                }
                val quota = response.optJSONObject("quota")
                if (response.optBoolean("ok", false) && quota != null) {
                    // A missing free_used_bytes keeps the previous server value.
                    serverTrafficUsedBytes = quota.optLong("free_used_bytes", serverTrafficUsedBytes)
                    trafficUsedBytes = serverTrafficUsedBytes
                    serverTrafficQuotaLoaded = true
                }
            } catch (_: Exception) {
            } finally {
                quotaRefreshInProgress = false
            }
        }
    }

    /**
     * Shows the language list with the current one checked; picking an item saves its code and
     * closes the dialog.
     */
    private fun showLanguageDialog() {

        val languages = arrayOf(
            "🇺🇿 O‘zbek",
            "🇷🇺 Русский",
            "🇬🇧 English",
            "🇹🇷 Türkçe",
            "🇸🇦 العربية",
            "🇩🇪 Deutsch",
            "🇫🇷 Français",
            "🇪🇸 Español",
            "🇮🇹 Italiano",
            "🇮🇳 हिन्दी",
            "🇨🇳 中文",
            "🇰🇷 한국어",
            "🇯🇵 日本語",
            "🇵🇹 Português",
            "🇧🇷 Português (Brasil)",
            "🇳🇱 Nederlands",
            "🇵🇱 Polski",
            "🇺🇦 Українська"
        )

        val title = when(currentLanguage) {
            "ru" -> "Язык / Language"
            "en" -> "Language / Язык"
            else -> "Til / Language"
        }

        // These indices must match the order of the languages array and the which-mapping below;
        // an unknown code checks item 0.
        val checked = when(currentLanguage) {
            "ru" -> 1
            "en" -> 2
            "tr" -> 3
            "ar" -> 4
            "de" -> 5
            "fr" -> 6
            "es" -> 7
            "it" -> 8
            "hi" -> 9
            "zh" -> 10
            "ko" -> 11
            "ja" -> 12
            "pt" -> 13
            "pt-rBR" -> 14
            "nl" -> 15
            "pl" -> 16
            "uk" -> 17
            else -> 0
        }

        AlertDialog.Builder(this)
            .setTitle(title)

            .setSingleChoiceItems(languages, checked) { dialog, which ->

                when(which) {
                    0 -> saveLanguage("uz")
                    1 -> saveLanguage("ru")
                    2 -> saveLanguage("en")
                    3 -> saveLanguage("tr")
                    4 -> saveLanguage("ar")
                    5 -> saveLanguage("de")
                    6 -> saveLanguage("fr")
                    7 -> saveLanguage("es")
                    8 -> saveLanguage("it")
                    9 -> saveLanguage("hi")
                    10 -> saveLanguage("zh")
                    11 -> saveLanguage("ko")
                    12 -> saveLanguage("ja")
                    13 -> saveLanguage("pt")
                    14 -> saveLanguage("pt-rBR")
                    15 -> saveLanguage("nl")
                    16 -> saveLanguage("pl")
                    17 -> saveLanguage("uk")
                }

                dialog.dismiss()
            }

            .show()
    }

    /**
     * Applies the code at once through updateTexts and stores it asynchronously with apply.
     */
    private fun saveLanguage(lang: String) {

        currentLanguage = lang

        // The language lives in "CalvoLioSettings", separate from the "calvolio_settings" file that
        // holds the server choice.
        val prefs = getSharedPreferences("CalvoLioSettings", MODE_PRIVATE)

        prefs.edit()
            .putString("language", lang)
            .apply()

        updateTexts()
    }

    private fun loadLanguage() {

        val prefs = getSharedPreferences("CalvoLioSettings", MODE_PRIVATE)

        currentLanguage =
            prefs.getString("language", "uz") ?: "uz"
    }

    /**
     * Redraws the parts that depend on state: green status text and icon when on, white text and a
     * red icon when off, plus the localized status word. The running-time text is reset only when
     * off, since the traffic loop writes it while on.
     */
    private fun updateTexts() {

        statusText.setTextColor(
            if (isVpnOn)
                Color.rgb(0, 255, 120)
            else
                Color.WHITE
        )

        powerIcon.setColorFilter(
            if (isVpnOn) {
                Color.rgb(0, 255, 120)
            } else {
                Color.rgb(255, 60, 60)
            },
            PorterDuff.Mode.SRC_IN
        )

        val status = if (isVpnOn) {

            when(currentLanguage) {

                "ru" -> "ПОДКЛЮЧЕН"
                "en" -> "CONNECTED"
                "tr" -> "BAĞLANDI"
                "ar" -> "متصل"
                "de" -> "VERBUNDEN"
                "fr" -> "CONNECTÉ"
                "es" -> "CONECTADO"
                "it" -> "CONNESSO"
                "hi" -> "कनेक्टेड"
                "zh" -> "已连接"
                "ko" -> "연결됨"
                "ja" -> "接続済み"
                "pt" -> "CONECTADO"
                "pt-rBR" -> "CONECTADO"
                "nl" -> "VERBONDEN"
                "pl" -> "POŁĄCZONO"
                "uk" -> "ПІДКЛЮЧЕНО"

                else -> "YOQILGAN"
            }

        } else {

            when(currentLanguage) {

                "ru" -> "ОТКЛЮЧЕН"
                "en" -> "DISCONNECTED"
                "tr" -> "BAĞLANTI KESİLDİ"
                "ar" -> "غير متصل"
                "de" -> "GETRENNT"
                "fr" -> "DÉCONNECTÉ"
                "es" -> "DESCONECTADO"
                "it" -> "DISCONNESSO"
                "hi" -> "डिस्कनेक्टेड"
                "zh" -> "未连接"
                "ko" -> "연결 안 됨"
                "ja" -> "未接続"
                "pt" -> "DESCONECTADO"
                "pt-rBR" -> "DESCONECTADO"
                "nl" -> "VERBONDEN VERBROKEN"
                "pl" -> "ROZŁĄCZONO"
                "uk" -> "ВІДКЛЮЧЕНО"

                else -> "O‘CHIRILGAN"
            }
        }

        statusText.text = status

        if (!isVpnOn) {

            timerText.text = when(currentLanguage) {

                "ru" -> "Время работы: 00:00:00"
                "en" -> "Running time: 00:00:00"
                "tr" -> "Çalışma süresi: 00:00:00"
                "ar" -> "وقت التشغيل: 00:00:00"
                "de" -> "Laufzeit: 00:00:00"
                "fr" -> "Temps de fonctionnement : 00:00:00"
                "es" -> "Tiempo de funcionamiento: 00:00:00"
                "it" -> "Tempo di funzionamento: 00:00:00"
                "hi" -> "चलने का समय: 00:00:00"
                "zh" -> "运行时间：00:00:00"
                "ko" -> "작동 시간: 00:00:00"
                "ja" -> "稼働時間：00:00:00"
                "pt" -> "Tempo de funcionamento: 00:00:00"
                "pt-rBR" -> "Tempo de funcionamento: 00:00:00"
                "nl" -> "Werktijd: 00:00:00"
                "pl" -> "Czas działania: 00:00:00"
                "uk" -> "Час роботи: 00:00:00"

                else -> "00:00:00"
            }
        }
    }

    /**
     * Lets the user pick NL, UZ or UZ2, stored as selected_server in calvolio_settings. startVpn
     * reads it only on the next start, but the traffic loop reads it every tick, so a change while
     * connected changes how usage is counted. An unknown stored value checks the first entry.
     */
    private fun showServerDialog() {
        val prefs = getSharedPreferences("calvolio_settings", MODE_PRIVATE)
        val selectedServer = prefs.getString("selected_server", "NL") ?: "NL"

        val checked = when (selectedServer) {
            "UZ" -> 1
            "UZ2" -> 2
            else -> 0
        }

        val title = when (currentLanguage) {
            "ru" -> "Выбор сервера"
            "en" -> "Server selection"
            "tr" -> "Sunucu seçimi"
            "ar" -> "اختيار الخادم"
            "de" -> "Serverauswahl"
            "fr" -> "Sélection du serveur"
            "es" -> "Selección de servidor"
            "it" -> "Selezione server"
            "hi" -> "सर्वर चयन"
            "zh" -> "选择服务器"
            "ko" -> "서버 선택"
            "ja" -> "サーバー選択"
            "pt" -> "Seleção de servidor"
            "pt-rBR" -> "Seleção de servidor"
            "nl" -> "Server selecteren"
            "pl" -> "Wybór serwera"
            "uk" -> "Вибір сервера"
            else -> "Server tanlash"
        }

        val servers = arrayOf(
            "🇳🇱 Niderlandiya",
            "🇺🇿 O‘zbekiston 1",
            "🇺🇿 O‘zbekiston 2"
        )

        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(servers, checked) { dialog, which ->
                val selected = when (which) {
                    1 -> "UZ"
                    2 -> "UZ2"
                    else -> "NL"
                }
                val displayName = when (which) {
                    1 -> "🇺🇿 O‘zbekiston 1"
                    2 -> "🇺🇿 O‘zbekiston 2"
                    else -> "🇳🇱 Niderlandiya"
                }

                prefs.edit()
                    .putString("selected_server", selected)
                    .apply()

                serverButton.text = displayName
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Restarts the ring polling loop each time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()
        plasmaAnimationLoop?.let { loop ->
            findViewById<ViewGroup>(R.id.powerContainer).post(loop)
        }
    }

    /**
     * Removes the polling loop first so it cannot restart the animation after it is stopped.
     */
    override fun onStop() {
        plasmaAnimationLoop?.let { loop ->
            findViewById<ViewGroup>(R.id.powerContainer).removeCallbacks(loop)
        }
        plasmaRing.stopAnimation()
        super.onStop()
    }

    /**
     * Cancels the traffic loop and the handshake timeout, then shuts down the executor, which
     * drops queued jobs and interrupts a running one.
     */
    override fun onDestroy() {
        handler.removeCallbacks(timerRunnable)
        handler.removeCallbacks(vpnHandshakeTimeout)
        vpnExecutor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Request code that ties the VPN permission result in onActivityResult to the prepare call
         * in the click handler.
         */
        private const val REQUEST_VPN_PERMISSION = 1001
    }


}
