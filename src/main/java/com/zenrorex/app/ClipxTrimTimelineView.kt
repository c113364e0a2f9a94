/*
 * Draws a trim timeline as a rounded track filled with evenly spaced thumbnail bitmaps. Outside
 * the selected range the track is dimmed, and the selection is outlined with a grab handle at each
 * edge. setVideo stores the duration, the range and the thumbnails, and recycles the previous
 * thumbnails first. onDraw and onTouchEvent convert between milliseconds and x using the same
 * margin and usable width. On touch down the nearer handle is picked; moves and the final up then
 * reposition it and report start, end and handle index through onSelectionChanged.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class ClipxTrimTimelineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val turquesa = Color.rgb(20, 190, 172)
    private val alto get() = height.toFloat()
    private val margen get() = 16f * resources.displayMetrics.density
    /**
     * Kept at least 1 so the conversions between milliseconds and x never divide by zero on a
     * zero-width view.
     */
    private val anchoUtil get() = (width - margen * 2f).coerceAtLeast(1f)
    private var total = 0L
    private var inicio = 0L
    private var fin = 0L
    /**
     * Handle being dragged: 0 none, 1 start, 2 end.
     */
    private var activo = 0
    /**
     * Owned by this view from setVideo on, and recycled by releaseFrames.
     */
    private var frames: List<Bitmap?> = emptyList()
    var onSelectionChanged: ((Long, Long, Int) -> Unit)? = null

    fun setVideo(duration: Long, start: Long, end: Long, thumbs: List<Bitmap?>) {
        // Recycles the earlier thumbnails before taking the new list, so bitmaps passed in a
        // previous call must not be used again.
        releaseFrames()
        total = duration
        inicio = start
        fin = end
        frames = thumbs
        invalidate()
    }

    fun releaseFrames() {
        // Skips null and already recycled entries, so calling it twice is harmless.
        frames.forEach { if (it?.isRecycled == false) it.recycle() }
        frames = emptyList()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = margen
        val right = width - margen
        val top = 12f
        val bottom = alto - top
        paint.color = Color.rgb(42, 54, 60)
        canvas.drawRoundRect(RectF(left, top, right, bottom), 10f, 10f, paint)
        if (frames.isNotEmpty()) {
            // Each thumbnail gets an equal slice, scaled from the whole bitmap; for example 300 px
            // of usable width and 10 frames gives 30 px each.
            val w = anchoUtil / frames.size
            frames.forEachIndexed { i, b ->
                if (b?.isRecycled == false) {
                    paint.color = Color.WHITE
                    val r = RectF(left + i * w, top, left + (i + 1) * w, bottom)
                    canvas.drawBitmap(b, Rect(0, 0, b.width, b.height), r, paint)
                }
            }
        }
        // Without a duration only the track and thumbnails are drawn.
        if (total <= 0) return
        val sx = xPara(inicio)
        val ex = xPara(fin)
        paint.color = 0xAA000000.toInt()
        canvas.drawRect(left, top, sx, bottom, paint)
        canvas.drawRect(ex, top, right, bottom, paint)
        paint.color = turquesa
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f * resources.displayMetrics.density
        canvas.drawRect(sx, top, ex, bottom, paint)
        paint.style = Paint.Style.FILL
        val radio = 7f * resources.displayMetrics.density
        // Handles are centred on the selection edges, 14 dp wide, and stick out 3 px above and
        // below the track.
        canvas.drawRoundRect(RectF(sx - radio, top - 3f, sx + radio, bottom + 3f), 6f, 6f, paint)
        canvas.drawRoundRect(RectF(ex - radio, top - 3f, ex + radio, bottom + 3f), 6f, 6f, paint)
        paint.color = Color.rgb(7, 30, 32)
        paint.strokeWidth = 2f * resources.displayMetrics.density
        canvas.drawLine(sx, alto * 0.4f, sx, alto * 0.6f, paint)
        canvas.drawLine(ex, alto * 0.4f, ex, alto * 0.6f, paint)
    }
    /**
     * Example: margin 16, usable width 300 and total 10000 ms turn 2500 ms into 16 + 0.25 × 300 =
     * 91.
     */
    private fun xPara(ms: Long) = margen + (ms.toFloat() / total.coerceAtLeast(1L)) * anchoUtil
    /**
     * Inverse of xPara, clamped to 0..total so a drag past the track stops at its ends; with the
     * same numbers x 91 gives 2500 ms.
     */
    private fun msPara(x: Float) = (((x - margen) / anchoUtil).coerceIn(0f, 1f) * total).toLong()
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no duration there is nothing to drag, so touches are not consumed.
        if (total <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val ds = abs(event.x - xPara(inicio))
                val de = abs(event.x - xPara(fin))
                // Ties, including both handles at the same spot, pick the start handle.
                activo = if (ds <= de) 1 else 2
                return true
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (activo == 0) return false
                val ms = msPara(event.x)
                // Handles may meet but never cross: start stays within 0..fin and end within
                // inicio..total.
                if (activo == 1) inicio = ms.coerceIn(0L, fin) else fin = ms.coerceIn(inicio, total)
                invalidate()
                onSelectionChanged?.invoke(inicio, fin, activo)
                // The up event still applies and reports the final position before the handle is
                // released.
                if (event.actionMasked == MotionEvent.ACTION_UP) activo = 0
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture stops the drag without a further report.
                activo = 0
                return true
            }
        }
        return true
    }
}
