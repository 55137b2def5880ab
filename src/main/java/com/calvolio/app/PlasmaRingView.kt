/*
 * Draws an animated neon ring that redraws itself while running. Each onDraw paints an outer ring,
 * a dotted spark circle and arc segments, then the smoke, vortices and stars inside. It finishes
 * with a dark center and an inner outline, advances phase and posts the next frame. startAnimation
 * and stopAnimation switch running and visibility. Once running is false, onDraw returns before
 * rescheduling, which ends the loop. The two Paint objects are shared by every layer, so each
 * layer sets shader, style and shadow before drawing.
 */
package com.calvolio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class PlasmaRingView(context: Context) : View(context) {

    /**
     * Used by most layers; any state one layer leaves behind (shader, shadow, stroke) would carry
     * into the next draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used only in drawSmoke, for the backdrop gradient and the vortex blobs; its shader is
     * replaced on every use.
     */
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)

    private var running = false
    private var phase = 0f

    init {
        // Software drawing, as in RingAnimationView, so the setShadowLayer glows on circles and
        // arcs are rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isClickable = false
        isFocusable = false
    }

    fun startAnimation() {
        // A second start while running does nothing, so only one redraw chain exists.
        if (running) return
        running = true
        visibility = VISIBLE
        invalidate()
    }

    fun stopAnimation() {
        // With running false, onDraw returns early and posts no further frame; the phase reset
        // makes the next start begin from the initial pose.
        running = false
        phase = 0f
        visibility = INVISIBLE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning here also skips the reschedule at the end, so a stopped or zero-sized view
        // posts no next frame.
        if (!running || width <= 0 || height <= 0) return

        val cx = width / 2f
        val cy = height / 2f
        // Leaves room outside r for the sparks at r+8 and the arcs at r+18. Example: a 400x300
        // view gives r = 126, arcs at 144, within the 150 half-height.
        val r = min(width, height) * 0.42f

        // Тонкая внешняя неоновая трасса.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3.5f
        paint.color = Color.rgb(0, 190, 255)
        paint.alpha = 240
        paint.setShadowLayer(20f, 0f, 0f, Color.rgb(0, 150, 255))
        canvas.drawCircle(cx, cy, r, paint)
        paint.clearShadowLayer()

        // Мелкие искры по радиусу.
        paint.style = Paint.Style.FILL
        paint.shader = null
        for (i in 0 until 96) {
            // 96 dots spaced 3.75 degrees apart fill 360 degrees; phase*20 turns the whole circle
            // 0.24 degrees per frame.
            val a = Math.toRadians((i * 3.75) + phase * 20.0)
            val pr = r + 8f
            val x = cx + cos(a).toFloat() * pr
            val y = cy + sin(a).toFloat() * pr
            paint.color = Color.rgb(40, 210, 255)
            // Every sixth dot (16 of 96) is larger and brighter.
            paint.alpha = if (i % 6 == 0) 230 else 145
            canvas.drawCircle(x, y, if (i % 6 == 0) 2.5f else 1.2f, paint)
        }

        // Рваные неоновые рукава.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND

        for (i in 0 until 24) {
            // 24 segments 15 degrees apart; phase*42 turns them 0.504 degrees per frame, about
            // twice as fast as the dots.
            val start = (i * 15f) + phase * 42f
            // The i % 5 test comes first, so i = 15 gets the long 24-degree sweep, while i = 3, 6
            // and 9 get 14.
            val sweep = when {
                i % 5 == 0 -> 24f
                i % 3 == 0 -> 14f
                else -> 7f
            }
            paint.strokeWidth = if (i % 5 == 0) 4.5f else 2.5f
            paint.color = if (i % 5 == 0) Color.WHITE else Color.rgb(0, 185, 255)
            paint.alpha = if (i % 5 == 0) 240 else 180
            paint.setShadowLayer(if (i % 5 == 0) 14f else 7f, 0f, 0f, Color.rgb(0, 160, 255))
            val rr = r + 18f
            canvas.drawArc(cx - rr, cy - rr, cx + rr, cy + rr, start, sweep, false, paint)
            // Cleared on each pass so the smoke blobs, which draw with paint and set no shadow,
            // get none.
            paint.clearShadowLayer()
        }

        // Дым, вихри и искры внутри кольца.
        drawSmoke(canvas, cx, cy, r)

        // Тёмный центр кольца.
        paint.shader = RadialGradient(
            cx, cy, r * 0.53f,
            intArrayOf(
                Color.argb(245, 2, 17, 32),
                Color.argb(230, 2, 18, 35),
                Color.argb(80, 0, 30, 55),
                Color.argb(0, 0, 40, 80)
            ),
            floatArrayOf(0f, 0.68f, 0.90f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.style = Paint.Style.FILL
        // Drawn after the smoke so it covers the blobs within 0.56r; the gradient radius is 0.53r,
        // and CLAMP fills the outer band with the last, transparent stop.
        canvas.drawCircle(cx, cy, r * 0.56f, paint)
        paint.shader = null

        // След-контур вокруг центра.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.rgb(0, 170, 255)
        paint.alpha = 170
        paint.setShadowLayer(12f, 0f, 0f, Color.rgb(0, 170, 255))
        canvas.drawCircle(cx, cy, r * 0.55f, paint)
        paint.clearShadowLayer()

        // At 0.012 per frame, phase grows by about 0.72 per second at 16 ms frames.
        phase += 0.012f
        // The next frame is scheduled only from here, so drawing drives the animation.
        postInvalidateDelayed(16)
    }


    /**
     * Draws three layers in the band between the dark center and the outer ring, over a soft
     * backdrop gradient. Angles in this method are radians passed straight to cos and sin, unlike
     * the degree values in onDraw.
     */
    private fun drawSmoke(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Облако из множества градиентных пятен без blur-маски.
        glow.style = Paint.Style.FILL
        // Transparent out to 0.48 of 0.88r and most opaque at 0.76 of it (about 0.67r), which puts
        // the brightest band where the blobs orbit.
        glow.shader = RadialGradient(
            cx, cy, r * 0.88f,
            intArrayOf(
                Color.argb(0, 0, 100, 255),
                Color.argb(0, 0, 120, 255),
                Color.argb(80, 0, 160, 255),
                Color.argb(150, 0, 130, 255),
                Color.argb(50, 0, 80, 255),
                Color.argb(0, 0, 30, 100)
            ),
            floatArrayOf(0f, 0.48f, 0.60f, 0.76f, 0.91f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, r * 0.92f, glow)

        // Пушистое облако из большого количества полупрозрачных пятен.
        for (i in 0 until 150) {
            val base = i.toFloat() * 2.399f
            val orbitJitter = sin(phase * 4.0 + i * 0.71).toFloat()
            val radialJitter = cos(phase * 2.8 + i * 1.17).toFloat()
            // Even blobs turn one way and odd blobs the other, at speeds from 0.65 (i % 9 = 0) to
            // 0.93 (i % 9 = 8) radians per unit of phase.
            val a = base + (if (i % 2 == 0) 1f else -1f) * phase * (0.65f + (i % 9) * 0.035f)

            // Расстояние пятна от центра с небольшим дрожанием.
            val lift = (0.66f + (i % 17) * 0.012f + orbitJitter * 0.035f) * r
            val x = cx + cos(a).toFloat() * lift + radialJitter * r * 0.025f
            val y = cy + sin(a).toFloat() * lift + orbitJitter * r * 0.025f

            val size = r * (0.075f + (i % 8) * 0.010f)
            // (sin + 1) * 0.5 maps sin into 0..1, so alpha ranges from 65 to 185.
            val alpha = (65 + ((sin(phase * 8.0 + i * 0.47) + 1.0) * 0.5 * 120).toInt())

            paint.style = Paint.Style.FILL
            // Each blob needs its own gradient, because the gradient's center must be the blob's
            // position.
            paint.shader = RadialGradient(
                x, y, size,
                intArrayOf(
                    Color.argb(alpha, 120, 235, 255),
                    Color.argb((alpha * 0.82f).toInt(), 40, 205, 255),
                    Color.argb((alpha * 0.42f).toInt(), 0, 130, 255),
                    Color.argb(0, 0, 50, 255)
                ),
                floatArrayOf(0f, 0.32f, 0.70f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(x, y, size, paint)
        }

        // Тугие светящиеся вихри.
        for (i in 0 until 65) {
            val dir = if (i % 2 == 0) 1f else -1f
            // Alternate vortices turn in opposite directions at 1.9 radians per unit of phase.
            val a = i * 0.58f + dir * phase * 1.9f
            // The radius breathes between 0.645r and 0.715r.
            val ring = (0.68f + sin(phase * 5.0 + i * 0.63).toFloat() * 0.035f) * r
            val x = cx + cos(a).toFloat() * ring
            val y = cy + sin(a).toFloat() * ring
            val size = r * (0.075f + (i % 5) * 0.018f)

            glow.shader = RadialGradient(
                x, y, size,
                intArrayOf(
                    Color.argb(210, 100, 240, 255),
                    Color.argb(145, 30, 205, 255),
                    Color.argb(60, 0, 130, 255),
                    Color.argb(0, 0, 50, 255)
                ),
                floatArrayOf(0f, 0.30f, 0.68f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(x, y, size, glow)
        }

        // Маленькие звёздочки и крупные яркие искры.
        paint.shader = null
        paint.style = Paint.Style.FILL
        for (i in 0 until 180) {
            // Star speeds step from 1.0 to 1.72 radians per unit of phase by i % 7, so the stars
            // drift apart from each other.
            val a = i * 2.399f + phase * (1.0f + (i % 7) * 0.12f)
            // The radius ranges from 0.59r to 0.876r (i % 23 = 22).
            val radial = 0.59f + (i % 23) * 0.013f
            val x = cx + cos(a).toFloat() * r * radial
            val y = cy + sin(a).toFloat() * r * radial
            val twinkle = ((sin(phase * 12.0 + i * 0.91) + 1.0) * 0.5).toFloat()

            paint.color = if (i % 15 == 0) Color.WHITE else Color.rgb(60, 215, 255)
            // Every fifteenth star (12 of 180) is a steady bright white spark; the rest twinkle
            // between alpha 70 and 200.
            paint.alpha = if (i % 15 == 0) 245 else (70 + twinkle * 130).toInt()
            paint.setShadowLayer(if (i % 15 == 0) 10f else 3f, 0f, 0f, Color.rgb(0, 180, 255))
            canvas.drawCircle(x, y, if (i % 15 == 0) 2.4f else 0.7f + twinkle * 1.1f, paint)
            paint.clearShadowLayer()
        }

        paint.shader = null
    }
}
