/*
 * Draws a horizontal track with two draggable handles, IN and OUT, whose positions are fractions
 * from 0 to 1 of the width between the side margins, and reports every change through alCambiar. A
 * touch down picks the nearer handle and keeps that choice in arrastrando until the finger lifts
 * or the gesture is cancelled. Each touch event in between maps its x coordinate back to a
 * fraction. Both the touch path and establecerPosiciones keep IN at least 0.01 below OUT, so the
 * handles never cross.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

class SelectorInOutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Called with the IN and OUT fractions after every drag step and every establecerPosiciones
     * call, even when the values did not change.
     */
    var alCambiar: ((Float, Float) -> Unit)? = null
    var posicionIn = 0f
        private set
    var posicionOut = 1f
        private set

    private val pinturaLinea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF555555.toInt()
        strokeWidth = dp(3f)
        strokeCap = Paint.Cap.ROUND
    }
    private val pinturaSeleccion = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE60012.toInt()
        strokeWidth = dp(5f)
        strokeCap = Paint.Cap.ROUND
    }
    private val pinturaPunto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val pinturaBorde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE60012.toInt()
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
    }
    private val pinturaTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = dp(8f)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val radio = dp(8f)
    private val margen = dp(12f)
    /**
     * Which handle the current gesture moves: 0 none, 1 IN, 2 OUT; actualizarDesdeX ignores input
     * while it is 0.
     */
    private var arrastrando = 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val izquierda = margen
        val derecha = width - margen
        // The track sits a bit below the middle so the labels fit above the handles.
        val centroY = height * 0.58f
        fun xDe(valor: Float) = izquierda + (derecha - izquierda) * valor
        val xIn = xDe(posicionIn)
        val xOut = xDe(posicionOut)
        canvas.drawLine(izquierda, centroY, derecha, centroY, pinturaLinea)
        canvas.drawLine(xIn, centroY, xOut, centroY, pinturaSeleccion)
        canvas.drawCircle(xIn, centroY, radio, pinturaPunto)
        canvas.drawCircle(xIn, centroY, radio, pinturaBorde)
        canvas.drawCircle(xOut, centroY, radio, pinturaPunto)
        canvas.drawCircle(xOut, centroY, radio, pinturaBorde)
        // Labels sit just above each handle's circle; the max keeps the baseline at least 8 dp
        // down, so the text is not pushed off the top of a very short view.
        canvas.drawText("IN", xIn, max(dp(8f), centroY - radio - dp(2f)), pinturaTexto)
        canvas.drawText("OUT", xOut, max(dp(8f), centroY - radio - dp(2f)), pinturaTexto)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val izquierda = margen
        val derecha = width - margen
        // At least 1 pixel, so a view narrower than both margins still gives finite handle
        // positions.
        val ancho = max(1f, derecha - izquierda)
        val xIn = izquierda + posicionIn * ancho
        val xOut = izquierda + posicionOut * ancho
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the horizontal drag; it is released
                // again on up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Ties go to IN, e.g. a touch exactly halfway between the two handles.
                arrastrando = if (abs(event.x - xIn) <= abs(event.x - xOut)) 1 else 2
                actualizarDesdeX(event.x)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                actualizarDesdeX(event.x)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                actualizarDesdeX(event.x)
                arrastrando = 0
                parent?.requestDisallowInterceptTouchEvent(false)
                // Each finished or cancelled gesture counts as one click.
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun actualizarDesdeX(x: Float) {
        if (arrastrando == 0) return
        // E.g. with margen at 12 px and width at 224 px, x = 68 gives (68 - 12) / 200 = 0.28, and
        // any x beyond either margin clamps to 0 or 1.
        val valor = ((x - margen) / max(1f, width - margen - margen)).coerceIn(0f, 1f)
        if (arrastrando == 1) {
            // IN stays at least 0.01 below OUT, e.g. OUT at 0.5 caps IN at 0.49.
            posicionIn = valor.coerceAtMost(posicionOut - 0.01f).coerceAtLeast(0f)
        } else {
            posicionOut = valor.coerceAtLeast(posicionIn + 0.01f).coerceAtMost(1f)
        }
        invalidate()
        alCambiar?.invoke(posicionIn, posicionOut)
    }

    fun establecerPosiciones(inicio: Float, fin: Float) {
        // IN is capped at 0.99 so OUT always has room 0.01 above it, e.g. (0.7, 0.3) becomes (0.7,
        // 0.71).
        posicionIn = inicio.coerceIn(0f, 0.99f)
        posicionOut = fin.coerceIn(posicionIn + 0.01f, 1f)
        invalidate()
        alCambiar?.invoke(posicionIn, posicionOut)
    }

    /**
     * Converts dp to pixels using the screen density.
     */
    private fun dp(valor: Float): Float = valor * resources.displayMetrics.density
}
