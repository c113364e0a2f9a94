/*
 * A custom Android View draws a track's amplitude bars inside a framed panel and colours the
 * already-played part differently. On top of the bars it draws the playhead, numbered cue markers
 * and an A/B loop region. Callers push state through setters, each of which calls invalidate.
 * onDraw then paints the layers in a fixed order. Every time-based element maps a time to x as a
 * fraction of duracionTotal across the width minus 10px margins on each side, so none of them
 * appears until a positive duration is set. Touch drags move existing loop IN/OUT markers and
 * report each change through onLoopChanged, while avanzarLoopDesdePosicion steps the loop through
 * set-IN, set-OUT and clear.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class WaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val colorFondo = Color.rgb(3, 8, 12)
    private val colorBorde = Color.rgb(0, 210, 255)
    private val colorWave = Color.rgb(255, 20, 35)
    private val colorWaveReproducido = Color.rgb(255, 80, 90)
    private val colorCentro = Color.argb(90, 255, 255, 255)
    private val colorPosicion = Color.rgb(0, 210, 255)
    private val colorLoop = Color.rgb(255, 196, 55)
    private val colorLoopActivo = Color.rgb(255, 220, 90)
    /**
     * dibujarCues picks a colour by cue slot index, so this list needs at least
     * CueManager.TOTAL_CUES entries.
     */
    private val coloresCue = listOf(
        Color.rgb(255, 25, 50),
        Color.rgb(255, 145, 0),
        Color.rgb(255, 235, 0),
        Color.rgb(0, 230, 170),
        Color.rgb(0, 215, 255),
        Color.rgb(30, 100, 255),
        Color.rgb(255, 30, 210),
        Color.rgb(190, 20, 255)
    )
    private val paintFondo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorFondo
        style = Paint.Style.FILL
    }
    private val paintBorde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorBorde
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val paintWave = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorWave
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
    }
    private val paintWaveReproducido = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorWaveReproducido
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
    }
    private val paintCentro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorCentro
        strokeWidth = 1f
    }
    private val paintPosicion = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorPosicion
        strokeWidth = 3f
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * The colour is set per cue just before drawing, so this paint is shared by all cue lines.
     */
    private val paintCueLinea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2.5f
        strokeCap = Paint.Cap.ROUND
    }
    private val paintCueCirculo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val paintCueNumero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 20f
        isFakeBoldText = true
    }
    private val paintLoopZona = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(48, 255, 196, 55)
        style = Paint.Style.FILL
    }
    private val paintLoopZonaActiva = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(95, 255, 220, 90)
        style = Paint.Style.FILL
    }
    private val paintLoopLinea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorLoop
        strokeWidth = 3f
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * dibujarLoop overwrites the colour, size and alignment on every frame, so the values here
     * only hold until the first loop draw.
     */
    private val paintLoopTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorLoop
        textSize = 16f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    private val paintLoopAyuda = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(235, 255, 196, 55)
        textSize = 14f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    private val paintLoopEtiqueta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 220, 90)
        textSize = 14f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }

    /**
     * Stored values are always within 0.3..1, so every bar has some visible height.
     */
    private val amplitudes = mutableListOf<Float>()
    private var posicionActual = 0L
    private var duracionTotal = 0L
    /**
     * Slot index is cue number minus one, and -1 marks an empty slot.
     */
    private val posicionesCue = MutableList(CueManager.TOTAL_CUES) { -1L }

    /**
     * -1 means unset; whenever both ends are set by this class, loopOut is greater than loopIn.
     */
    private var loopIn = -1L
    private var loopOut = -1L
    private var loopActivo = false
    /**
     * Receives (in, out, active) after drags, after avanzarLoopDesdePosicion and after
     * limpiarLoop, but not after setLoop, so restoring a loop from outside does not echo back.
     */
    var onLoopChanged: ((Long, Long, Boolean) -> Unit)? = null

    fun setAmplitudes(nuevasAmplitudes: List<Float>) {
        amplitudes.clear()
        // Clamping keeps quiet passages visible and caps peaks; 0.05 becomes 0.3 and 1.4 becomes
        // 1.
        nuevasAmplitudes.forEach { amplitudes.add(it.coerceIn(0.3f, 1f)) }
        invalidate()
    }

    fun setProgreso(posicion: Long, duracion: Long) {
        posicionActual = posicion.coerceAtLeast(0L)
        duracionTotal = duracion.coerceAtLeast(0L)
        invalidate()
    }

    fun setCues(cues: List<Long>) {
        // Fills every slot from the list: missing entries become -1 and extras beyond the slot
        // count are ignored.
        posicionesCue.indices.forEach { indice ->
            posicionesCue[indice] = cues.getOrNull(indice) ?: -1L
        }
        invalidate()
    }

    fun setCue(numeroCue: Int, posicion: Long) {
        // Cue numbers are 1-based; numbers outside the slot range are ignored without error.
        val indice = numeroCue - 1
        if (indice in posicionesCue.indices) {
            posicionesCue[indice] = posicion
            invalidate()
        }
    }

    fun borrarCue(numeroCue: Int) {
        val indice = numeroCue - 1
        if (indice in posicionesCue.indices) {
            posicionesCue[indice] = -1L
            invalidate()
        }
    }

    /**
     * Clears bars, progress and loop but keeps the cues, and does not fire onLoopChanged.
     */
    fun limpiarWaveform() {
        amplitudes.clear()
        posicionActual = 0L
        duracionTotal = 0L
        loopIn = -1L
        loopOut = -1L
        loopActivo = false
        invalidate()
    }

    /**
     * Layout fractions: with height 200, the centre is at 110, the bar half-height is 58, bars
     * span 52..168, and the cue headroom is min(24, 14) = 14.
     */
    private fun centroWave(): Float = height * 0.55f

    private fun alturaMaximaWave(): Float = height * 0.29f

    private fun espacioSuperiorCue(): Float = (height * 0.12f).coerceAtMost(14f)

    private var marcadorLoopArrastrando = MarcadorLoopArrastrando.NINGUNO
    private val radioToqueMarcadorPx = 42f

    /**
     * The translucent loop zone is drawn before the bars so they stay visible over it; cues and
     * loop markers come last so they sit on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dibujarFondoYMarco(canvas)
        dibujarZonaLoop(canvas)
        dibujarWaveform(canvas)
        dibujarPosicionActual(canvas)
        dibujarCues(canvas)
        dibujarLoop(canvas)
    }

    private fun dibujarFondoYMarco(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val centro = centroWave()
        val alturaMaxima = alturaMaximaWave()
        val top = centro - alturaMaxima - espacioSuperiorCue()
        // The frame runs from the cue headroom above the bars to 8px below them, inset 2px at the
        // sides.
        val rect = RectF(2f, top, width - 2f, centro + alturaMaxima + 8f)
        canvas.drawRoundRect(rect, 12f, 12f, paintFondo)
        canvas.drawRoundRect(rect, 12f, 12f, paintBorde)
    }

    private fun dibujarWaveform(canvas: Canvas) {
        if (amplitudes.isEmpty() || width <= 0 || height <= 0) return
        val centro = centroWave()
        val alturaMaxima = alturaMaximaWave()
        canvas.drawLine(10f, centro, width - 10f, centro, paintCentro)
        val ancho = width - 20f
        if (ancho <= 0f) return
        // Bars are spread evenly from x=10 to width-10; with width 420 and 101 amplitudes, paso is
        // 400/100 = 4. A single bar sits at x=10.
        val paso = if (amplitudes.size > 1) ancho / (amplitudes.size - 1) else 0f
        // A zero duration yields 0 rather than dividing by zero, so everything is drawn as
        // unplayed.
        val progreso = if (duracionTotal > 0L) {
            (posicionActual.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
        val xPosicion = 10f + ancho * progreso
        amplitudes.forEachIndexed { indice, amplitud ->
            val x = 10f + indice * paso
            val altura = amplitud.coerceIn(0.3f, 1f) * alturaMaxima
            // Bars at or left of the playhead use the lighter colour; at 30000 of 120000 with
            // ancho 400, xPosicion is 110.
            val paint = if (x <= xPosicion) paintWaveReproducido else paintWave
            canvas.drawLine(x, centro - altura, x, centro + altura, paint)
        }
    }

    private fun dibujarPosicionActual(canvas: Canvas) {
        if (duracionTotal <= 0L || width <= 0 || height <= 0) return
        val progreso = (posicionActual.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
        val x = 10f + (width - 20f) * progreso
        val centro = centroWave()
        val alturaMaxima = alturaMaximaWave()
        canvas.drawLine(x, centro - alturaMaxima, x, centro + alturaMaxima, paintPosicion)
    }

    private fun dibujarCues(canvas: Canvas) {
        if (duracionTotal <= 0L || width <= 0 || height <= 0) return
        val ancho = width - 20f
        val centro = centroWave()
        val alturaMaxima = alturaMaximaWave()
        val yArriba = centro - alturaMaxima
        val yAbajo = centro + alturaMaxima
        posicionesCue.forEachIndexed { indice, posicion ->
            if (posicion < 0L) return@forEachIndexed
            val x = 10f + ancho * (posicion.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
            val color = coloresCue[indice]
            paintCueLinea.color = color
            paintCueCirculo.color = color
            canvas.drawLine(x, yArriba, x, yAbajo, paintCueLinea)
            val centroCirculo = yArriba - 15f
            canvas.drawCircle(x, centroCirculo, 14f, paintCueCirculo)
            // ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline until the digit is vertically centred on the circle.
            val textoY = centroCirculo - ((paintCueNumero.ascent() + paintCueNumero.descent()) / 2f)
            canvas.drawText((indice + 1).toString(), x, textoY, paintCueNumero)
        }
    }

    private fun dibujarZonaLoop(canvas: Canvas) {
        // The zone needs a complete range, so a lone IN point shows only its marker.
        if (duracionTotal <= 0L || loopIn < 0L || loopOut <= loopIn || width <= 0) return
        val ancho = width - 20f
        if (ancho <= 0f) return
        val xIn = 10f + ancho * (loopIn.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
        val xOut = 10f + ancho * (loopOut.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
        val centro = centroWave()
        val alturaMaxima = alturaMaximaWave()
        val paint = if (loopActivo) paintLoopZonaActiva else paintLoopZona
        canvas.drawRect(RectF(xIn, centro - alturaMaxima, xOut, centro + alturaMaxima), paint)
    }

    private fun dibujarLoop(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        val centro = centroWave()
        val alturaMaxima = alturaMaximaWave()
        val yArriba = centro - alturaMaxima
        val yAbajo = centro + alturaMaxima
        // An IN point alone is enough to draw its marker; OUT is added only once it lies after IN.
        val hayPuntaA = duracionTotal > 0L && loopIn >= 0L

        if (hayPuntaA) {
            val ancho = width - 20f
            if (ancho <= 0f) return
            val xIn = 10f + ancho * (loopIn.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
            val color = if (loopActivo) colorLoopActivo else colorLoop
            paintLoopLinea.color = color
            paintLoopTexto.color = color
            paintLoopTexto.textSize = 14f
            paintLoopTexto.textAlign = Paint.Align.CENTER

            // Marcador IN.
            canvas.drawLine(xIn, yArriba, xIn, yAbajo, paintLoopLinea)
            canvas.drawText("IN", xIn, yAbajo + 17f, paintLoopTexto)
            // The same paint serves lines and dots, so it is switched to FILL for the dot and back
            // to STROKE afterwards; otherwise later lines would use the wrong style.
            paintLoopLinea.style = Paint.Style.FILL
            canvas.drawCircle(xIn, yArriba - 8f, 7f, paintLoopLinea)
            paintLoopLinea.style = Paint.Style.STROKE

            if (loopOut > loopIn) {
                val xOut = 10f + ancho * (loopOut.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
                canvas.drawLine(xOut, yArriba, xOut, yAbajo, paintLoopLinea)
                canvas.drawText("OUT", xOut, yAbajo + 17f, paintLoopTexto)
                paintLoopLinea.style = Paint.Style.FILL
                canvas.drawCircle(xOut, yArriba - 8f, 7f, paintLoopLinea)
                paintLoopLinea.style = Paint.Style.STROKE
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without an IN point or a duration there is nothing to drag, so returning false leaves
        // the gesture to the parent.
        if (duracionTotal <= 0L || loopIn < 0L || width <= 0) return false
        val ancho = width - 20f
        if (ancho <= 0f) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val xIn = xDesdeTiempo(10f, ancho, loopIn)
                val distanciaIn = abs(event.x - xIn)
                val distanciaOut = if (loopOut > loopIn) {
                    val xOut = xDesdeTiempo(10f, ancho, loopOut)
                    abs(event.x - xOut)
                } else {
                    Float.MAX_VALUE
                }

                marcadorLoopArrastrando = when {
                    // The nearest marker within the touch radius wins, and ties go to IN. With IN
                    // at x=100, OUT at x=130 and a touch at 118, the distances are 18 and 12, so
                    // OUT is chosen.
                    distanciaIn <= radioToqueMarcadorPx && distanciaIn <= distanciaOut -> MarcadorLoopArrastrando.IN
                    distanciaOut <= radioToqueMarcadorPx -> MarcadorLoopArrastrando.OUT
                    else -> MarcadorLoopArrastrando.NINGUNO
                }

                if (marcadorLoopArrastrando != MarcadorLoopArrastrando.NINGUNO) {
                    // Stops a scrolling parent from stealing the drag once a marker is grabbed.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                // Returning false on DOWN means this view receives no further events from the
                // gesture.
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                if (marcadorLoopArrastrando == MarcadorLoopArrastrando.NINGUNO) return false
                val tiempo = tiempoDesdeX(10f, ancho, event.x)
                when (marcadorLoopArrastrando) {
                    MarcadorLoopArrastrando.IN -> {
                        // IN is kept at most one unit before OUT, which preserves loopOut >
                        // loopIn. With no OUT yet, IN moves freely across the whole track.
                        loopIn = if (loopOut > 0L) {
                            tiempo.coerceAtMost((loopOut - 1L).coerceAtLeast(0L))
                        } else {
                            tiempo
                        }
                    }

                    MarcadorLoopArrastrando.OUT -> {
                        // OUT stays after IN and within the track; with loopIn 5000, dragging to
                        // 3000 gives 5001.
                        loopOut = tiempo.coerceAtLeast(loopIn + 1L).coerceAtMost(duracionTotal)
                    }

                    MarcadorLoopArrastrando.NINGUNO -> Unit
                }
                // The callback fires on every move, so listeners follow the drag live.
                onLoopChanged?.invoke(loopIn, loopOut, loopActivo)
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (marcadorLoopArrastrando == MarcadorLoopArrastrando.NINGUNO) return false
                marcadorLoopArrastrando = MarcadorLoopArrastrando.NINGUNO
                parent?.requestDisallowInterceptTouchEvent(false)
                onLoopChanged?.invoke(loopIn, loopOut, loopActivo)
                // Routes the completed drag through performClick for accessibility services.
                performClick()
                invalidate()
                return true
            }
        }

        // Other actions, such as a second pointer, fall back to default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * Uses the same time-to-x mapping as the drawing code, so touch hit tests match the drawn
     * markers.
     */
    private fun xDesdeTiempo(inicio: Float, ancho: Float, tiempo: Long): Float {
        return inicio + ancho * (tiempo.toFloat() / duracionTotal.toFloat()).coerceIn(0f, 1f)
    }

    private fun tiempoDesdeX(inicio: Float, ancho: Float, x: Float): Long {
        // Inverse mapping: with ancho 400, x 210 and a duration of 120000, (210-10)/400 = 0.5
        // gives 60000. The clamp pins touches beyond the margins to 0 or the full duration.
        return ((x - inicio) / ancho).coerceIn(0f, 1f).times(duracionTotal).toLong()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Three-step cycle driven by the current position. With no IN, it sets IN and leaves the loop
     * inactive. With IN only, it sets OUT, swapping the two if the position is earlier, and
     * activates the loop. With both set, it clears the loop.
     */
    fun avanzarLoopDesdePosicion(posicionActualMs: Long) {
        val posicion = posicionActualMs.coerceAtLeast(0L)
        when {
            loopIn < 0L -> {
                loopIn = posicion
                loopOut = -1L
                loopActivo = false
            }
            loopOut < 0L -> {
                // Repeating the IN position would give an empty range, so the call returns without
                // a callback.
                if (posicion == loopIn) return
                if (posicion > loopIn) {
                    loopOut = posicion
                } else {
                    // With IN at 10000 and a call at 4000, the result is IN 4000 and OUT 10000.
                    loopOut = loopIn
                    loopIn = posicion
                }
                loopActivo = true
            }
            else -> {
                loopIn = -1L
                loopOut = -1L
                loopActivo = false
            }
        }
        onLoopChanged?.invoke(loopIn, loopOut, loopActivo)
        invalidate()
    }

    /**
     * Any negative input normalises to -1. The active flag is kept only for a valid range, and no
     * callback fires.
     */
    fun setLoop(inMs: Long, outMs: Long, activo: Boolean) {
        loopIn = inMs.coerceAtLeast(-1L)
        loopOut = outMs.coerceAtLeast(-1L)
        loopActivo = activo && loopIn >= 0L && loopOut > loopIn
        invalidate()
    }

    /**
     * Unlike limpiarWaveform, this notifies listeners that the loop was cleared.
     */
    fun limpiarLoop() {
        loopIn = -1L
        loopOut = -1L
        loopActivo = false
        onLoopChanged?.invoke(loopIn, loopOut, loopActivo)
        invalidate()
    }

    fun getLoopIn(): Long = loopIn

    fun getLoopOut(): Long = loopOut

    fun isLoopActivo(): Boolean = loopActivo

    private enum class MarcadorLoopArrastrando {
        NINGUNO,
        IN,
        OUT
    }
}
