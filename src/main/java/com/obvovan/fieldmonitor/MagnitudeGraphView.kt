/*
 * A custom View that draws a rolling line chart of the newest magnitude samples. Assigning values
 * trims the list and requests a redraw. onDraw then paints a background and grid, and after that
 * either a waiting message or an auto-scaled line with a min..max label in uT. One Paint and one
 * Path are reused on every draw, so each section sets its style, width and colour before drawing.
 */
package com.obvovan.fieldmonitor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.util.Locale
import kotlin.math.abs

internal class MagnitudeGraphView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    var values: List<Double> = emptyList()
        set(value) {
            // Only the newest MAX_POINTS entries are kept: assigning 120 samples keeps the last
            // 90.
            field = value.takeLast(MAX_POINTS)
            invalidate()
        }

    init {
        minimumHeight = 96
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        val height = height.toFloat()
        // Before layout, or at a near-zero size, nothing is drawn.
        if (width <= 2f || height <= 2f) return
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(8, 18, 22)
        canvas.drawRoundRect(0f, 0f, width, height, 18f, 18f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = Color.argb(70, 180, 210, 214)
        // Steps 1 to 3 draw three grid lines at one quarter, one half and three quarters of the
        // height.
        for (step in 1 until 4) {
            val y = height * step / 4f
            canvas.drawLine(0f, y, width, y, paint)
        }

        // A line needs at least two points; with fewer, only the background, grid and message are
        // drawn.
        if (values.size < 2) {
            paint.style = Paint.Style.FILL
            paint.textSize = 13f * resources.displayMetrics.scaledDensity
            paint.color = Color.rgb(165, 184, 188)
            canvas.drawText("waiting for magnetic samples", 16f, height / 2f, paint)
            return
        }

        val minValue = values.minOrNull() ?: return
        val maxValue = values.maxOrNull() ?: minValue
        // A flat series would divide by zero, so the spread becomes 1.0: all samples at 50.0
        // normalize to 0 and draw along the bottom.
        val spread = (maxValue - minValue).takeIf { abs(it) > 0.001 } ?: 1.0
        val top = 14f
        val bottom = height - 14f
        val usableHeight = bottom - top
        // The points span the full width: 90 points on an 890 px view give an xStep of 10 px.
        val xStep = if (values.size <= 1) 0f else width / (values.size - 1)
        path.reset()
        values.forEachIndexed { index, value ->
            val x = index * xStep
            // With min 40 and max 60, a value of 50 maps to 0.5 and is drawn halfway between the
            // 14 px top and bottom margins.
            val normalized = ((value - minValue) / spread).coerceIn(0.0, 1.0).toFloat()
            val y = bottom - normalized * usableHeight
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = Color.rgb(125, 238, 238)
        canvas.drawPath(path, paint)

        paint.strokeWidth = 1.5f
        paint.color = Color.argb(180, 255, 255, 255)
        // This vertical line at the right edge sits at the newest sample's x position.
        canvas.drawLine(width - 1f, top, width - 1f, bottom, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = 11f * resources.displayMetrics.scaledDensity
        paint.color = Color.rgb(165, 184, 188)
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        val label = "${"%.1f".format(Locale.US, minValue)}..${"%.1f".format(Locale.US, maxValue)} uT"
        canvas.drawText(label, 12f, height - 10f, paint)
    }

    companion object {
        private const val MAX_POINTS = 90
    }
}
