/*
 * A video-editing timeline view that draws thumbnails, cut marks with transition indicators, text
 * range bars, a trim selection and a scrub track with a playhead. It turns touches into fractions
 * (0..1) of the view width and reports them through Listener; the host pushes state back through
 * the setters, each of which calls invalidate. onTouchEvent decides on ACTION_DOWN which gesture
 * is running (text drag, scrub, transition handle, trim, or ignored) by setting mode fields that
 * then govern MOVE and UP, and onDraw reads some of the same fields to draw the live selection.
 * onDraw and onTouchEvent compute the same vertical bands from dp, so hit zones line up with what
 * is drawn. When ventanaSimple is on, both methods hand off to a separate window-selection mode.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class FilmTimelineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Positions are fractions of the view width and indices refer to the lists given to
     * setMarcasCorte and setTextos; onDuracionTransicion reports milliseconds. The last six
     * callbacks have empty default bodies.
     */
    interface Listener {
        fun onInicioEdicion(fraccion: Float)
        fun onMover(fraccion: Float)
        fun onBuscar(fraccion: Float)
        fun onRecortar(desde: Float, hasta: Float)
        fun onRangoTextoCambiado(indice: Int, inicio: Float, fin: Float) {}
        fun onTextoSeleccionado(indice: Int) {}
        fun onTransicionSolicitada(indice: Int) {}
        fun onCorteSeleccionado(indice: Int) {}
        fun onDuracionTransicion(indice: Int, duracionMs: Long) {}
        fun onVentanaSeleccionada(inicio: Float, fin: Float) {}
    }

    var listener: Listener? = null
    /**
     * Lowest fraction a trim or seek gesture may report; the cursor and both trim ends are clamped
     * to [limiteInicio, 1].
     */
    private var limiteInicio = 0f
    /**
     * Owned thumbnails: they are recycled by liberar, which setMiniaturas also calls before adding
     * new ones.
     */
    private val fotos = mutableListOf<Bitmap>()
    private var cargando = false
    /**
     * Fraction 0..1 of the full width in normal mode, but of the selected window in simple window
     * mode.
     */
    private var playhead = 0f
    /**
     * Becomes true only once the finger has moved at least slop pixels from inicioX; on UP it
     * chooses between reporting a trim and a plain seek.
     */
    private var arrastrando = false
    private var modoScrub = false
    private var inicioX = 0f
    // Set by a touch that is consumed and ignored, so its MOVE and UP neither trim nor seek.
    private var gestoIgnorado = false
    private var actualX = 0f
    private val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(185, 8, 8, 8) }
    private val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(120, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = dp(1f) }
    private val seleccion = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(72, 255, 255, 255) }
    private val blanco = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = dp(2f) }
    private val suave = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(95, 255, 255, 255); strokeWidth = dp(2f) }
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = dp(9f); textAlign = Paint.Align.CENTER }
    private val tijera = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = dp(15f); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val trans = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 255, 255, 255); textSize = dp(12f); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    /**
     * Cut positions as fractions; a cut's index in this list is the key used by transiciones,
     * duraciones and unionActiva.
     */
    private val marcasCorte = mutableListOf<Float>()
    /**
     * Only the presence of a key is checked here; the string values are never read by this view.
     */
    private val transiciones = mutableMapOf<Int, String>()
    /**
     * Milliseconds per cut index; a missing entry counts as 700 and values are clamped to
     * 200..2000 wherever they are drawn or hit-tested.
     */
    private val duraciones = mutableMapOf<Int, Long>()
    private val textosRango = mutableListOf<RangoTexto>()
    /**
     * May hold an index that is out of range for marcasCorte; every use checks it first.
     */
    private var unionActiva: Int? = null
    private var modoTransicion = false
    private val turquesa = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 184, 166); style = Paint.Style.STROKE; strokeWidth = dp(3f) }
    private val tinteTurquesa = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 20, 184, 166) }
    private val agarreTurquesa = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 184, 166) }
    private val textoBarra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(155, 255, 255, 255) }
    private val textoBarraActiva = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val textoBarraLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = dp(7.5f); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private var textoActivo = -1
    /**
     * Transition bar handle being dragged: -1 left end, 1 right end, 0 none.
     */
    private var handleTrans = 0
    /**
     * Text bar drag: -1 start edge, 1 end edge, 2 whole bar, 0 none.
     */
    private var modoArrastreTexto = 0
    /**
     * Snapshot taken on DOWN, so each MOVE computes from the original position instead of piling
     * up deltas.
     */
    private var textoDownX = 0f; private var textoInicioDown = 0f; private var textoFinDown = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    data class RangoTexto(val etiqueta: String, val inicio: Float, val fin: Float)

    private var ventanaSimple = false
    private var ventanaInicio = 0f
    private var ventanaFin = 1f
    /**
     * Window width bounds as fractions; ventanaMax is enforced only when an edge is dragged, not
     * when the window is moved.
     */
    private var ventanaMax = 1f
    private var ventanaMin = 0.001f
    private var modoVentana = 0 // 0 none, 1 mover, 2 inicio, 3 fin
    /**
     * Touch x and window edges captured on DOWN; MOVE and UP measure their delta from these.
     */
    private var toqueX = 0f
    private var inicioAlTocar = 0f
    private var finAlTocar = 1f

    fun activarVentanaSimple(activa: Boolean) {
        ventanaSimple = activa
        invalidate()
    }

    /**
     * Clamps every argument and keeps fin at least inicio, but does not force the given width into
     * [minimo, maximo]; for example, setVentana(0.8f, 0.5f, 1f) yields an empty window at 0.8.
     */
    fun setVentana(inicio: Float, fin: Float, maximo: Float, minimo: Float = 0.001f) {
        ventanaMin = minimo.coerceIn(1e-5f, 1f)
        ventanaMax = maximo.coerceIn(0.001f, 1f)
        ventanaInicio = inicio.coerceIn(0f, 1f)
        ventanaFin = fin.coerceIn(ventanaInicio, 1f)
        invalidate()
    }

    fun setCargando(valor: Boolean) { cargando = valor; invalidate() }
    fun setLimiteInicio(valor: Float) { limiteInicio = valor.coerceIn(0f, 1f); invalidate() }
    /**
     * The current thumbnails are recycled before the new ones are added, so bitmaps passed in an
     * earlier call must not be used again by the caller.
     */
    fun setMiniaturas(miniaturas: List<Bitmap>) {
        liberar()
        fotos.addAll(miniaturas)
        invalidate()
    }
    fun setPlayhead(valor: Float) { playhead = valor.coerceIn(0f, 1f); invalidate() }
    /**
     * Marks keep the caller's order, because their indices identify cuts in the other maps.
     */
    fun setMarcasCorte(marcas: List<Float>) { marcasCorte.clear(); marcasCorte.addAll(marcas.map { it.coerceIn(0f, 1f) }); invalidate() }
    /**
     * Also drops any grabbed handle and any trim selection that is in progress.
     */
    fun setModoTransicion(valor: Boolean) { modoTransicion = valor; handleTrans = 0; arrastrando = false; invalidate() }
    /**
     * Negative keys are discarded.
     */
    fun setTransiciones(transicionesNuevas: Map<Int, String>, duracionesNuevas: Map<Int, Long>, activa: Int?) {
        transiciones.clear(); transiciones.putAll(transicionesNuevas.filterKeys { it >= 0 })
        duraciones.clear(); duraciones.putAll(duracionesNuevas.filterKeys { it >= 0 })
        unionActiva = activa
        invalidate()
    }
    fun setTextos(textos: List<RangoTexto>, activo: Int) {
        textosRango.clear(); textosRango.addAll(textos)
        // An index outside the new list means no active bar.
        textoActivo = activo.takeIf { it in textosRango.indices } ?: -1
        invalidate()
    }
    /**
     * Marks the cut as active and pulses the whole view to 101.5% scale over 140 ms, then back
     * over 160 ms.
     */
    fun pulsarIndicadorTransicion(indice: Int) {
        unionActiva = indice
        animate().scaleX(1.015f).scaleY(1.015f).setDuration(140).withEndAction {
            animate().scaleX(1f).scaleY(1f).setDuration(160).start()
        }.start()
        invalidate()
    }
    /** Recicla y descarta las miniaturas. */
    fun liberar() { fotos.forEach { if (!it.isRecycled) it.recycle() }; fotos.clear() }

    /**
     * Runs the base click handling (accessibility events, click listener) and always reports the
     * click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (ventanaSimple) { dibujarVentanaSimple(canvas); return }
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // Vertical layout: thumbnails run from yTop down to 30 dp above the bottom, the transition
        // bar sits 9 dp above that, and the scrub line is 10 dp from the bottom. With h = 100 dp
        // that gives 27, 70, 61 and 90 dp. onTouchEvent repeats these numbers.
        val margen = dp(2f)
        val yTop = dp(27f)
        val yBottom = h - dp(10f) - dp(20f)
        val yTrans = yBottom - dp(9f)
        val yScrub = h - dp(10f)
        canvas.drawRoundRect(RectF(0f, 0f, w, h), dp(9f), dp(9f), fondo)
        if (fotos.isNotEmpty()) {
            val separacion = dp(2f)
            // Each thumbnail gets an equal slice, and inner edges are pulled in by half the 2 dp
            // gap. With w = 300 and 3 thumbnails, the middle one spans 101 to 199; the last one
            // ends exactly at w to absorb rounding.
            val ancho = w / fotos.size
            fotos.forEachIndexed { i, foto ->
                val izquierda = i * ancho + if (i == 0) 0f else separacion / 2f
                val derecha = if (i == fotos.lastIndex) w else (i + 1) * ancho
                val destino = RectF(izquierda, yTop, derecha - if (i == fotos.lastIndex) 0f else separacion / 2f, yBottom)
                dibujarCrop(canvas, foto, destino)
                canvas.drawRoundRect(destino, dp(3f), dp(3f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(65, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = dp(0.7f) })
            }
        } else if (cargando) canvas.drawText("…", w / 2f, (yTop + yBottom) / 2f, texto)
        canvas.drawRoundRect(RectF(0f, yTop, w, yBottom), dp(7f), dp(7f), borde)

        // Text bars stack into three rows by index mod 3, 11 dp apart and 9 dp tall, so bars 0 and
        // 3 share a row; later bars are drawn on top.
        textosRango.forEachIndexed { i, rango ->
            val fila = i % 3
            val y1 = yTop + dp(3f) + fila * dp(11f)
            val y2 = y1 + dp(9f)
            val x1 = (rango.inicio * w).coerceIn(0f, w)
            // A bar is at least 3 dp wide unless the right edge clips it.
            val x2 = (rango.fin * w).coerceIn(min(x1 + dp(3f), w), w)
            val paint = if (i == textoActivo) textoBarraActiva else textoBarra
            canvas.drawRoundRect(RectF(x1, y1, x2, y2), dp(4f), dp(4f), paint)
            if (i == textoActivo) {
                val cy = (y1 + y2) / 2f
                canvas.drawCircle(x1, cy, dp(4.5f), blanco)
                canvas.drawCircle(x2, cy, dp(4.5f), blanco)
            }
            // The label is drawn only when the bar is wider than 34 dp.
            if (x2 - x1 > dp(34f)) canvas.drawText(rango.etiqueta, (x1 + x2) / 2f, y2 - dp(1.5f), textoBarraLabel)
        }

        marcasCorte.forEachIndexed { indice, marca ->
            val xCorte = marca * w
            canvas.drawLine(xCorte, yTop, xCorte, yBottom, blanco)
            canvas.drawText("▣≋▣", xCorte, margen + dp(13f), trans)
            canvas.drawText("✂", xCorte, yTop + dp(18f), tijera)
        }
        // The duration bar is drawn only in transition mode, and only for the active cut when it
        // has a transition.
        if (modoTransicion) unionActiva?.takeIf { it in marcasCorte.indices && transiciones.containsKey(it) }?.let { indice ->
            val x = marcasCorte[indice] * w
            val duracion = duraciones[indice] ?: 700L
            // Half-width grows linearly with the clamped duration, up to 6% of the width, with a
            // floor of 14 dp. Example: w = 1000 px at density 3 with 700 ms gives 21 px, so the 42
            // px floor applies.
            val mitadBarra = (duracion.coerceIn(200,2000) / 2000f * w * 0.06f).coerceAtMost(w * 0.06f).coerceAtLeast(dp(14f))
            val xInicio = x - mitadBarra
            val xFin = x + mitadBarra
            canvas.drawLine(xInicio, yTrans, xFin, yTrans, blanco)
            canvas.drawCircle(xInicio, yTrans, dp(5f), blanco)
            canvas.drawCircle(xFin, yTrans, dp(5f), blanco)
            // Shows the clamped duration, so 700 ms reads 0.7s; String.format uses the default
            // locale, so the decimal separator may be a comma.
            canvas.drawText(String.format("%.1fs", duracion.coerceIn(200, 2000) / 1000f), x, yTrans - dp(8f), texto)
        }
        // The trim preview appears only once a drag passes slop, never during scrubbing or in
        // transition mode, and is clamped to limiteInicio.
        if (arrastrando && !modoScrub && !modoTransicion) {
            val izquierdaLimite = limiteInicio * w
            canvas.drawRect(min(inicioX, actualX).coerceIn(izquierdaLimite, w), yTop, max(inicioX, actualX).coerceIn(izquierdaLimite, w), yBottom, seleccion)
            val xCorte = actualX.coerceIn(izquierdaLimite, w)
            canvas.drawLine(xCorte, yTop, xCorte, yBottom, blanco)
            canvas.drawText("✂", xCorte, yTop + dp(15f), tijera)
        }
        canvas.drawLine(dp(8f), yScrub, w - dp(8f), yScrub, suave)
        // The knob stays 8 dp inside each edge and is larger while scrubbing.
        canvas.drawCircle((playhead * w).coerceIn(dp(8f), w - dp(8f)), yScrub, if (modoScrub) dp(7f) else dp(5f), blanco)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (ventanaSimple) return tocarVentanaSimple(event)
        val w = width
        if (w <= 0) return false
        val width = width.toFloat()
        val height = height.toFloat()
        val yTop = dp(27f)
        val yBottom = height - dp(10f) - dp(20f)
        val yTrans = yBottom - dp(9f)
        val yScrub = height - dp(10f)
        val zonaScrub = yScrub - dp(9f)
        val yMarcas = yTop - dp(2f)
        // Clamping x keeps fraccion within 0..1 even when the finger leaves the view.
        val x = event.x.coerceIn(0f, width)
        val fraccion = (x / width).coerceIn(0f, 1f)
        // A new DOWN clears the ignore flag. Later events of an ignored gesture are consumed, and
        // any event other than MOVE lets the parent intercept again.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) gestoIgnorado = false
        else if (gestoIgnorado) {
            if (event.actionMasked != MotionEvent.ACTION_MOVE) parent?.requestDisallowInterceptTouchEvent(false)
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking the gesture while it runs.
                parent?.requestDisallowInterceptTouchEvent(true)
                handleTrans = 0
                modoArrastreTexto = 0
                // Searches from the last bar, so the bar drawn on top wins; the hit area extends 3
                // dp above and below and 8 dp to either side.
                val textoDebajo = textosRango.indices.reversed().firstOrNull { idx ->
                    val rango = textosRango[idx]
                    val fila = idx % 3
                    val yy1 = yTop + dp(3f) + fila * dp(11f)
                    val yy2 = yy1 + dp(9f)
                    event.y >= yy1 - dp(3f) && event.y <= yy2 + dp(3f) && x >= rango.inicio * width - dp(8f) && x <= rango.fin * width + dp(8f)
                }
                if (textoDebajo != null) {
                    textoActivo = textoDebajo
                    val rango = textosRango[textoDebajo]
                    val x1 = rango.inicio * width
                    val x2 = rango.fin * width
                    textoDownX = x
                    textoInicioDown = rango.inicio
                    textoFinDown = rango.fin
                    // A touch within 16 dp of the start grabs the start edge, otherwise within 16
                    // dp of the end grabs the end edge, otherwise the whole bar moves; on short
                    // bars the start is checked first and wins.
                    modoArrastreTexto = when {
                        kotlin.math.abs(x - x1) <= dp(16f) -> -1
                        kotlin.math.abs(x - x2) <= dp(16f) -> 1
                        else -> 2
                    }
                    listener?.onTextoSeleccionado(textoDebajo)
                    invalidate(); return true
                }
                // The scrub zone starts 9 dp above the scrub line and runs to the bottom.
                if (event.y >= zonaScrub) {
                    modoScrub = true
                    setPlayhead(fraccion)
                    listener?.onBuscar(fraccion)
                } else {
                    modoScrub = false
                    // Taps in the band above the thumbnails pick the first cut within 24 dp and
                    // request its transition; the rest of the gesture is ignored even when no cut
                    // is hit.
                    if (event.y <= yMarcas) {
                        val indiceTransicion = marcasCorte.indexOfFirst { kotlin.math.abs(it * width - x) <= dp(24f) }
                        if (indiceTransicion >= 0) {
                            unionActiva = indiceTransicion
                            listener?.onTransicionSolicitada(indiceTransicion)
                            invalidate()
                        }
                        gestoIgnorado = true
                        return true
                    }
                    // Within 13 dp of the bar and 24 dp of an end, the touch grabs that handle,
                    // using the same half-width formula as onDraw. gestoIgnorado stays false so
                    // that MOVE can adjust the duration.
                    if (modoTransicion) {
                        val activa = unionActiva
                        if (activa != null && activa in marcasCorte.indices && transiciones.containsKey(activa)) {
                            val cx = marcasCorte[activa] * width
                            val duracion = (duraciones[activa] ?: 700L).coerceIn(200,2000)
                            val mitadBarra = (duracion / 2000f * width * 0.06f).coerceAtMost(width * 0.06f).coerceAtLeast(dp(14f))
                            if (kotlin.math.abs(event.y - yTrans) <= dp(13f)) {
                                if (kotlin.math.abs(x - (cx - mitadBarra)) <= dp(24f)) { handleTrans = -1; return true }
                                if (kotlin.math.abs(x - (cx + mitadBarra)) <= dp(24f)) { handleTrans = 1; return true }
                            }
                        }
                        val corte = marcasCorte.indexOfFirst { kotlin.math.abs(it * width - x) <= dp(22f) && event.y >= yTop && event.y <= yBottom }
                        if (corte >= 0) {
                            unionActiva = corte
                            listener?.onCorteSeleccionado(corte)
                            gestoIgnorado = true
                            invalidate(); return true
                        }
                    }
                    // A touch within 22 dp of a cut inside the thumbnail band selects that cut
                    // instead of starting a trim.
                    val corte = marcasCorte.indexOfFirst { kotlin.math.abs(it * width - x) <= dp(22f) && event.y >= yTop && event.y <= yBottom }
                    if (corte >= 0) {
                        unionActiva = corte
                        listener?.onCorteSeleccionado(corte)
                        gestoIgnorado = true
                        invalidate(); return true
                    }
                    // Touches between the thumbnails and the scrub zone are ignored.
                    if (event.y < yTop || event.y > yBottom) { gestoIgnorado = true; return true }
                    // Starts a possible trim; arrastrando stays false until the finger passes
                    // slop.
                    inicioX = x
                    actualX = x
                    arrastrando = false
                    val inicioReal = fraccion.coerceIn(limiteInicio, 1f)
                    listener?.onInicioEdicion(inicioReal)
                    setPlayhead(inicioReal)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (modoArrastreTexto != 0) {
                    val idx = textoActivo
                    if (idx in textosRango.indices) {
                        // Minimum text range is 18 dp expressed as a fraction, capped at 8% of the
                        // width; at 1080 px and density 3 that is 54 / 1080 = 0.05.
                        val minimo = (dp(18f) / width).coerceAtMost(0.08f)
                        val delta = (x - textoDownX) / width
                        var nuevoInicio = textoInicioDown
                        var nuevoFin = textoFinDown
                        when (modoArrastreTexto) {
                            -1 -> nuevoInicio = (textoInicioDown + delta).coerceIn(0f, (textoFinDown - minimo).coerceAtLeast(0f))
                            1 -> nuevoFin = (textoFinDown + delta).coerceIn((textoInicioDown + minimo).coerceAtMost(1f), 1f)
                            else -> {
                                val duracion = textoFinDown - textoInicioDown
                                // Moving the whole bar keeps its length and stops at either end of
                                // the timeline.
                                nuevoInicio = (textoInicioDown + delta).coerceIn(0f, (1f - duracion).coerceAtLeast(0f))
                                nuevoFin = (nuevoInicio + duracion).coerceAtMost(1f)
                            }
                        }
                        // The local list is updated at once, so the bar follows the finger before
                        // the host calls setTextos.
                        textosRango[idx] = textosRango[idx].copy(inicio = nuevoInicio, fin = nuevoFin)
                        listener?.onRangoTextoCambiado(idx, nuevoInicio, nuevoFin)
                        // The playhead follows the dragged end edge, otherwise the start, so the
                        // preview shows that frame.
                        val cabezalTexto = if (modoArrastreTexto == 1) nuevoFin else nuevoInicio
                        setPlayhead(cabezalTexto)
                        listener?.onBuscar(cabezalTexto)
                        invalidate(); return true
                    }
                }
                if (modoScrub) {
                    setPlayhead(fraccion)
                    listener?.onBuscar(fraccion)
                } else if (modoTransicion && handleTrans != 0) {
                    unionActiva?.let { indice ->
                        val cx = marcasCorte.getOrNull(indice)
                        if (cx != null) {
                            // Duration comes from the finger's distance to the cut, where 6% of
                            // the width equals 2000 ms; either handle gives the same result.
                            // Example: width 1000 and 21 px away gives 21 / 60 × 2000 = 700 ms.
                            val crudo = (kotlin.math.abs(x - cx * width) / (width * 0.06f) * 2000f).toLong().coerceIn(200, 2000)
                            // Snaps to 500, 1000 or 1500 ms when within 70 ms: 1040 becomes 1000,
                            // while 1080 stays 1080.
                            val imantado = listOf(500L, 1000L, 1500L).minByOrNull { abs(it - crudo) }
                            val duracion = if (imantado != null && abs(imantado - crudo) <= 70) imantado else crudo
                            duraciones[indice] = duracion
                            listener?.onDuracionTransicion(indice, duracion)
                            invalidate()
                        }
                    }
                } else {
                    // The playhead and onMover follow the finger even before slop is passed.
                    actualX = x
                    if (abs(x - inicioX) >= slop) arrastrando = true
                    val cursor = fraccion.coerceIn(limiteInicio, 1f)
                    listener?.onMover(cursor)
                    setPlayhead(cursor)
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // Ends a text drag without a final seek, since MOVE already reported each
                // position.
                if (modoArrastreTexto != 0) { modoArrastreTexto = 0; performClick(); invalidate(); return true }
                if (modoScrub) {
                    modoScrub = false
                    listener?.onBuscar(fraccion)
                    invalidate()
                    performClick()
                    return true
                }
                // Durations were already reported during MOVE.
                if (modoTransicion && handleTrans != 0) {
                    handleTrans = 0
                    performClick()
                    return true
                }
                actualX = x
                val cursor = fraccion.coerceIn(limiteInicio, 1f)
                listener?.onMover(cursor)
                // Reports the trim from the DOWN x to the release x without ordering them, so a
                // leftward drag gives desde greater than hasta.
                if (arrastrando) {
                    val inicioRecorte = (inicioX / width).coerceIn(limiteInicio, 1f)
                    listener?.onRecortar(inicioRecorte, (actualX / width).coerceIn(limiteInicio, 1f))
                } else {
                    // A release without a drag past slop is a seek.
                    listener?.onBuscar(cursor)
                }
                arrastrando = false
                invalidate()
                performClick()
            }
            // Resets every mode without any callback, so an unfinished trim is dropped, while text
            // changes already sent during MOVE stand.
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                arrastrando = false
                modoScrub = false
                handleTrans = 0
                modoArrastreTexto = 0
                invalidate()
            }
        }
        return true
    }

    /**
     * Thumbnails fill the width with no gaps, the window is tinted and outlined with a 9 dp grip
     * at each edge, and the playhead is placed within the window. Example: a window from 0.2 to
     * 0.6 on 500 px with playhead 0.5 draws at 100 + 0.5 × 200 = 200 px.
     */
    private fun dibujarVentanaSimple(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        canvas.drawRoundRect(RectF(0f, dp(3f), w, h - dp(3f)), dp(4f), dp(4f), fondo)
        if (fotos.isNotEmpty()) {
            val anchoFoto = w / fotos.size
            fotos.forEachIndexed { i, foto ->
                dibujarCrop(canvas, foto, RectF(i * anchoFoto, dp(3f), (i + 1) * anchoFoto, h - dp(3f)))
            }
        }
        val x1 = ventanaInicio * w
        val x2 = ventanaFin * w
        val ventana = RectF(x1, dp(3f), x2, h - dp(3f))
        canvas.drawRect(ventana, tinteTurquesa)
        canvas.drawRect(ventana, turquesa)
        val agarre = dp(9f)
        canvas.drawRect(x1, dp(3f), min(x2, x1 + agarre), h - dp(3f), agarreTurquesa)
        canvas.drawRect(max(x1, x2 - agarre), dp(3f), x2, h - dp(3f), agarreTurquesa)
        val cabezal = x1 + playhead * (x2 - x1)
        canvas.drawLine(cabezal, dp(5f), cabezal, h - dp(5f), blanco)
    }

    private fun tocarVentanaSimple(event: MotionEvent): Boolean {
        val w = width
        if (w <= 0) return false
        val width = w.toFloat()
        val x = event.x.coerceIn(0f, width)
        val x1 = ventanaInicio * width
        val x2 = ventanaFin * width
        val umbral = dp(22f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                toqueX = x; inicioAlTocar = ventanaInicio; finAlTocar = ventanaFin
                // The start edge is checked before the end edge within 22 dp, so on a narrow
                // window the start wins; a touch outside the window grabs nothing.
                modoVentana = when {
                    kotlin.math.abs(x - x1) <= umbral -> 2
                    kotlin.math.abs(x - x2) <= umbral -> 3
                    x in x1..x2 -> 1
                    else -> 0
                }
                return true
            }
            // MOVE and UP both apply the drag, but only UP reports the window to the listener.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (modoVentana == 0) {
                    if (event.actionMasked == MotionEvent.ACTION_UP) parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                val delta = (x - toqueX) / width
                // If the minimum exceeds the maximum, the maximum is used as the minimum.
                val minimo = ventanaMin.coerceAtMost(ventanaMax)
                when (modoVentana) {
                    1 -> {
                        val anchura = finAlTocar - inicioAlTocar
                        // Moving keeps the width unchanged and stops the window at either end.
                        ventanaInicio = (inicioAlTocar + delta).coerceIn(0f, (1f - anchura).coerceAtLeast(0f))
                        ventanaFin = ventanaInicio + anchura
                    }
                    2 -> {
                        // Keeps the end fixed and the width between minimo and ventanaMax.
                        // Example: with fin at 0.9, a maximum of 0.3 and a minimum of 0.05, inicio
                        // stays in [0.6, 0.85].
                        ventanaInicio = (inicioAlTocar + delta).coerceIn(max(0f, finAlTocar - ventanaMax), finAlTocar - minimo.coerceAtMost(finAlTocar))
                    }
                    3 -> {
                        // Keeps the start fixed and the end within [inicio + minimo, min(1, inicio
                        // + ventanaMax)].
                        ventanaFin = (finAlTocar + delta).coerceIn(inicioAlTocar + minimo.coerceAtMost(1f - inicioAlTocar), min(1f, inicioAlTocar + ventanaMax))
                    }
                }
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) { modoVentana = 0; parent?.requestDisallowInterceptTouchEvent(false); listener?.onVentanaSeleccionada(ventanaInicio, ventanaFin); performClick() }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // The window stays where the last MOVE left it, and the listener is not notified.
                modoVentana = 0; parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return true
    }

    /**
     * Center-crops by using the larger scale ratio so the bitmap covers destino, then clips to it;
     * recycled bitmaps are skipped. Example: 160×90 into 100×100 scales by 1.11 to about 178×100,
     * so about 39 px is cut from each side.
     */
    private fun dibujarCrop(canvas: Canvas, bitmap: Bitmap, destino: RectF) {
        if (bitmap.isRecycled) return
        val escala = maxOf(destino.width() / bitmap.width, destino.height() / bitmap.height)
        val anchoEscalado = bitmap.width * escala
        val altoEscalado = bitmap.height * escala
        val mitadAncho = anchoEscalado / 2f
        val mitadAlto = altoEscalado / 2f
        val centro = RectF(destino.centerX() - mitadAncho, destino.centerY() - mitadAlto, destino.centerX() + mitadAncho, destino.centerY() + mitadAlto)
        canvas.save(); canvas.clipRect(destino); canvas.drawBitmap(bitmap, null, centro, null); canvas.restore()
    }
    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
