/*
 * Shows one mix fragment as a labelled block that the user can drag along a timeline and between
 * tracks. The owner sets the name, the durations, the start, the track and the timeline geometry,
 * and each of the first five setters redraws the view. During a drag, horizontal movement becomes
 * milliseconds and vertical movement becomes whole tracks, and both are applied live. On release,
 * onMovimiento reports the final start and track once. A cancel restores the values captured at
 * touch down.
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
import kotlin.math.roundToInt

class FragmentoMezclaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var nombre: String = "MP3"
        set(valor) {
            field = valor
            invalidate()
        }

    /**
     * Clamped to at least 1 ms so the limit used while dragging stays meaningful.
     */
    var duracionFragmentoMs: Long = 30_000L
        set(valor) {
            field = valor.coerceAtLeast(1L)
            invalidate()
        }

    var inicioMezclaMs: Long = 0L
        set(valor) {
            field = valor.coerceAtLeast(0L)
            invalidate()
        }

    /**
     * Tracks are numbered from 1. Lower values are raised to 1.
     */
    var numeroPista: Int = 1
        set(valor) {
            field = valor.coerceAtLeast(1)
            invalidate()
        }

    var duracionProyectoMs: Long = EstudioSonideroActivity.DURACION_MAXIMA_MS
        set(valor) {
            field = valor.coerceAtLeast(1L)
            invalidate()
        }

    /**
     * The full timeline's width in pixels, which maps drag distance to time. Changing it does not
     * redraw the view.
     */
    var anchoLineaTiempoPx: Float = 1_800f

    /**
     * One track's height in pixels. It sets how far a vertical drag must go to change track, and
     * it also sets the measured height.
     */
    var altoPistaPx: Float = 84f * resources.displayMetrics.density

    /**
     * Called only when a drag ends with ACTION_UP, with the start in ms and the track number. It
     * is not called on each move or on cancel.
     */
    var onMovimiento: ((Long, Int) -> Unit)? = null

    private var arrastrando = false

    /**
     * Screen coordinates keep the deltas correct even if the owner moves this view during the
     * drag.
     */
    private var inicioToqueX = 0f

    private var inicioToqueY = 0f

    /**
     * The start and track at touch down. Moves are offset from them, and a cancel restores them.
     */
    private var inicioOriginalMs = 0L

    private var pistaOriginal = 1

    private val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(29, 108, 113)
    }

    private val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(110, 222, 218)
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }

    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 12f * resources.displayMetrics.scaledDensity
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A fixed wish of 220 px. resolveSize still obeys an exact or at-most width from the
        // parent.
        val ancho = 220
        // The height is 80% of a track, at least 48 px. An 84 dp track at density 2 is 168 px, so
        // the height is 134 px.
        val minimoAlto = (altoPistaPx * 0.8f).roundToInt().coerceAtLeast(48)
        setMeasuredDimension(
            View.resolveSize(ancho, widthMeasureSpec),
            View.resolveSize(minimoAlto, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radio = 7f * resources.displayMetrics.density
        canvas.drawRoundRect(2f, 2f, width - 2f, height - 2f, radio, radio, fondo)
        // The border is stroked on the same rounded rectangle after the fill, so it sits on top.
        canvas.drawRoundRect(2f, 2f, width - 2f, height - 2f, radio, radio, borde)
        // Names over 27 characters become their first 24 plus "...", which is 27 characters in
        // all.
        val textoPista = if (nombre.length > 27) nombre.take(24) + "..." else nombre
        // Adding a third of the text size to the middle roughly centres the baseline vertically.
        canvas.drawText(textoPista, 12f, height / 2f + texto.textSize / 3f, texto)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture while the fragment is
                // being dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                inicioToqueX = event.rawX
                inicioToqueY = event.rawY
                inicioOriginalMs = inicioMezclaMs
                pistaOriginal = numeroPista
                arrastrando = true
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!arrastrando) return false
                val deltaX = event.rawX - inicioToqueX
                val deltaY = event.rawY - inicioToqueY
                // Long divided by Float gives Float. With 60000 ms over 1800 px, each pixel is
                // about 33.3 ms, so a 90 px drag moves the start by 3000 ms.
                val msPorPixel = duracionProyectoMs / anchoLineaTiempoPx.coerceAtLeast(1f)
                // The latest start that still ends inside the project. It is 0 when the fragment
                // is longer than the project.
                val maximoInicio = (duracionProyectoMs - duracionFragmentoMs).coerceAtLeast(0L)
                inicioMezclaMs = (inicioOriginalMs + (deltaX * msPorPixel).toLong()).coerceIn(0L, maximoInicio)
                // With 168 px tracks, a 250 px drag down rounds 1.49 to one track lower.
                val desplazamientoPistas = (deltaY / altoPistaPx.coerceAtLeast(1f)).roundToInt()
                numeroPista = (pistaOriginal + desplazamientoPistas).coerceAtLeast(1)
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (arrastrando) {
                    arrastrando = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    onMovimiento?.invoke(inicioMezclaMs, numeroPista)
                    // Reports a click after the drag so that accessibility services see it.
                    performClick()
                }
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag puts the fragment back where the owner still has it.
                if (arrastrando) {
                    inicioMezclaMs = inicioOriginalMs
                    numeroPista = pistaOriginal
                }
                arrastrando = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }

        // Other actions, such as extra pointers, go to the default View handling.
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
