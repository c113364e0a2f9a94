/*
 * Draws a horizontal strip with one coloured bar per sample and a playhead, and lets the user drag
 * to seek. The owner sets datos, desdeMs, hastaMs and posicionMs. onDraw maps posicionMs onto the
 * strip, while onTouchEvent maps a touch x back to a time, stores it and reports it through
 * onSeek.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import java.util.Locale

class ClipxRostrosTimelineView(c: Context) : View(c) {
    data class Muestra(val ms: Long, val estado: Int)
    /**
     * These are plain fields with no setters, so a caller must call invalidate after changing
     * them.
     */
    var datos: List<Muestra> = emptyList(); var posicionMs: Long = 0L; var desdeMs: Long = 0L; var hastaMs: Long = 1L
    var onSeek: ((Long) -> Unit)? = null
    private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val d = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val l = 12f * d; val r = width - 12f * d; val top = 24f * d; val bottom = 53f * d
        p.color = Color.WHITE; p.textSize = 12f * resources.displayMetrics.scaledDensity
        canvas.drawText("ETAPA 8D · PRESENCIA Y DETALLE OCULAR", l, 16f * d, p)
        p.color = Color.rgb(65,73,79)
        canvas.drawRoundRect(l, top, r, bottom, 5f * d, 5f * d, p)
        if (datos.isNotEmpty()) {
            // Every sample gets an equal-width bar, and its ms value plays no part in where it is
            // placed.
            val anchoBarra = (r - l) / datos.size
            datos.forEachIndexed { i, m ->
                p.color = when (m.estado) {
                    2 -> Color.rgb(20, 190, 172)
                    1 -> Color.rgb(245, 177, 63)
                    else -> Color.rgb(105, 113, 121)
                }
                canvas.drawRect(l + i * anchoBarra + .5f, top + 1f, l + (i + 1) * anchoBarra - .5f, bottom - 1f, p)
            }
        }
        // maxOf guards against a zero or negative span; for example, 1500 ms into a 0..3000 range
        // puts the playhead at the middle.
        val fr = ((posicionMs - desdeMs).toFloat() / maxOf(hastaMs - desdeMs, 1L)).coerceIn(0f, 1f)
        val x = l + fr * (r - l)
        p.color = Color.WHITE; p.strokeWidth = 2f * d
        canvas.drawLine(x, top - 4f * d, x, bottom + 4f * d, p)
        p.textSize = 10f * resources.displayMetrics.scaledDensity
        canvas.drawText(String.format(Locale.US, "%.1f s", desdeMs / 1000.0), l, 70f * d, p)
        val fin = String.format(Locale.US, "%.1f s", hastaMs / 1000.0)
        canvas.drawText(fin, r - p.measureText(fin), 70f * d, p)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false when there is no data lets the gesture pass to other views.
        if (datos.isEmpty()) return false
        // Other actions, such as cancel, are consumed without seeking.
        if (e.actionMasked != MotionEvent.ACTION_DOWN && e.actionMasked != MotionEvent.ACTION_MOVE && e.actionMasked != MotionEvent.ACTION_UP) return true
        val l = 12f * d
        // Uses the same 12dp insets as onDraw, so touching the playhead maps back to its time.
        val fr = ((e.x - l) / maxOf(width - l * 2f, 1f)).coerceIn(0f, 1f)
        posicionMs = desdeMs + ((hastaMs - desdeMs) * fr).toLong()
        onSeek?.invoke(posicionMs); invalidate(); return true
    }
}
