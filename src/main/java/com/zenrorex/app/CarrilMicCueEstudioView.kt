/*
 * Draws a timeline lane. The top strip holds an ON/OFF toggle, a label and two insert buttons;
 * below it, clips are scaled from milliseconds to pixels, with a playhead line drawn over them.
 * ACTION_DOWN hit-tests the strip or a clip, snapshots that clip's values and picks a drag mode.
 * ACTION_MOVE then edits the chosen Instancia in place, always measured from that snapshot, and
 * ACTION_UP or ACTION_CANCEL clears the drag state. The lists and flags come from outside through
 * setters that redraw, and every user action is reported back through the on* callbacks.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Carril MIC CUE de la cinta del Estudio.
 * Los botones +1 y +2 insertan clips; permite arrastrar
 * inicio/final, mover clips y ajustar su Fade Out.
 */
class CarrilMicCueEstudioView(context: Context) : View(context) {
    /**
     * The lane spans 0..totalMs across the full width. With a 1000 px width, 450_000 ms maps to 500 px.
     */
    private val totalMs = EstudioSonideroActivity.DURACION_MAXIMA_MS
    private val densidad = resources.displayMetrics.density

    private fun dp(v: Float) = v * densidad

    /**
     * inicioMs..finMs is the trimmed window of a source that lasts duracionOriginalMs, and
     * posicionMs is where that window starts on the lane; for example, original 8000, inicio 1000
     * and fin 5000 give a duracionMs of 4000.
     */
    data class Instancia(
        val tipo: Int,
        val duracionOriginalMs: Long,
        var posicionMs: Long,
        var inicioMs: Long = 0L,
        var finMs: Long = duracionOriginalMs,
        var fadeOutMs: Long = 0L,
        var fadeInMs: Long = 0L
    ) { val duracionMs: Long get() = finMs - inicioMs }

    /**
     * These setters redraw only when a whole value is assigned, so the in-place edits made while
     * dragging call invalidate themselves.
     */
    var clips: List<Instancia> = emptyList(); set(v) { field = v; invalidate() }
    var cabezalMs = 0L; set(v) { field = v; invalidate() }
    var encendido = false; set(v) { field = v; invalidate() }
    /**
     * -1 means no selection, and the selection is highlighted only while encendido is true.
     */
    var seleccionado = -1; set(v) { field = v; invalidate() }

    var onInsertar: ((Int) -> Unit)? = null
    var onToggle: (() -> Unit)? = null
    var onSeleccionar: ((Int) -> Unit)? = null
    var onCambiar: (() -> Unit)? = null
    var onRestaurar: ((Int) -> Unit)? = null

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var movio = false
    /**
     * These values are captured on ACTION_DOWN, and every move is applied to them from scratch, so
     * rounding in ms() never builds up across events.
     */
    private var inicialX = 0f; private var inicialPos = 0L; private var inicialIn = 0L
    private var inicialOut = 0L; private var inicialFade = 0L
    // disparo: 0 ninguno, 1 mover, 2 recortar inicio, 3 recortar final, 4 fade out
    private var indice = -1; private var disparo = 0
    /**
     * Time and x of the previous clip tap, used to detect a double tap.
     */
    private var ultimoTap = 0L; private var ultimoX = 0f

    /**
     * x() and ms() are inverse linear maps; ms() is also applied to pixel deltas, and it clamps
     * width to 1 so it never divides by zero before layout.
     */
    private fun x(ms: Long) = width.toFloat() * ms / totalMs
    private fun ms(px: Float) = ((px / width.coerceAtLeast(1)) * totalMs).toLong()

    /**
     * Returns true so a tap on ACTION_UP without a drag counts as handled.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.rgb(9, 12, 15))
        p.style = Paint.Style.STROKE; p.strokeWidth = dp(1f); p.color = Color.rgb(47, 55, 57)
        c.drawRect(dp(.5f), dp(.5f), width - dp(.5f), height - dp(.5f), p); p.style = Paint.Style.FILL

        p.color = if (encendido) Color.rgb(19, 172, 148) else Color.rgb(66, 73, 76)
        c.drawRoundRect(RectF(dp(4f), dp(3f), dp(48f), dp(25f)), dp(5f), dp(5f), p)
        p.color = Color.WHITE; p.textSize = dp(11f); p.textAlign = Paint.Align.CENTER
        c.drawText(if (encendido) "ON" else "OFF", dp(26f), dp(18f), p)
        p.textAlign = Paint.Align.LEFT; c.drawText("MIC CUE 1 + 2", dp(56f), dp(18f), p)

        for (i in 1..2) {
            // Button +1 ends 52 dp from the right and +2 ends 4 dp from it; each is 44 dp wide,
            // which matches the 100 dp and 52 dp touch bounds used in onTouchEvent.
            val right = width - dp(if (i == 1) 52f else 4f)
            val r = RectF(right - dp(44f), dp(3f), right, dp(25f))
            p.color = if (encendido) Color.rgb(80, 64, 27) else Color.rgb(37, 40, 43)
            c.drawRoundRect(r, dp(5f), dp(5f), p)
            p.color = if (encendido) Color.rgb(255, 197, 56) else Color.GRAY
            p.textAlign = Paint.Align.CENTER; c.drawText("+$i", r.centerX(), dp(18f), p)
        }

        clips.forEachIndexed { i, it ->
            val l = x(it.posicionMs); val r = x((it.posicionMs + it.duracionMs).coerceAtMost(totalMs))
            // Clips that start at or beyond totalMs, or that have no duration, are not drawn.
            if (r <= l) return@forEachIndexed
            val top = dp(30f); val bot = height - dp(4f)
            p.color = if (!encendido) Color.rgb(44, 45, 46) else if (i == seleccionado) Color.rgb(120, 83, 24) else Color.rgb(82, 61, 27)
            c.drawRoundRect(RectF(l, top, r, bot), dp(3f), dp(3f), p)
            p.color = if (encendido) Color.rgb(255, 197, 56) else Color.rgb(72, 73, 74)
            p.strokeWidth = dp(1f)
            // One bar for every 3 dp of clip width, never fewer than one.
            val paso = dp(3f); val barras = Math.max(1, ((r - l) / paso).toInt())
            val mid = (top + bot) / 2f
            for (b in 0 until barras) {
                // The fake waveform is deterministic: |sin| scaled into 0.14..0.86 of 41% of the
                // body height, offset by tipo*11, so clips of the same tipo always draw the same
                // shape.
                val alt = ((Math.abs(Math.sin((b + it.tipo * 11) * 1.37)) * .72) + .14).toFloat() * (bot - top) * .41f
                val xx = l + (b + .5f) / barras * (r - l)
                c.drawLine(xx, mid - alt, xx, mid + alt, p)
            }
            p.textAlign = Paint.Align.LEFT; p.textSize = dp(8f); c.drawText("CUE ${it.tipo}", l + dp(2f), bot - dp(2f), p)
            if (encendido && i == seleccionado) {
                p.color = Color.WHITE
                c.drawRect(l, top, l + dp(3f), bot, p); c.drawRect(r - dp(3f), top, r, bot, p)
                p.color = Color.rgb(255, 197, 56)
                // The fade handle sits fadeOutMs to the left of the clip end and never goes past
                // its left edge.
                val fx = (r - x(it.fadeOutMs)).coerceAtLeast(l)
                c.drawCircle(fx, top + dp(2f), dp(3f), p)
            }
        }
        p.color = Color.rgb(255, 205, 98); p.strokeWidth = dp(1.2f)
        val cx = x(cabezalMs); c.drawLine(cx, 0f, cx, height.toFloat(), p)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Taps in the 28 dp top strip are always consumed; the toggle works in either
                // state, but inserting needs encendido.
                if (e.y < dp(28f)) {
                    if (e.x <= dp(52f)) onToggle?.invoke()
                    else if (e.x >= width - dp(100f) && encendido) onInsertar?.invoke(if (e.x < width-dp(52f)) 1 else 2)
                    return true
                }
                if (!encendido) return true
                // Searching from the last index lets the clip drawn on top win, and each edge gets
                // 7 dp of slack; y is not checked.
                val hit = clips.indices.reversed().firstOrNull { i -> e.x >= x(clips[i].posicionMs) - dp(7f) && e.x <= x(clips[i].posicionMs + clips[i].duracionMs) + dp(7f) } ?: -1
                indice = hit; if (hit < 0) return true
                val it = clips[hit]
                val now = SystemClock.uptimeMillis()
                // A second tap within the timeout and 24 dp restores the clip; ultimoTap is
                // cleared so a third tap starts a new pair, and since disparo stays 0, later moves
                // are ignored.
                if (now - ultimoTap < ViewConfiguration.getDoubleTapTimeout() && kotlin.math.abs(e.x - ultimoX) < dp(24f)) {
                    ultimoTap = 0L; onRestaurar?.invoke(indice); return true
                }
                ultimoTap = now; ultimoX = e.x
                onSeleccionar?.invoke(indice)
                inicialX = e.x; inicialPos = it.posicionMs; inicialIn = it.inicioMs; inicialOut = it.finMs; inicialFade = it.fadeOutMs; movio = false
                val l = x(it.posicionMs); val r = x(it.posicionMs + it.duracionMs); val fx = r - x(it.fadeOutMs)
                // Mode priority is fade handle (only when there is a fade, and only in the top 40
                // dp), then left edge, then right edge, then move; on a very narrow clip the left
                // edge wins.
                disparo = if (it.fadeOutMs > 0 && kotlin.math.abs(e.x - fx) < dp(9f) && e.y < dp(40f)) 4 else if (kotlin.math.abs(e.x - l) < dp(9f)) 2 else if (kotlin.math.abs(e.x - r) < dp(9f)) 3 else 1
                // Keeps the parent from taking over the drag as a scroll.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Stops edits if the list shrank during the drag or no mode is set.
                if (indice !in clips.indices || disparo == 0) return true
                val it = clips[indice]; val d = ms(e.x - inicialX)
                // movio stays true from the first 3 dp of travel until the next ACTION_DOWN.
                if (kotlin.math.abs(e.x - inicialX) > dp(3f)) movio = true
                if (movio) when (disparo) {
                    1 -> it.posicionMs = (inicialPos + d).coerceIn(0, (totalMs - it.duracionMs).coerceAtLeast(0))
                    // Inicio and position shift together, so the remaining audio stays in place on
                    // the lane; with in 1000, pos 2000 and out 5000, delta is limited to
                    // -1000..3900.
                    2 -> { val delta = d.coerceIn(maxOf(-inicialIn, -inicialPos), (inicialOut - inicialIn - 100).coerceAtLeast(0)); it.inicioMs = inicialIn + delta; it.posicionMs = inicialPos + delta }
                    // The clip ends on the timeline at pos + fin - inicio, so fin may reach at
                    // most totalMs - pos + inicio. It also can't pass the original length, and it never
                    // falls below inicio + 100.
                    3 -> { val max = minOf(it.duracionOriginalMs, totalMs - inicialPos + inicialIn).coerceAtLeast(inicialIn + 100); it.finMs = (inicialOut + d).coerceIn(inicialIn + 100, max) }
                    // Dragging right shrinks the fade, since the fade is measured leftward from
                    // the clip end.
                    4 -> it.fadeOutMs = (inicialFade - d).coerceIn(0, it.duracionMs)
                }
                if (movio) { onCambiar?.invoke(); invalidate() }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // movio is kept so the next line can tell a drag from a tap.
                disparo = 0; indice = -1; parent?.requestDisallowInterceptTouchEvent(false)
                if (e.actionMasked == MotionEvent.ACTION_UP && !movio) performClick()
            }
        }
        return true
    }
}
