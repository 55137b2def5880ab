/*
 * Draws a continuously spinning glowing ring. It starts its own frame loop from init. Each frame
 * draws two outlines, twelve pulsing dots and eight arcs, all offset by angle. It then advances
 * angle by 0.8 degrees and requests the next animation frame. It has no stop method.
 */
package com.calvolio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class RingAnimationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var angle: Float = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The first color repeats at the end, so with i % 6 dots 0 and 11, which sit side by side,
     * share the same green; the arcs use (i + 1) % 6.
     */
    private val colors = intArrayOf(
        Color.rgb(0, 255, 180),
        Color.rgb(0, 220, 255),
        Color.rgb(0, 120, 255),
        Color.rgb(150, 70, 255),
        Color.rgb(255, 70, 220),
        Color.rgb(0, 255, 180)
    )

    init {
        // Shadow layers on shapes draw under hardware acceleration only from API 28, so the view
        // draws in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // Starts the loop on construction; after that, onDraw requests every following frame.
        postInvalidateOnAnimation()
    }

    /**
     * Converts dp to pixels by screen density; for example, 3 dp at density 2.0 is 6 px.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f
        // Half the shorter side; the outlines are inset by 18 dp and 5 dp and the arcs by 9 dp, so
        // strokes and glows stay inside the view.
        val radius = min(width, height) / 2f

        // Внешнее мягкое кольцо.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(3f)
        paint.color = Color.rgb(0, 255, 190)
        paint.setShadowLayer(dp(9f), 0f, 0f, Color.rgb(0, 255, 190))
        canvas.drawCircle(cx, cy, radius - dp(18f), paint)

        // Холодный внутренний контур.
        paint.strokeWidth = dp(2.5f)
        paint.color = Color.rgb(0, 170, 255)
        paint.setShadowLayer(dp(12f), 0f, 0f, Color.rgb(0, 140, 255))
        canvas.drawCircle(cx, cy, radius - dp(5f), paint)

        paint.style = Paint.Style.FILL
        // The outline shadow is cleared, though each dot then sets its own.
        paint.clearShadowLayer()

        // 12 пульсирующих искр на орбите.
        val dotR = dp(4.5f)
        val orbit = radius - dp(11f)
        // 12 dots at 30-degree steps fill the circle.
        for (i in 0 until 12) {
            val a = angle + i * 30f
            val rad = Math.toRadians(a.toDouble())
            val x = cx + cos(rad).toFloat() * orbit
            val y = cy + sin(rad).toFloat() * orbit
            val c = colors[i % colors.size]
            paint.color = c
            paint.setShadowLayer(dp(10f), 0f, 0f, c)
            // Using angle*2 makes each dot pulse twice per turn, between 55% and 100% of dotR.
            val pulse = (sin(Math.toRadians((angle * 2 + i * 30f).toDouble())).toFloat() + 1f) / 2f
            canvas.drawCircle(x, y, dotR * (0.55f + pulse * 0.45f), paint)
        }

        // Восемь вращающихся дуг.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(5f)
        for (i in 0 until 8) {
            // Eight 17-degree arcs at 45-degree steps leave 28-degree gaps.
            val start = angle + i * 45f
            paint.color = colors[(i + 1) % colors.size]
            paint.setShadowLayer(dp(8f), 0f, 0f, paint.color)
            canvas.drawArc(
                cx - radius + dp(9f),
                cy - radius + dp(9f),
                cx + radius - dp(9f),
                cy + radius - dp(9f),
                start,
                17f,
                false,
                paint
            )
        }

        angle += 0.8f
        // Keeps angle within 0 to 360; one full turn takes 450 frames.
        if (angle >= 360f) angle -= 360f
        postInvalidateOnAnimation()
    }
}
