/*
 * Acts as the entry screen. If the stored setup_complete flag is set, it forwards straight to
 * MainActivity and finishes before inflating any layout. Otherwise it shows six region buttons
 * that share one listener. The listener treats every button alike: it vibrates for 55 ms, plays a
 * press animation, then opens RegisterActivity and finishes.
 */
package com.calvolio.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class RegionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("calvolio", MODE_PRIVATE)
        if (prefs.getBoolean("setup_complete", false)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_region)

        val listener = View.OnClickListener { v ->
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // VibrationEffect exists from API 26; older devices fall back to the deprecated
            // millisecond call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(55, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(55)
            }

            // Shrinks to 94% over 80 ms; the end action restores full size over 100 ms.
            v.animate()
                .scaleX(0.94f)
                .scaleY(0.94f)
                .setDuration(80)
                .withEndAction {
                    v.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(100)
                        .start()

                    // This runs in the end action, so navigation waits for the 80 ms press-down.
                    // finish removes this screen from the back stack; a second tap's end action
                    // then opens nothing.
                    if (isFinishing) return@withEndAction
                    startActivity(Intent(this, RegisterActivity::class.java))
                    finish()
                }.start()
        }

        // Each of the six ids must exist in activity_region, or findViewById returns null and the
        // call throws.
        listOf(
            R.id.regionUz,
            R.id.regionRu,
            R.id.regionKz,
            R.id.regionTr,
            R.id.regionDe,
            R.id.regionNl
        ).forEach { id ->
            findViewById<View>(id).setOnClickListener(listener)
        }
    }
}
