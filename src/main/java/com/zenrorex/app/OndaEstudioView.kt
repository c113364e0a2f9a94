package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Draws one song as a clip on a timeline whose full width is totalMs, with level bars, name, BPM
 * tag, volume curve and project playhead, and turns touches into moving, trimming or fade-out
 * edits that it reports through the callback properties; the companion estimates BPM from the
 * decoded audio.
 */
class OndaEstudioView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The whole view width stands for this span; px and ms convert between the two scales with it.
     */
    private val totalMs = EstudioSonideroActivity.DURACION_MAXIMA_MS
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    /**
     * Length of the whole source audio; trimming the end can never extend past it.
     */
    private var duracionFuenteMs = 0L
    /**
     * inicioFuenteMs and finFuenteMs bound the part of the source that plays, in source time,
     * while posicionMs places that part on the project timeline.
     */
    private var inicioFuenteMs = 0L
    private var finFuenteMs = 0L

    // Audio cargado en el MP3/track. Es diferente de la posición inicial absoluta.
    var duracionMs = 0L
        private set

    /**
     * Clip start on the project timeline; establecerPosicion keeps it in 0..totalMs minus
     * duracionMs, but trimming the start assigns it directly.
     */
    var posicionMs = 0L
        private set

    /**
     * Drawn as a vertical line across the whole view, even outside the clip.
     */
    var cabezalProyectoMs = 0L
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Null is drawn as "-- BPM".
     */
    var bpmCancion: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Changes the background and clip colours and shows the edge handles.
     */
    var seleccionada = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Fired on every move step of a drag, with the already clamped position.
     */
    var onPosicionCambiada: ((Long) -> Unit)? = null
    /**
     * Fired on each accepted touch-down that is not a double tap.
     */
    var onSeleccionar: (() -> Unit)? = null

    var onFadeOutCambiado: ((Long) -> Unit)? = null

    /**
     * Receives inicioFuenteMs, finFuenteMs and posicionMs after every trim step.
     */
    var onRecorteCambiado: ((Long, Long, Long) -> Unit)? = null
    /**
     * Fired on a double tap over the clip; that tap starts no drag.
     */
    var onRestaurarSolicitado: (() -> Unit)? = null

    var numeroTrack: Int = 1
    var nombreCancion: String = ""

    /**
     * Read in proportion across the bars and clamped to 0..1 when drawn; empty means a synthetic
     * pattern is shown.
     */
    private var amplitudes: FloatArray = floatArrayOf()

    /**
     * Fade lengths in ms, measured back from the clip end (out) and forward from its start (in).
     */
    private var fadeOutMs = 0L
    private var fadeInMs = 0L

    /**
     * Clamps to the current duracionMs, so call it after configurar or configurarRecorte; with
     * duracionMs 0 both fades become 0.
     */
    fun configurarFade(salidaMs: Long, entradaMs: Long) {
        fadeOutMs = salidaMs.coerceIn(0L, duracionMs)
        fadeInMs = entradaMs.coerceIn(0L, duracionMs)
        invalidate()
    }

    /**
     * Uptime of the last accepted touch-down; reset to 0 after a double tap so a third tap starts
     * a new pair.
     */
    private var ultimoToqueMs = 0L
    private var modo = 0
    // 0=ninguno, 1=mover track, 2=recortar inicio, 3=recortar final, 4=fade-out
    private var inicioX = 0f
    /**
     * The Original fields snapshot state at touch-down, so each move step applies the total drag
     * from those values instead of adding up small steps.
     */
    private var posicionInicial = 0L
    private var finFuenteOriginal = 0L

    private var inicioFuenteOriginal = 0L

    private var fadeOriginalMs = 0L
    /**
     * Set once the finger travels more than 3 dp; before that nothing is edited, and lifting
     * without it counts as a click.
     */
    private var moviendo = false

    private fun dp(v: Float) = v * density

    /**
     * Linear mapping: half of totalMs lands at half the width; gives 0 while width is 0.
     */
    private fun px(ms: Long): Float = width * (ms.toDouble() / totalMs).toFloat()

    /**
     * Width is floored at 1 to avoid dividing by zero before layout; negative pixel offsets give
     * negative ms, which drags use as deltas.
     */
    private fun ms(px: Float): Long = ((px.toDouble() / width.coerceAtLeast(1)) * totalMs).toLong()

    /**
     * duracionMs is set before establecerPosicion because the position bound depends on it.
     */
    fun configurar(nombre: String, numero: Int, duracion: Long, posicion: Long) {
        nombreCancion = nombre
        numeroTrack = numero
        duracionMs = duracion.coerceAtLeast(0L)
        establecerPosicion(posicion)
    }

    /**
     * The clip length is the window length but never under 1 000 ms: inicio 2 000 and fin 2 500
     * give 1 000, not 500. The current position is then re-clamped to that length.
     */
    fun configurarRecorte(inicio: Long, fin: Long, total: Long) {
        inicioFuenteMs = inicio
        finFuenteMs = fin
        duracionFuenteMs = total
        duracionMs = (fin - inicio).coerceAtLeast(1_000L)
        establecerPosicion(posicionMs)
    }

    /**
     * duracionMs is capped at totalMs so the upper bound is never negative; a 20 000 ms clip on a
     * 60 000 ms span can start anywhere from 0 to 40 000.
     */
    fun establecerPosicion(valor: Long) {
        posicionMs = valor.coerceIn(0L, (totalMs - duracionMs.coerceAtMost(totalMs)).coerceAtLeast(0L))
        invalidate()
    }

    /**
     * Copies the array so later changes by the caller do not alter what is drawn.
     */
    fun setAmplitudes(datos: FloatArray) {
        amplitudes = datos.copyOf()
        invalidate()
    }

    /**
     * Seconds are truncated and minutes are not wrapped: 3 725 000 ms gives "62:05".
     */
    private fun tiempo(valor: Long): String {
        val s = valor / 1000L
        return String.format("%02d:%02d", s / 60L, s % 60L)
    }

    /**
     * Layers are painted back to front: background, grid, clip, name, bars, BPM tag, volume curve,
     * edge handles, playhead, footer text. The single shared paint is restyled before each layer.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        paint.color = if (seleccionada) Color.rgb(34, 58, 63) else Color.rgb(28, 38, 43)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        paint.color = Color.rgb(52, 67, 73)
        // Sixteen lines at width*i/15 give 15 equal intervals; the last one starts on the right
        // edge.
        for (i in 0..15) {
            val x = width * i / 15f
            // Línea de tiempo visible sin barras gruesas tipo celda.
            canvas.drawRect(x, 0f, x + dp(0.7f), height.toFloat(), paint)
        }

        val x1 = px(posicionMs)
        // The clip end is capped at totalMs, so a clip running past the span is drawn cut off.
        val x2 = px((posicionMs + duracionMs).coerceAtMost(totalMs))

        // Nothing of the clip is drawn when its pixel width is zero, as before layout.
        if (x2 > x1) {
            paint.color = if (seleccionada) Color.rgb(0, 161, 165) else Color.rgb(0, 119, 125)
            // max keeps the block at least 2 dp wide.
            canvas.drawRoundRect(RectF(x1, dp(27f), max(x1 + dp(2f), x2), height - dp(5f)), dp(5f), dp(5f), paint)

            // Nombre grande y protagonista dentro del track.
            // Si el nombre es muy largo lo reduce automáticamente; si no cabe, lo termina con "...".
            if (nombreCancion.isNotBlank()) {
                // Drops the last extension only: "a.b.mp3" becomes "a.b", and a name with no dot
                // stays whole.
                val textoNombre = nombreCancion.substringBeforeLast('.', nombreCancion)
                val margenTexto = dp(7f)
                // The limit comes from the full view width minus both margins, not from the clip
                // width.
                val anchoTextoMax = (width - margenTexto * 2f).coerceAtLeast(1f)

                paint.style = Paint.Style.FILL
                paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                paint.textAlign = Paint.Align.LEFT
                paint.textSize = dp(15f)
                var anchoActual = paint.measureText(textoNombre)
                if (anchoActual > anchoTextoMax) {
                    // Shrinks in proportion: 400 px of text against a 300 px limit scales the size
                    // by 0.75, but never below 8 dp; anything still too wide is ellipsized next.
                    paint.textSize = (paint.textSize * anchoTextoMax / anchoActual).coerceAtLeast(dp(8f))
                }

                // TextPaint is built from the current paint, so the bold face and reduced size are
                // measured.
                val textoFinal = TextUtils.ellipsize(
                    textoNombre,
                    TextPaint(paint),
                    anchoTextoMax,
                    TextUtils.TruncateAt.END
                ).toString()

                paint.color = Color.argb(165, 230, 250, 249)
                canvas.drawText(textoFinal, margenTexto, dp(57f), paint)
                // The paint is shared, so the bold face is undone here; size and alignment are set
                // again by each later text block.
                paint.typeface = Typeface.DEFAULT
            }


            // Ondas reales de la canción. Si todavía no cargan, dibuja una referencia simple.
            paint.color = Color.rgb(132, 239, 232)
            paint.strokeWidth = dp(1.4f)
            // Bars are centred between 29 dp from the top and 12 dp from the bottom.
            val centroY = (dp(29f) + height - dp(12f)) / 2f
            val anchoClip = x2 - x1
            val paso = dp(4f)
            // One bar per 4 dp of clip width, at least one.
            val barras = max(1, (anchoClip / paso).toInt())
            for (i in 0 until barras) {
                // t is the centre of each bar as a fraction of the clip: with 10 bars it runs
                // 0.05, 0.15 … 0.95.
                val t = (i + 0.5f) / barras
                val amp = if (amplitudes.isEmpty()) {
                    // Placeholder heights from |sin(1.7·i)|, fixed per index and between 0.15 and
                    // 0.9.
                    0.15f + 0.75f * kotlin.math.abs(kotlin.math.sin(i * 1.7)).toFloat()
                } else {
                    // With 100 amplitudes and 10 bars, bar 0 reads index 5 and bar 9 reads index
                    // 95.
                    val idx = (t * amplitudes.size).toInt().coerceIn(0, amplitudes.lastIndex)
                    amplitudes[idx].coerceIn(0f, 1f)
                }
                // This local px shadows the px() helper for the rest of the loop.
                val px = x1 + anchoClip * t
                // Half-height is 2 dp plus up to 43% of the band between 29 dp and height minus 12
                // dp, scaled by amp.
                val alto = dp(2f) + (height - dp(29f) - dp(12f)) * 0.86f * 0.5f * amp
                canvas.drawLine(px, centroY - alto, px, centroY + alto, paint)
            }

            // BPM real se muestra en la ondita del propio track.
            paint.style = Paint.Style.FILL
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textAlign = Paint.Align.RIGHT
            paint.textSize = dp(11f)
            val textoBpm = bpmCancion?.let { "$it BPM" } ?: "-- BPM"
            // At the track's end, under its volume line, on a dark tag so the bars don't hide it.
            val finBpm = x2 - dp(12f)
            paint.color = Color.argb(190, 6, 32, 35)
            // The text is right-aligned at finBpm, so the tag spans from its measured start minus
            // 8 dp to 4 dp past finBpm.
            canvas.drawRoundRect(RectF(finBpm - paint.measureText(textoBpm) - dp(8f), dp(38f), finBpm + dp(4f), dp(53f)), dp(4f), dp(4f), paint)
            paint.color = Color.rgb(150, 243, 228)
            canvas.drawText(textoBpm, finBpm, dp(49f), paint)
            paint.typeface = Typeface.DEFAULT
        }

        // Curva de volumen dentro del propio track: subida al inicio y bajada al final.
        if (x2 > x1) {
            val nivel = dp(34f)
            val abajo = height - dp(26f)
            // Fade-out starts px(fadeOutMs) left of the clip end but not before x1; fade-in ends
            // px(fadeInMs) right of the start but not past x2.
            val fadeOutInicio = (x2 - px(fadeOutMs)).coerceAtLeast(x1)
            val fadeInFin = (x1 + px(fadeInMs)).coerceAtMost(x2)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(2f)

            // Línea principal: estable mientras la canción suena al volumen normal.
            paint.color = Color.rgb(255, 210, 95)
            canvas.drawLine(x1, nivel, fadeOutInicio, nivel, paint)
            // With fadeOutMs 0 this slope collapses into a vertical line at the clip end.
            canvas.drawLine(fadeOutInicio, nivel, x2, abajo, paint)

            if (fadeInMs > 0L) {
                paint.color = Color.rgb(120, 255, 206)
                canvas.drawLine(x1, abajo, fadeInFin, nivel, paint)
            }

            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(255, 210, 95)
            // This dot is the fade-out handle; onTouchEvent accepts it within 13 dp horizontally
            // and 25–45 dp vertically, around the 34 dp line.
            canvas.drawCircle(fadeOutInicio, nivel, dp(5.5f), paint)
        }

        if (seleccionada && x2 > x1) {
            paint.color = Color.rgb(215, 255, 251)
            // Each 4 dp edge handle is clamped so it stays inside the clip.
            canvas.drawRoundRect(RectF(x1, dp(26f), (x1 + dp(4f)).coerceAtMost(x2), height - dp(23f)), dp(2f), dp(2f), paint)
            canvas.drawRoundRect(RectF((x2 - dp(4f)).coerceAtLeast(x1), dp(26f), x2, height - dp(23f)), dp(2f), dp(2f), paint)
        }

        val xCabezal = px(cabezalProyectoMs)
        paint.color = Color.rgb(255, 200, 90)
        paint.strokeWidth = dp(1.4f)
        canvas.drawLine(xCabezal, 0f, xCabezal, height.toFloat(), paint)

        paint.textAlign = Paint.Align.LEFT
        paint.color = Color.rgb(180, 204, 208)
        paint.textSize = dp(10f)
        // Shows clip start, clip length and clip end, the end capped at totalMs.
        canvas.drawText(
            "INICIO ${tiempo(posicionMs)}  ·  MP3 ${tiempo(duracionMs)}  ·  FIN ${tiempo((posicionMs + duracionMs).coerceAtMost(totalMs))}",
            dp(5f), height - dp(3f), paint
        )
    }

    /**
     * Returning false on touch-down outside the clip lets the touch go elsewhere; returning true
     * elsewhere keeps the gesture here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x1 = px(posicionMs)
                val x2 = px((posicionMs + duracionMs).coerceAtMost(totalMs))
                // Solo acepta toques sobre el clip, con un margen de 7 dp a cada lado.
                if (event.x < x1 - dp(7f) || event.x > x2 + dp(7f)) return false

                val ahora = SystemClock.uptimeMillis()
                // A double tap needs the system tap timeout and less than 28 dp from the previous
                // touch-down x; modo keeps its last value, 0 after a finished gesture, so later
                // moves return false.
                if (ahora - ultimoToqueMs < ViewConfiguration.getDoubleTapTimeout() && abs(event.x - inicioX) < dp(28f)) {
                    ultimoToqueMs = 0L
                    onRestaurarSolicitado?.invoke()
                    return true
                }
                ultimoToqueMs = ahora

                // Snapshots everything a drag will change, so each move step can recompute from
                // the touch-down state.
                onSeleccionar?.invoke()
                inicioX = event.x
                posicionInicial = posicionMs
                fadeOriginalMs = fadeOutMs
                inicioFuenteOriginal = inicioFuenteMs
                finFuenteOriginal = finFuenteMs
                moviendo = false

                val manija = dp(11f)
                // Same x as the drawn fade handle, without the clamp to x1.
                val xFade = x2 - px(fadeOutMs)
                val tocaFadeBorde = event.y in dp(25f)..dp(45f) && abs(event.x - xFade) <= dp(13f)

                // Checked in order: fade handle first, then start edge, then end edge, else the
                // whole clip moves; on a clip under 22 dp wide both edges are in reach and the
                // start wins.
                modo = when {
                    tocaFadeBorde -> 4
                    abs(event.x - x1) <= manija -> 2
                    abs(event.x - x2) <= manija -> 3
                    else -> 1
                }

                // Stops scrolling parents from stealing the drag; released on up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (modo == 0) return false
                // Once past 3 dp the gesture stays a drag even if the finger returns.
                if (abs(event.x - inicioX) > dp(3f)) moviendo = true

                if (moviendo) {
                    // Delta is the total displacement since touch-down converted to ms, negative
                    // when dragging left.
                    val delta = ms(event.x - inicioX)
                    when (modo) {
                        1 -> {
                            // The callback gets the clamped position, not the raw one.
                            establecerPosicion(posicionInicial + delta)
                            onPosicionCambiada?.invoke(posicionMs)
                        }
                        2 -> {
                            // nuevoExtra shifts source start and timeline start together, so the
                            // clip end stays put. Example: inicio 5 000, fin 65 000, position 2
                            // 000 give bounds max(-5 000, -2 000) = -2 000 and 59 000, so a -3 000
                            // drag stops at inicio 3 000, position 0.
                            val minimo = -inicioFuenteOriginal
                            val extraPermitido = -posicionInicial
                            val permitido = max(minimo, extraPermitido)
                            val maximo = (finFuenteOriginal - inicioFuenteOriginal - 1000L).coerceAtLeast(permitido)
                            val nuevoExtra = delta.coerceIn(permitido, maximo)
                            inicioFuenteMs = inicioFuenteOriginal + nuevoExtra
                            // Set directly, skipping establecerPosicion, because the bounds above
                            // already keep it at 0 or more.
                            posicionMs = posicionInicial + nuevoExtra
                            duracionMs = finFuenteMs - inicioFuenteMs
                            onRecorteCambiado?.invoke(inicioFuenteMs, finFuenteMs, posicionMs)
                            invalidate()
                        }
                        3 -> {
                            // The end stays at least 1 000 ms after the start and at most the
                            // smaller of the source length and where the clip end hits totalMs:
                            // source 200 000, inicio 0, position 250 000 and totalMs 300 000 cap
                            // fin at 50 000.
                            val minimo = inicioFuenteOriginal + 1_000L
                            val maximoAudio = duracionFuenteMs.coerceAtMost(
                                inicioFuenteOriginal + (totalMs - posicionInicial)
                            )
                            val maximo = maximoAudio.coerceAtLeast(minimo)
                            finFuenteMs = (finFuenteOriginal + delta).coerceIn(minimo, maximo)
                            duracionMs = finFuenteMs - inicioFuenteMs
                            onRecorteCambiado?.invoke(inicioFuenteMs, finFuenteMs, posicionMs)
                            invalidate()
                        }
                        4 -> {
                            // The handle sits fadeOutMs before the end, so dragging left (negative
                            // delta) lengthens the fade: 4 000 with a -2 000 drag gives 6 000,
                            // clamped to 0..duracionMs.
                            fadeOutMs = (fadeOriginalMs - delta).coerceIn(0L, duracionMs)
                            onFadeOutCambiado?.invoke(fadeOutMs)
                            invalidate()
                        }
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (modo == 0) return false
                // A touch that never passed the 3 dp threshold is a click.
                if (!moviendo) performClick()
                modo = 0
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture ends the drag without a click.
                modo = 0
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        // Other actions, such as extra pointers, go to the default handling.
        return super.onTouchEvent(event)
    }

    /**
     * Calls super so click listeners and accessibility run, then reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    companion object {
        /**
         * Detecta el BPM más probable de una canción analizando su MP3 en tiempo.
         *
         * Primero convierte el audio MP3 a PCM mono, luego calcula un contorno de energía
         * cada ~10 ms y busca el pulso repetido con autocorrelación.
         */
        fun detectarBpm(context: Context, uri: Uri): Int? {
            val extractor = MediaExtractor()
            var decoder: MediaCodec? = null
            try {
                extractor.setDataSource(context, uri, null)
                var indice = -1
                // Picks the first track whose MIME type starts with "audio/".
                for (i in 0 until extractor.trackCount) {
                    val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                    if (mime.startsWith("audio/")) {
                        indice = i
                        break
                    }
                }
                if (indice < 0) return null

                extractor.selectTrack(indice)
                val formato = extractor.getTrackFormat(indice)
                val mime = formato.getString(MediaFormat.KEY_MIME) ?: return null
                decoder = MediaCodec.createDecoderByType(mime)
                decoder.configure(formato, null, null, 0)
                decoder.start()

                val info = MediaCodec.BufferInfo()
                // One value per 10 ms of audio: the mean absolute sample level, scaled to 0..1.
                val envolvente = ArrayList<Double>(4500)
                var actual = 0.0
                var muestras = 0
                var acumulado = 0
                val maximoMuestras = 4500   // 45 s de envolvente en pasos de 10 ms.
                var entradaTerminada = false
                var salidaTerminada = false
                // Taken from the container first and replaced when the decoder reports its output
                // format.
                var sampleRate = formato.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channels = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var ultimoTiempo = 0L
                // Counts waits with no output in a row; 300 waits of 10 ms end the loop, and any
                // output buffer resets it.
                var intentosVacios = 0

                while (!salidaTerminada && envolvente.size < maximoMuestras && intentosVacios < 300) {
                    if (!entradaTerminada) {
                        // Input is fed only until end of stream is queued; a negative index just
                        // skips feeding this turn.
                        val entry = decoder.dequeueInputBuffer(10_000)
                        if (entry >= 0) {
                            val buffer = decoder.getInputBuffer(entry) ?: break
                            buffer.clear()
                            val n = extractor.readSampleData(buffer, 0)
                            // A negative size means no samples are left, so an empty buffer
                            // carries the end-of-stream flag.
                            if (n < 0) {
                                decoder.queueInputBuffer(entry, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                entradaTerminada = true
                            } else {
                                decoder.queueInputBuffer(entry, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    when (val salida = decoder.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = decoder.outputFormat
                            sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            // Only 16-bit PCM is read; output without an encoding key is treated
                            // as 16-bit.
                            if (f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                f.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                            ) return null
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> intentosVacios++
                        else -> if (salida >= 0) {
                            val out = decoder.getOutputBuffer(salida)
                            if (out != null && info.size > 0 && sampleRate > 0 && channels > 0) {
                                out.position(info.offset)
                                out.limit(info.offset + info.size)
                                // Slices exactly the valid bytes as little-endian; each .short
                                // read moves two bytes on.
                                val shorts = out.slice().order(ByteOrder.LITTLE_ENDIAN)
                                val total = shorts.remaining() / 2
                                // 4 608 bytes of stereo give 2 304 samples and 1 152 frames.
                                val frames = total / channels
                                // Muestras por cada tramo de 10 ms.
                                val acumuladoObjetivo = max(1, (sampleRate * 10L / 1000L).toInt())
                                for (frame in 0 until frames) {
                                    var acum = 0.0
                                    // Averages the channels of one frame, each scaled by 32768.
                                    repeat(channels) { acum += abs(shorts.short.toInt()) / 32768.0 }
                                    actual += acum / channels
                                    muestras++
                                    acumulado++
                                    if (acumulado >= acumuladoObjetivo) {
                                        // The counters persist across buffers, so a 10 ms step can
                                        // span two output buffers.
                                        envolvente += actual / muestras
                                        actual = 0.0; muestras = 0; acumulado = 0
                                        // This break leaves only the frame loop; the outer while
                                        // checks the size again.
                                        if (envolvente.size >= maximoMuestras) break
                                    }
                                }
                                ultimoTiempo = info.presentationTimeUs
                            }
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) salidaTerminada = true
                            decoder.releaseOutputBuffer(salida, false)
                            intentosVacios = 0
                        }
                    }
                    // Also stops once output reaches 45 s of presentation time.
                    if (ultimoTiempo >= 45_000_000L) break
                }

                // 800 steps of 10 ms is 8 s.
                if (envolvente.size < 800) return null
                val valores = DoubleArray(envolvente.size)
                // Keeps only rises in level, the onsets; valores[0] stays 0.
                for (i in 1 until envolvente.size) valores[i] = max(0.0, envolvente[i] - envolvente[i - 1])
                val media = valores.average()
                // Removing the mean makes the correlation below compare deviations.
                for (i in valores.indices) valores[i] -= media

                val resultado = ArrayList<Pair<Int, Double>>()
                for (bpm in 65..190) {
                    // Lag in 10 ms steps: 120 BPM gives 50 (500 ms), 65 gives 92, 190 gives 32;
                    // near the top neighbouring BPMs round to the same lag and score the same.
                    val retraso = Math.round(6_000.0 / bpm).toInt()
                    var numerador = 0.0
                    var energiaA = 0.0
                    var energiaB = 0.0
                    for (i in retraso until valores.size) {
                        val a = valores[i]
                        val b = valores[i - retraso]
                        numerador += a * b
                        energiaA += a * a
                        energiaB += b * b
                    }
                    // Normalized correlation between the series and itself shifted by the lag, in
                    // -1..1; the floor avoids dividing by zero on silence.
                    val score = numerador / sqrt(energiaA * energiaB).coerceAtLeast(1e-12)
                    resultado.add(bpm to score)
                }
                // maxByOrNull keeps the first maximum, so tied lags report the lowest BPM.
                val mejor = resultado.maxByOrNull { it.second } ?: return null
                // Peaks under 0.09 are treated as no clear beat.
                return if (mejor.second >= 0.09) mejor.first else null
            } catch (_: Exception) {
                // Any exception, including a missing format key or unreadable source, gives null.
                return null
            } finally {
                // Stop and release are wrapped separately so a failing stop still releases the
                // decoder and extractor.
                decoder?.let { try { it.stop() } catch (_: Exception) {}; try { it.release() } catch (_: Exception) {} }
                try { extractor.release() } catch (_: Exception) {}
            }
        }
    }
}
