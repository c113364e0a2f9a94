/*
 * Draws a scrollable bar waveform with a time ruler along the top and a fixed playhead in the
 * centre, and turns taps or horizontal drags into seek requests. Callers push data through
 * setAmplitudes, setProgreso and setZoom, and each of them clamps its input and redraws. Two
 * positions are kept: posicionMs is the real playback time, and posicionVistaMs is the time drawn
 * under the centre line. setProgreso copies the real time into the view time only when no drag is
 * in progress. tiempoEnX and xEnTiempo convert between pixels and milliseconds around the centre,
 * using the visible window from visibleMs, and all drawing and touch handling is built on them.
 * When the finger lifts, the chosen time goes to onSeekRequested.
 */
package com.zenrorex.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Vista de onda para AutoDJ: barras de amplitud desplazables con escala de tiempo
 * y cabezal de reproducción fijo en el centro.
 */
class AutoDjWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    private var amplitudes: List<Float> = emptyList()
    private var posicionMs: Long = 0L            // ms de reproducción (real)
    private var posicionVistaMs: Long = 0L        // ms desplazada por el usuario mientras arrastra
    private var duracionMs: Long = 0L
    private var zoom: Float = 1f

    private var toqueX = 0f
    private var toqueY = 0f
    private var arrastrando = false
    private var movioDedo = false

    var onSeekRequested: ((Long) -> Unit)? = null

    fun setAmplitudes(valores: List<Float>) {
        // Values are kept in 0..1 so that no bar is taller than the height computed in onDraw.
        // Each sample stands for an equal slice of the duration.
        amplitudes = valores.map { it.coerceIn(0f, 1f) }
        invalidate()
    }

    fun setProgreso(posicion: Long, duracion: Long) {
        posicionMs = posicion.coerceAtLeast(0L)
        // This keeps a drag in progress from being pulled back to the playback position.
        if (!arrastrando) posicionVistaMs = posicionMs
        duracionMs = duracion.coerceAtLeast(0L)
        invalidate()
    }

    fun setZoom(nuevoZoom: Float) {
        // At zoom 1 the whole duration spans the width, and at zoom 16 one sixteenth of it does.
        zoom = nuevoZoom.coerceIn(1f, 16f)
        invalidate()
    }

    fun getZoom(): Float = zoom

    /**
     * For example, 240000 ms at zoom 4 gives 60000 ms across the width. With no duration it
     * returns 1.0, so callers never divide by zero.
     */
    private fun visibleMs(): Double = if (duracionMs > 0L) duracionMs.toDouble() / zoom else 1.0

    private fun tiempoEnX(x: Float): Long {
        if (width <= 0 || duracionMs <= 0L) return 0L
        val centro = width / 2f
        // For example, with width 1000, x 750 and a 60000 ms window, this gives a delta of +15000
        // ms from the centred time.
        val delta = (x - centro).toDouble() / width * visibleMs()
        return (posicionVistaMs + delta).toLong().coerceIn(0L, duracionMs)
    }

    private fun xEnTiempo(ms: Double): Float {
        val centro = width / 2f
        // This is the inverse of tiempoEnX without clamping, so times outside the window map to x
        // values off screen.
        return (centro + ((ms - posicionVistaMs) / visibleMs()) * width).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(4, 15, 20))
        if (width <= 0 || height <= 0) return

        val headerH = 31f * density
        val centroY = (height + headerH) / 2f
        // Bars are centred in the area below the header, and at full amplitude they fill 84% of
        // it.
        val maxAltura = (height - headerH) * 0.42f
        val altura = max(1f, maxAltura)

        // Escala de tiempo
        if (duracionMs > 0L) {
            val visibleSeg = visibleMs() / 1000.0
            // This picks the smallest step that gives at most 7 ticks. For a 60 s window, 5 s
            // gives 12 ticks, so 10 s is chosen. Windows longer than 4200 s use 900 s.
            val pasoSeg = listOf(1.0, 2.0, 5.0, 10.0, 15.0, 30.0, 60.0, 120.0, 300.0, 600.0)
                .firstOrNull { visibleSeg / it <= 7.0 } ?: 900.0
            val segVista = posicionVistaMs / 1000.0
            // The first tick is the step multiple at or before the left edge, kept at 0 or above
            // so no negative times are drawn.
            var t = max(0.0, floor((segVista - visibleSeg / 2.0) / pasoSeg) * pasoSeg)
            val tFin = (posicionVistaMs / 1000.0 + visibleSeg / 2.0).coerceAtMost(duracionMs / 1000.0)
            paint.color = Color.rgb(160, 187, 192); paint.textSize = 10f * density; paint.strokeWidth = density
            while (t <= tFin) {
                val x = xEnTiempo(t * 1000.0)
                canvas.drawLine(x, headerH - 11f * density, x, headerH, paint)
                // Ticks are labelled as m:ss, so 125 s becomes 2:05.
                val s = t.toInt(); val l = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
                canvas.drawText(l, x + 2f * density, 12f * density, paint)
                t += pasoSeg
            }
        }

        // Barras de amplitud visibles; distinto color antes y después del cabezal
        if (amplitudes.isNotEmpty() && duracionMs > 0L) {
            val centroX = width / 2f
            val totalMs = duracionMs.toDouble()
            val msPorMuestra = totalMs / amplitudes.size
            val primeraMs = tiempoEnX(0f)
            val ultimaMs = tiempoEnX(width.toFloat())
            // The sample indices cover the visible time range and are limited to the list bounds.
            var i = floor(primeraMs / msPorMuestra).toInt().coerceAtLeast(0)
            val fin = ceil(ultimaMs / msPorMuestra).toInt().coerceAtMost(amplitudes.lastIndex)
            // A bar is 72% of one sample's pixel width, but never thinner than 1.3 dp.
            val anchoBarra = max(density * 1.3f, ((width * msPorMuestra / visibleMs()).toFloat() * 0.72f))

            paint.strokeWidth = anchoBarra
            paint.strokeCap = Paint.Cap.ROUND

            while (i <= fin) {
                if (i in amplitudes.indices) {
                    val x = xEnTiempo((i + 0.5) * msPorMuestra)
                    val altMuestra = max(density * 2f, amplitudes[i] * altura)
                    // Bars left of the centre line are already played and use the bright colour.
                    paint.color = if (x <= centroX) Color.rgb(38, 224, 215) else Color.rgb(92, 139, 146)
                    canvas.drawLine(x, centroY - altMuestra, x, centroY + altMuestra, paint)
                }
                i++
            }
        } else {
            paint.color = Color.rgb(140, 177, 181); paint.textSize = 12f * density
            canvas.drawText("Preparando onda de audio…", 12f * density, centroY, paint)
        }

        // Linea playhead central (ambar)
        paint.color = Color.rgb(255, 198, 105)
        paint.strokeWidth = 2f * density
        canvas.drawLine(width / 2f, headerH, width / 2f, height.toFloat(), paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a duration, touches are not taken.
        if (duracionMs <= 0L) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                toqueX = event.x; toqueY = event.y
                movioDedo = false
                arrastrando = true
                // A drag is measured from the real playback position.
                posicionVistaMs = posicionMs
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement within 12 dp still counts as a tap.
                if (abs(event.x - toqueX) > 12f * density || abs(event.y - toqueY) > 12f * density) movioDedo = true
                if (movioDedo) {
                    // Dragging left moves forward in time, so the content follows the finger. With
                    // width 1000 and a 60000 ms window, a 100 px drag left adds 6000 ms.
                    val deltaMs = ((toqueX - event.x).toDouble() / width * visibleMs()).toLong()
                    posicionVistaMs = (posicionMs + deltaMs).coerceIn(0L, duracionMs)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A drag seeks to the centred time, and a tap seeks to the time under the finger.
                val destino = if (movioDedo) posicionVistaMs else tiempoEnX(event.x)
                arrastrando = false
                posicionVistaMs = destino
                parent?.requestDisallowInterceptTouchEvent(false)
                onSeekRequested?.invoke(destino)
                performClick()
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                arrastrando = false
                // A cancel restores the view to playback without a seek.
                posicionVistaMs = posicionMs
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        // This always reports the click as handled.
        super.performClick()
        return true
    }
}
