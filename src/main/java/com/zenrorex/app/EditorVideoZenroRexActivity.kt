/*
 * Runs a video editor that lays photos and video clips over a finished audio mix, previews the
 * composed frame, and exports and uploads an MP4. onCreate sizes the project from the mix's WAV
 * header or media duration, builds every view in code, opens a MediaPlayer for the mix, and on a
 * single worker thread prepares 44.1 kHz stereo PCM plus waveform peaks. While playing, the tick
 * runnable on the main looper moves the play head and redraws the preview through the same
 * compositor the export uses. Clips enter through tramo and agregar, and their effects live in
 * fxClips; exportar snapshots all of this before codificar feeds frames and PCM to the encoder.
 */
package com.zenrorex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Video editor: photos and videos over the mix made in EstudioSonideroActivity, a manual timeline,
 * per-clip effects, MP4 export and publishing to ClipX. The first commit has no layout for it, so
 * its views are built in code like its helper views.
 */
class EditorVideoZenroRexActivity : AppCompatActivity() {

    /**
     * Constants here assume the PCM layout every sample reader relies on: 44.1 kHz, two channels,
     * 16 bits, so one frame is 4 bytes.
     */
    companion object {
        /** Absolute path of the mix file (WAV or MP3) the studio opens this editor with. */
        const val EXTRA_MEZCLA = "ruta_mezcla"
        /**
         * Sample rate used to turn milliseconds into PCM frames and byte offsets, e.g. 1,000 ms is
         * 44,100 frames or 176,400 bytes.
         */
        private const val FRECUENCIA = 44_100
        /**
         * Frame rate of the exported video; codificar reads 44,100 / 24 ≈ 1,837 or 1,838 audio
         * frames per video frame.
         */
        private const val FPS = 24
        /**
         * Default length of a new photo when no stretch was dragged on the timeline; tramo may
         * still shorten it to fit the mix.
         */
        private const val FOTO_MS = 5_000L
        private val DORADO = Color.rgb(212, 175, 55)
        /**
         * Each pair maps a label shown on the selector button to the code stored in FxClip.entrada
         * or salida; the codes, not list positions, are what is saved.
         */
        private val TRANSICIONES = listOf("NINGUNA" to 0, "FUNDIDO" to 1, "ZOOM" to 2, "DESLIZAR" to 3, "ASENTAR" to 5)
        /**
         * Motion codes for FxClip.movimiento; editarFxClip puts a code-0 entry in front of these
         * whose label depends on whether the clip is a video.
         */
        private val MOVIMIENTOS = listOf(
            "ACERCAR" to 1, "ALEJAR" to 2, "IZQUIERDA" to 3, "DERECHA" to 4,
            "ARRIBA" to 5, "ABAJO" to 6, "DIAGONAL" to 7, "VAIVÉN" to 8
        )
        /**
         * Filter codes for FxClip.filtro, passed to FxExportacionZenroRex.filtro for the popup's
         * video layer.
         */
        private val FILTROS = listOf("NINGUNO" to 0, "B/N" to 1, "SEPIA" to 2, "SATURADO" to 3, "VIVO" to 4)

        /** "PROBAR FRAGMENTO": plays the clip's stretch of the mix with its effects, or stops it. */
        @JvmStatic
        fun alternarPruebaFragmento(
            probando: Ref.BooleanRef,
            activity: EditorVideoZenroRexActivity,
            clip: ElementoVideoZenroRex,
            inicioPruebaReloj: Ref.LongRef,
            inicioPruebaAudio: Ref.LongRef,
            popupIniciado: Ref.BooleanRef,
            esVideo: Boolean,
            popupPreparado: Ref.BooleanRef,
            reproductorPopup: Ref.ObjectRef<MediaPlayer?>,
            botonProbar: Button,
            reloj: Handler,
            avance: AvancePruebaPopupFx
        ) {
            // A second call while a test is running stops it: the progress runnable is removed,
            // the main mix is paused only if it is playing, and the popup's video is paused.
            if (probando.element) {
                // The three Ref holders are shared with AvancePruebaPopupFx and the popup's
                // listeners, so resetting them here is what those objects see on their next run.
                probando.element = false
                reloj.removeCallbacks(avance)
                if (activity.reproduciendo) activity.alternarReproduccion()
                try {
                    reproductorPopup.element?.pause()
                } catch (_: Exception) {
                }
                popupIniciado.element = false
                botonProbar.text = "▶ PROBAR FRAGMENTO"
                return
            }
            // Starting records both the wall clock and the clip's start in the mix; the progress
            // runnable can then work out how far into the clip the test has gone.
            probando.element = true
            inicioPruebaReloj.element = SystemClock.elapsedRealtime()
            inicioPruebaAudio.element = clip.posicionMs
            // The mix is moved to the clip's own position before it starts, so the test plays
            // exactly the stretch under this clip.
            activity.posicionarCabezal(clip.posicionMs)
            if (!activity.reproduciendo) activity.alternarReproduccion()
            popupIniciado.element = true
            // The popup's video player starts only once its surface has prepared it; before that
            // only the mix plays.
            if (esVideo && popupPreparado.element) try {
                reproductorPopup.element?.start()
            } catch (_: Exception) {
            }
            botonProbar.text = "■ DETENER"
            // Posting the runnable to the popup's own handler lets the stop branch cancel it with
            // removeCallbacks.
            reloj.post(avance)
        }
    }

    /** One clip's effects while edited in the popup; exportacion() is the export twin. */
    data class FxClip(
        var entrada: Int = 0,
        var movimiento: Int = 0,
        var salida: Int = 0,
        var filtro: Int = 0,
        var transicionMs: Int = 600
    ) {
        /**
         * Passes the same five values to the export type, widening the transition length to Long,
         * so the preview and the export read identical settings.
         */
        internal fun exportacion() = FxExportacionZenroRex(entrada, movimiento, salida, filtro, transicionMs.toLong())
    }

    /** The composed preview frame; its stamp is the export compositor's. */
    inner class VistaPrevia : View(this@EditorVideoZenroRexActivity) {
        /**
         * The bitmap filter flag smooths the stretched frame, because the bitmap is drawn to fill
         * the whole view whatever its size.
         */
        private val pincel = Paint(Paint.FILTER_BITMAP_FLAG)
        /**
         * The view owns whatever bitmap is assigned here: the setter recycles the previous one, so
         * a caller must not keep drawing a bitmap after replacing it.
         */
        internal var fotograma: Bitmap? = null
            set(valor) {
                field?.recycle()
                field = valor
                invalidate()
            }

        override fun onDraw(canvas: Canvas) {
            // A null frame draws nothing, which is what refrescarVista leaves after a compositor
            // failure.
            fotograma?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), pincel) }
        }

        /**
         * Draws the animated stamp through the preview compositor, so the overlay and the exported
         * frame share one drawing routine.
         */
        fun dibujarSello(c: Canvas, w: Int, h: Int, tSeg: Double) =
            compositorVista.dibujarSelloAnimado(c, w.toFloat(), h.toFloat(), tSeg)
    }

    /**
     * Fields of a parsed WAV header: sample rate, channel count, bits per sample, byte offset
     * where the data chunk's samples begin, and the data length in bytes, clipped to the file's
     * size.
     */
    private class Wav(val frecuencia: Int, val canales: Int, val bits: Int, val inicio: Long, val bytes: Long)

    internal lateinit var proyecto: ProyectoVideoZenroRex
    internal val elementosManuales get() = proyecto.elementos
    /**
     * Keys are compared by reference, so two clips with equal fields still keep separate effects;
     * clips with no entry use FxClip's defaults.
     */
    private val fxClips = IdentityHashMap<ElementoVideoZenroRex, FxClip>()
    /**
     * Per-pixel waveform peaks for the ruler, filled by prepararPcm; null until the worker
     * finishes.
     */
    internal var picosAudio: FloatArray? = null
    internal var modoManual = false
    /**
     * Play head position in milliseconds; posicionarCabezal keeps it within 0 to the mix's
     * duration.
     */
    internal var tiempoVistaMs = 0L
    internal var textoManual = ""
    internal var textoManualInicioMs = 0L
    /**
     * Starts at the mix's full length in onCreate, so on-screen text covers the whole video until
     * its range is dragged on the film strip.
     */
    internal var textoManualDuracionMs = 0L
    private var textoEstilo = 0
    internal lateinit var vista: VistaPrevia
    /**
     * Taken once at construction, so animations are measured from when the screen was created.
     */
    internal val inicioAnimacion = SystemClock.uptimeMillis()
    internal var zoomTiempo = 1f
    /**
     * Screen width minus the 96 dp label column, never below 120 dp; multiplied by zoomTiempo it
     * gives the track width in pixels.
     */
    internal val anchoBaseTiempo get() = (resources.displayMetrics.widthPixels - dp(96)).coerceAtLeast(dp(120))
    /**
     * Cleared outside this code when the user scrolls the tracks; alternarReproduccion sets it
     * again so playback brings the head back into view.
     */
    internal var siguiendoCabezal = true
    internal var reproductor: MediaPlayer? = null
    internal var reproduciendo = false
    /**
     * One flag per global visual effect, edited in place by elegirEfectos and copied by
     * configuracion.
     */
    internal val efectos = BooleanArray(25)
    internal val intensidadVisual = 0.65f
    internal val turquesa = Color.rgb(24, 214, 204)
    internal val analizadorAudio = AnalizadorAudioZenroRex()
    internal val motorVisual = MotorVisualZenroRex()

    // The mix as 44.1 kHz stereo 16-bit PCM (the WAV itself, or a decoded copy) once it is read.
    private var pcmMezcla: File? = null
    /**
     * Byte offset of the first sample in pcmMezcla: the data chunk's start for a WAV used as is, 0
     * for the decoded copy.
     */
    private var pcmInicio = 0L

    /** True once the mix's samples are at hand: its levels then follow the play head. */
    internal val mezclaDirecta get() = pcmMezcla != null
    /**
     * Set only after an export leaves a file in place; publicar refuses to run until it is set.
     */
    internal var mp4Exportado: File? = null
    /**
     * A new random 32-character hex string per finished export, sent with the upload; publishing
     * the same export again reuses it.
     */
    private var tokenPublicacion = ""
    /**
     * A dragged stretch in milliseconds, start to end; tramo reads and clears it, so it applies to
     * one added element only.
     */
    private var seleccion: LongRange? = null
    private lateinit var compositorVista: CompositorExportacionZenroRex
    /**
     * One worker thread, so PCM preparation and exports run one after another and never at the
     * same time.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time of the last tick, used to advance the play head when the player cannot
     * report its position.
     */
    private var ultimoTick = 0L

    private lateinit var contenedor: CapaManualEditorVideo
    private lateinit var linea: FilmTimelineView
    private lateinit var panelManual: PanelManualEditorVideo
    private lateinit var pistas: FrameLayout
    private lateinit var regla: ReglaOndaEditorVideo
    private lateinit var cabezal: View
    private lateinit var botonPlay: Button
    private lateinit var etiquetaTiempo: TextView
    private lateinit var estado: TextView
    private lateinit var campoTitulo: EditText
    private lateinit var campoDescripcion: EditText
    private lateinit var campoHashtags: EditText

    /**
     * A cancelled picker returns null and adds nothing.
     */
    private val elegirFoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) agregarFotoDirectamente(uri)
    }
    private val elegirVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) agregarVideoDirectamente(uri)
    }

    // Follows the mix while it plays: play head, audio level and preview, about 30 times a second.
    private val tick = object : Runnable {
        // Returning when playback is off ends the chain; alternarReproduccion also removes pending
        // runs, so only one chain is ever scheduled.
        override fun run() {
            if (!reproduciendo) return
            val ahora = SystemClock.elapsedRealtime()
            // The player's position is preferred; with no player, or if it throws, the head
            // advances by the wall-clock time since the last tick, e.g. 33 ms later from 10,000 ms
            // gives 10,033 ms.
            tiempoVistaMs = try {
                reproductor?.currentPosition?.toLong()
            } catch (_: Exception) {
                null
            } ?: (tiempoVistaMs + ahora - ultimoTick)
            ultimoTick = ahora
            // Reaching the end clamps the head to the mix's length and stops playback, which also
            // stops the rescheduling below.
            if (tiempoVistaMs >= duracionActual()) {
                tiempoVistaMs = duracionActual()
                alternarReproduccion()
            }
            actualizarNivel()
            mostrarCabezal()
            // Rescheduling only while still playing keeps the chain from outliving a stop made
            // inside this run.
            if (reproduciendo) reloj.postDelayed(this, 33)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty path; cabeceraWav and duracionMedio then fail and give
        // null and 0.
        val mezcla = File(intent.getStringExtra(EXTRA_MEZCLA).orEmpty())
        // Duration is taken from the WAV header's byte count: bytes × 1000 / (rate × channels ×
        // bits / 8), e.g. 1,764,000 bytes of 44.1 kHz stereo 16-bit audio (176,400 bytes a second)
        // is 10,000 ms. Other formats fall back to the media metadata.
        val wav = cabeceraWav(mezcla)
        // The project's rules refuse a mix shorter than 1 ms or longer than 15 minutes.
        proyecto = try {
            ProyectoVideoZenroRex(
                Uri.fromFile(mezcla),
                wav?.let { it.bytes * 1000 / (it.frecuencia.toLong() * it.canales * it.bits / 8) } ?: duracionMedio(Uri.fromFile(mezcla))
            )
        } catch (e: IllegalArgumentException) {
            // A rejected mix ends the activity before any view or compositor exists, which is why
            // onDestroy checks compositorVista before closing it.
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        textoManualDuracionMs = proyecto.duracionAudioMs
        // The compositor must exist before the first refresh, which actualizarPistasManual
        // triggers through mostrarCabezal.
        compositorVista = CompositorExportacionZenroRex(this, 270, 480)
        // The project has to be built first, because crearPantalla fills the title, description
        // and hashtag fields from it.
        setContentView(crearPantalla())
        // A player that fails to open leaves null; playback then runs on the wall clock alone,
        // with no sound.
        reproductor = try {
            MediaPlayer().apply {
                setDataSource(mezcla.absolutePath)
                prepare()
                // Finishing the mix flips the playing state off through the same toggle as the
                // button, so the button label and the tick chain stay in step.
                setOnCompletionListener { if (reproduciendo) alternarReproduccion() }
            }
        } catch (_: Exception) {
            null
        }
        // Reading and decoding the mix is kept off the main thread; until it finishes, levels are
        // not measured and export is refused.
        hilo.execute { prepararPcm(mezcla, wav) }
        actualizarPistasManual()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses playback through the toggle, which also stops the tick chain.
        if (reproduciendo) alternarReproduccion()
    }

    override fun onDestroy() {
        // Removing every pending message stops the tick chain before the player it reads is
        // released.
        reloj.removeCallbacksAndMessages(null)
        reproductor?.release()
        reproductor = null
        hilo.shutdown()
        if (::compositorVista.isInitialized) compositorVista.close()
        super.onDestroy()
    }

    internal fun dp(v: Int): Float = v * resources.displayMetrics.density

    internal fun duracionActual(): Long = proyecto.duracionAudioMs

    /**
     * Builds the whole screen in code: a fixed 180×320 dp preview with the manual overlay stacked
     * on it, the play row, the film strip, the hidden manual tracks, the add and mode buttons, the
     * text and metadata fields, and the export and publish row, all inside a ScrollView.
     */
    private fun crearPantalla(): View {
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(7, 13, 24))
            setPadding(dp(10).toInt(), dp(10).toInt(), dp(10).toInt(), dp(10).toInt())
        }
        vista = VistaPrevia()
        contenedor = CapaManualEditorVideo(this)
        val marco = FrameLayout(this).apply {
            addView(vista, FrameLayout.LayoutParams(-1, -1))
            addView(contenedor, FrameLayout.LayoutParams(-1, -1))
        }
        raiz.addView(marco, LinearLayout.LayoutParams(dp(180).toInt(), dp(320).toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL })
        botonPlay = boton("▶") { alternarReproduccion() }
        etiquetaTiempo = texto("")
        raiz.addView(fila(botonPlay, etiquetaTiempo))

        // Every drag or tap on the strip reports a fraction of the mix from 0 to 1; buscar turns
        // it into milliseconds.
        linea = FilmTimelineView(this).apply { setModoTransicion(true) }
        linea.listener = object : FilmTimelineView.Listener {
            override fun onInicioEdicion(fraccion: Float) = buscar(fraccion)
            override fun onMover(fraccion: Float) = buscar(fraccion)
            override fun onBuscar(fraccion: Float) = buscar(fraccion)

            // A dragged stretch is where the next photo or video goes.
            override fun onRecortar(desde: Float, hasta: Float) {
                // The two ends are ordered, so dragging backwards works too: desde 0.5 and hasta
                // 0.25 on a 60,000 ms mix give 15,000..30,000.
                seleccion = (minOf(desde, hasta) * duracionActual()).toLong()..(maxOf(desde, hasta) * duracionActual()).toLong()
                buscar(minOf(desde, hasta))
            }

            override fun onRangoTextoCambiado(indice: Int, inicio: Float, fin: Float) {
                // The text's range is kept in milliseconds, e.g. 0.1 to 0.3 of 60,000 ms starts at
                // 6,000 ms and lasts 12,000 ms.
                textoManualInicioMs = (inicio * duracionActual()).toLong()
                textoManualDuracionMs = ((fin - inicio) * duracionActual()).toLong()
                refrescarVista()
            }

            override fun onCorteSeleccionado(indice: Int) {
                // An index the list no longer has opens nothing.
                elementosManuales.getOrNull(indice)?.let { editarFxClip(it) }
            }

            override fun onTransicionSolicitada(indice: Int) = onCorteSeleccionado(indice)

            override fun onDuracionTransicion(indice: Int, duracionMs: Long) {
                // Changing the duration from the strip creates a default FxClip for the clip if it
                // had none, then stores only the new length.
                elementosManuales.getOrNull(indice)?.let { fxClips.getOrPut(it) { FxClip() }.transicionMs = duracionMs.toInt() }
            }
        }
        raiz.addView(linea, LinearLayout.LayoutParams(-1, dp(96).toInt()))

        regla = ReglaOndaEditorVideo(this).apply { setBackgroundColor(Color.rgb(16, 26, 40)) }
        cabezal = View(this).apply { setBackgroundColor(Color.WHITE) }
        pistas = FrameLayout(this)
        // The tracks panel starts hidden; alternarModoManual shows it.
        panelManual = PanelManualEditorVideo(this).apply {
            addView(pistas)
            visibility = View.GONE
        }
        raiz.addView(panelManual, LinearLayout.LayoutParams(-1, dp(90).toInt()))

        raiz.addView(fila(boton("+ FOTO") { elegirFoto.launch("image/*") }, boton("+ VIDEO") { elegirVideo.launch("video/*") }))
        raiz.addView(fila(boton("MODO MANUAL") { alternarModoManual(it as Button) }, boton("EFECTOS") { elegirEfectos() }))
        val campoTexto = campo("Texto en pantalla", "")
        campoTexto.doAfterTextChanged {
            textoManual = it.toString()
            mostrarTextoEnLinea()
            refrescarVista()
        }
        raiz.addView(fila(campoTexto, boton("ESTILO 1") {
            // Five text styles are cycled 0 to 4, shown to the user as 1 to 5.
            textoEstilo = (textoEstilo + 1) % 5
            (it as Button).text = "ESTILO ${textoEstilo + 1}"
            refrescarVista()
        }))
        campoTitulo = campo("Título", proyecto.titulo)
        campoDescripcion = campo("Descripción", proyecto.descripcion)
        campoHashtags = campo("#hashtags", proyecto.hashtags)
        listOf(campoTitulo, campoDescripcion, campoHashtags).forEach { raiz.addView(it) }
        raiz.addView(fila(boton("EXPORTAR MP4") { exportar() }, boton("PUBLICAR EN CLIPX") { publicar() }))
        estado = texto("")
        raiz.addView(estado)
        return ScrollView(this).apply { addView(raiz) }
    }

    private fun boton(rotulo: String, accion: (View) -> Unit) = Button(this).apply {
        text = rotulo
        setOnClickListener(accion)
    }

    private fun texto(valor: String) = TextView(this).apply {
        text = valor
        setTextColor(Color.WHITE)
    }

    private fun campo(pista: String, valor: String) = EditText(this).apply {
        hint = pista
        setText(valor)
        setTextColor(Color.WHITE)
        setHintTextColor(Color.GRAY)
    }

    private fun fila(vararg vistas: View) = LinearLayout(this).apply {
        // Every child gets weight 1 and width 0, so the row splits its width equally between them.
        vistas.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun aviso(mensaje: String?) = Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()

    /**
     * Minutes, seconds and tenths, e.g. 125,400 ms gives "2:05.4".
     */
    private fun formato(ms: Long) = "%d:%02d.%d".format(ms / 60_000, ms / 1000 % 60, ms / 100 % 10)

    private fun buscar(fraccion: Float) = posicionarCabezal((fraccion * duracionActual()).toLong())

    internal fun posicionarCabezal(ms: Long) {
        // Any request is clamped to the mix, so a fraction outside 0 to 1 lands on an end.
        tiempoVistaMs = ms.coerceIn(0L, duracionActual())
        try {
            reproductor?.seekTo(tiempoVistaMs.toInt())
        } catch (_: Exception) {
        }
        mostrarCabezal()
    }

    private fun mostrarCabezal() {
        // Position on the tracks is the 96 dp label column plus the head's share of the zoomed
        // width, e.g. 30,000 of 60,000 ms on a 1,200 px track is 96 dp + 600 px.
        val fraccion = tiempoVistaMs.toFloat() / duracionActual()
        val x = dp(96) + fraccion * anchoBaseTiempo * zoomTiempo
        cabezal.translationX = x
        linea.setPlayhead(fraccion)
        // Only in manual mode and while following, the panel scrolls when the head leaves the
        // visible part, putting the head at the left edge of the track area.
        if (modoManual && siguiendoCabezal && (x < panelManual.scrollX + dp(96) || x > panelManual.scrollX + panelManual.width)) {
            panelManual.scrollTo((x - dp(96)).toInt(), 0)
        }
        etiquetaTiempo.text = "${formato(tiempoVistaMs)} / ${formato(duracionActual())}"
        // Every head movement redraws the preview, so the frame always matches the time shown.
        refrescarVista()
    }

    internal fun alternarReproduccion() {
        // State flips before the player call, so if the player throws, the tick chain and button
        // still follow the new state.
        reproduciendo = !reproduciendo
        reloj.removeCallbacks(tick)
        try {
            if (reproduciendo) {
                // Seeking first makes playback resume at the head, even after the head moved while
                // paused.
                reproductor?.seekTo(tiempoVistaMs.toInt())
                reproductor?.start()
            } else {
                reproductor?.pause()
            }
        } catch (_: Exception) {
        }
        if (reproduciendo) {
            siguiendoCabezal = true
            // The reference time is reset so the first wall-clock fallback step does not include
            // the paused interval.
            ultimoTick = SystemClock.elapsedRealtime()
            reloj.post(tick)
        }
        botonPlay.text = if (reproduciendo) "❚❚" else "▶"
        refrescarVista()
    }

    private fun alternarModoManual(boton: Button) {
        modoManual = !modoManual
        panelManual.visibility = if (modoManual) View.VISIBLE else View.GONE
        boton.text = if (modoManual) "MODO AUTOMÁTICO" else "MODO MANUAL"
        // Rebuilding the tracks also refreshes the preview, whose configuration depends on
        // modoManual.
        actualizarPistasManual()
    }

    private fun elegirEfectos() {
        // The checked array is efectos itself, so toggles are stored at once; LISTO only redraws
        // the preview.
        AlertDialog.Builder(this)
            .setTitle("EFECTOS VISUALES")
            .setMultiChoiceItems(Array(efectos.size) { "Efecto ${it + 1}" }, efectos) { _, i, activo -> efectos[i] = activo }
            .setPositiveButton("LISTO") { _, _ -> refrescarVista() }
            .show()
    }

    /** Rebuilds the manual tracks (ruler with the waveform, clips, play head) at the current zoom. */
    internal fun actualizarPistasManual() {
        // Each call removes every child and adds them again, reusing the ruler and play head
        // views, so it must run on the main thread after crearPantalla.
        val ancho = anchoBaseTiempo * zoomTiempo
        val duracion = duracionActual().toFloat()
        pistas.removeAllViews()
        // The tracks take the label column plus the zoomed width, so the panel scrolls
        // horizontally when zoomed in.
        pistas.layoutParams = FrameLayout.LayoutParams((dp(96) + ancho).toInt(), dp(90).toInt())
        pistas.addView(texto("MEZCLA"), ubicacion(0f, 0f, dp(96), dp(38)))
        pistas.addView(texto("CLIPS"), ubicacion(0f, dp(40), dp(96), dp(44)))
        pistas.addView(regla, ubicacion(dp(96), 0f, ancho, dp(38)))
        elementosManuales.forEachIndexed { i, elemento ->
            val bloque = TextView(this).apply {
                text = if (elemento is ElementoVideoZenroRex.Video) "VIDEO ${i + 1}" else "FOTO ${i + 1}"
                setBackgroundColor(if (elemento is ElementoVideoZenroRex.Video) turquesa else DORADO)
                setTextColor(Color.BLACK)
                maxLines = 1
                setOnClickListener { editarFxClip(elemento) }
            }
            // Clips are placed in proportion to the mix, e.g. a 5,000 ms clip at 15,000 ms of a
            // 60,000 ms mix on a 600 px track starts 150 px in and is 50 px wide; the width never
            // drops below 2 px, so short clips stay tappable.
            val x = dp(96) + elemento.posicionMs / duracion * ancho
            pistas.addView(bloque, ubicacion(x, dp(40), maxOf(elemento.duracionMs / duracion * ancho, 2f), dp(44)))
        }
        // The play head is added last, so it draws above the clips.
        pistas.addView(cabezal, ubicacion(0f, 0f, dp(2), dp(90)))
        mostrarCabezal()
    }

    private fun ubicacion(x: Float, y: Float, ancho: Float, alto: Float) =
        FrameLayout.LayoutParams(ancho.toInt(), alto.toInt()).apply {
            leftMargin = x.toInt()
            topMargin = y.toInt()
        }

    /** Film strip: a thumbnail per clip, a cut at each clip's start, the text's range. */
    private fun actualizarLinea() {
        val duracion = duracionActual().toFloat()
        // A clip without a thumbnail keeps its slot with a blank one, so each stays over its own clip.
        linea.setMiniaturas(elementosManuales.map { miniatura(it) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) })
        // Cut marks are each clip's start as a fraction of the mix, in list order, so the strip's
        // indices match the list that editarFxClip reads.
        linea.setMarcasCorte(elementosManuales.map { it.posicionMs / duracion })
        // Only clips with a non-zero entrance get a label, named from TRANSICIONES; every clip
        // gets a length, 600 ms when it has no FxClip.
        linea.setTransiciones(
            elementosManuales.withIndex().filter { (fxClips[it.value]?.entrada ?: 0) != 0 }
                .associate { (i, e) -> i to TRANSICIONES.firstOrNull { it.second == fxClips[e]?.entrada }?.first.orEmpty() },
            elementosManuales.withIndex().associate { (i, e) -> i to (fxClips[e]?.transicionMs ?: 600).toLong() },
            null
        )
        mostrarTextoEnLinea()
        // Rebuilding the manual tracks keeps both timelines showing the same clips.
        actualizarPistasManual()
    }

    private fun mostrarTextoEnLinea() {
        val duracion = duracionActual().toFloat()
        linea.setTextos(
            if (textoManual.isBlank()) emptyList()
            else listOf(FilmTimelineView.RangoTexto(textoManual, textoManualInicioMs / duracion, (textoManualInicioMs + textoManualDuracionMs) / duracion)),
            0
        )
    }

    private fun miniatura(elemento: ElementoVideoZenroRex): Bitmap? = try {
        // A video's thumbnail is the sync frame closest to where the clip starts in its source,
        // scaled to at most 160 px; a photo is loaded at the same size.
        if (elemento is ElementoVideoZenroRex.Video) MediaMetadataRetriever().use {
            it.setDataSource(this, elemento.uri)
            it.getScaledFrameAtTime(elemento.inicioFuenteMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 160, 160)
        } else FotosVerticalesZenroRex.cargar(this, elemento.uri, 160)
    } catch (_: Exception) {
        null
    }

    private fun duracionMedio(uri: Uri): Long = try {
        MediaMetadataRetriever().use {
            it.setDataSource(this, uri)
            // Missing or non-numeric metadata and any exception all give 0, which callers treat as
            // unreadable.
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    } catch (_: Exception) {
        null
    } ?: 0L

    // Where a new element goes: the dragged stretch if there is one, else the play head.
    private fun tramo(largo: Long): Pair<Long, Long> {
        // A selection is used once and then cleared, even if the element it was meant for is
        // rejected.
        val elegido = seleccion
        seleccion = null
        val posicion = elegido?.first ?: tiempoVistaMs
        // The length is capped at what is left of the mix, e.g. a 5,000 ms photo at 58,000 ms of a
        // 60,000 ms mix gets 2,000 ms; a selection's span replaces the requested length.
        return posicion to minOf(elegido?.let { it.last - it.first } ?: largo, duracionActual() - posicion)
    }

    internal fun agregarFotoDirectamente(uri: Uri) {
        val (posicion, duracion) = tramo(FOTO_MS)
        agregar(ElementoVideoZenroRex.Foto(uri, posicion, duracion), OrdenPorPosicion())
    }

    internal fun agregarVideoDirectamente(uri: Uri) {
        val largo = duracionMedio(uri)
        // Returning the Toast call's Unit result leaves the method early, as in agregar and the
        // other checks.
        if (largo <= 0L) return aviso("No se pudo leer el video")
        val (posicion, duracion) = tramo(largo)
        // A video never gets more time than its source has, even when the dragged stretch is
        // longer.
        agregar(ElementoVideoZenroRex.Video(uri, posicion, minOf(duracion, largo)), OrdenPorPosicion())
    }

    // The project checks the element against the mix; the list stays in time order.
    private fun agregar(elemento: ElementoVideoZenroRex, orden: Comparator<ElementoVideoZenroRex>) {
        try {
            // A rejected element shows the project's message and changes nothing on screen.
            proyecto.agregar(elemento)
        } catch (e: IllegalArgumentException) {
            return aviso(e.message)
        }
        // The sorted list is written back into the project's own list, so later indices, which the
        // film strip and ajustesFx use, follow time order.
        val ordenados = proyecto.elementos.sortedWith(orden)
        proyecto.elementos.clear()
        proyecto.elementos.addAll(ordenados)
        actualizarLinea()
    }

    private fun configuracion(intensidad: Float, superpuesto: Boolean) = CompositorExportacionZenroRex.Configuracion(
        efectos = if (modoManual) BooleanArray(efectos.size) else efectos.copyOf(),
        intensidad = intensidad,
        color = turquesa,
        texto = if (superpuesto) "" else textoManual,
        textoEstilo = textoEstilo,
        textoInicioMs = textoManualInicioMs,
        textoDuracionMs = textoManualDuracionMs,
        sello = if (superpuesto) "" else ProyectoVideoZenroRex.MARCA_DE_AGUA
    )

    // Effects are keyed by the clip's index in the list handed to the compositor.
    private fun ajustesFx(elementos: List<ElementoVideoZenroRex>) =
        elementos.withIndex().mapNotNull { (i, e) -> fxClips[e]?.let { i to it.exportacion() } }.toMap()

    /** The preview is the export's own frame; in manual mode the overlay draws text and stamp. */
    private fun refrescarVista() {
        if (!::vista.isInitialized) return
        // While the mix plays with its samples at hand, intensity follows the level: at a level of
        // 0.5 it is 0.65 × (0.35 + 0.325) ≈ 0.44; otherwise it stays at 0.65.
        val intensidad = if (mezclaDirecta && reproduciendo) intensidadVisual * (0.35f + analizadorAudio.nivel * 0.65f) else intensidadVisual
        // A copy of the list is passed, so the compositor works on a fixed list.
        val elementos = elementosManuales.toList()
        // The old frame is recycled by the setter; a failure leaves a blank preview instead of an
        // error.
        vista.fotograma = try {
            compositorVista.fotograma(tiempoVistaMs, elementos, configuracion(intensidad, modoManual), ajustesFx(elementos))
        } catch (_: Exception) {
            null
        }
        contenedor.invalidate()
    }

    internal fun dibujarTextoEstilizado(c: Canvas, w: Int, h: Int) =
        compositorVista.dibujarTexto(c, w.toFloat(), h.toFloat(), configuracion(intensidadVisual, false))

    internal fun alphaFx(fx: FxClip, localMs: Long, durMs: Long) = FxExportacionZenroRex.alpha(fx.exportacion(), localMs, durMs)

    internal fun transformarTextura(t: TextureView, fx: FxClip, localMs: Long, durMs: Long) {
        val lienzo = Canvas()
        // The effect's transforms are recorded on a bare Canvas and its matrix is copied to the
        // TextureView, so the video layer moves the way the export would move it.
        FxExportacionZenroRex.aplicarTransformaciones(lienzo, t.width.toFloat(), t.height.toFloat(), fx.exportacion(), localMs, durMs)
        t.setTransform(Matrix().also { @Suppress("DEPRECATION") lienzo.getMatrix(it) })
    }

    internal fun aplicarFiltroVideoPopup(t: TextureView, filtro: Int) {
        // The filter goes on the view's layer paint, so it colours the playing video without
        // touching the decoder's output.
        t.setLayerPaint(Paint().apply { colorFilter = FxExportacionZenroRex.filtro(filtro) })
    }

    private fun selector(nombre: String, opciones: List<Pair<String, Int>>, valor: () -> Int, fijar: (Int) -> Unit, alCambiar: () -> Unit) =
        Button(this).apply {
            // A value not in the options shows the first option's label.
            val rotular = { text = "$nombre: ${(opciones.firstOrNull { it.second == valor() } ?: opciones[0]).first}" }
            rotular()
            setOnClickListener {
                // Each tap moves to the next option and wraps around; a value not in the list
                // gives index -1, so the next pick is the first option.
                fijar(opciones[(opciones.indexOfFirst { it.second == valor() } + 1) % opciones.size].second)
                rotular()
                alCambiar()
            }
        }

    /** The clip's effects popup: preview, entrance, motion, exit, filter, transition length and test. */
    internal fun editarFxClip(clip: ElementoVideoZenroRex) {
        // Edits go to a copy, so CANCELAR or dismissing leaves the stored effects as they were;
        // APLICAR stores the copy.
        val temporal = (fxClips[clip] ?: FxClip()).copy()
        val esVideo = clip is ElementoVideoZenroRex.Video
        val probando = Ref.BooleanRef()
        val inicioPruebaReloj = Ref.LongRef()
        val inicioPruebaAudio = Ref.LongRef()
        // The still preview starts at the middle of the clip, e.g. 2,500 ms into a 5,000 ms photo.
        val tiempoLocal = Ref.LongRef().apply { element = clip.duracionMs / 2 }
        val popupPreparado = Ref.BooleanRef()
        val popupIniciado = Ref.BooleanRef()
        val reproductorPopup = Ref.ObjectRef<MediaPlayer?>()
        // The still preview, the video texture and the effects layer all share temporal and
        // tiempoLocal, so one change shows in every layer.
        val previo = PrevioPopupFx(this, clip, temporal, tiempoLocal)
        val capaEfectos = CapaEfectosPopupFx(this, clip, tiempoLocal)
        val textura = TextureView(this)
        val marco = FrameLayout(this).apply {
            addView(previo, FrameLayout.LayoutParams(-1, -1))
            // Only videos get a TextureView and its own player; photos use the drawn preview
            // alone.
            if (esVideo) {
                textura.surfaceTextureListener =
                    TexturaPopupFxListener(reproductorPopup, this@EditorVideoZenroRexActivity, clip.uri, popupPreparado, clip, popupIniciado)
                addView(textura, FrameLayout.LayoutParams(-1, -1))
            }
            // The effects layer is added last, so it draws over the video.
            addView(capaEfectos, FrameLayout.LayoutParams(-1, -1))
        }
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16).toInt(), dp(8).toInt(), dp(16).toInt(), 0)
        }
        caja.addView(marco, LinearLayout.LayoutParams(dp(135).toInt(), dp(240).toInt()).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // Code 0 is labelled NINGUNO for videos and SUAVE for photos; the other motion codes are
        // the same for both.
        val movimientos = listOf((if (esVideo) "NINGUNO" else "SUAVE") to 0) + MOVIMIENTOS
        caja.addView(selector("ENTRADA", TRANSICIONES, { temporal.entrada }, { temporal.entrada = it }, previo::invalidate))
        caja.addView(selector("MOVIMIENTO", movimientos, { temporal.movimiento }, { temporal.movimiento = it }, previo::invalidate))
        caja.addView(selector("SALIDA", TRANSICIONES, { temporal.salida }, { temporal.salida = it }, previo::invalidate))
        caja.addView(selector("FILTRO", FILTROS, { temporal.filtro }, { temporal.filtro = it }, previo::invalidate))
        val etiqueta = TextView(this).apply { text = "TRANSICIÓN: ${temporal.transicionMs} ms" }
        caja.addView(etiqueta)
        // The bar's progress is offset by 200 from the stored length, so the 0–1800 range stands
        // for 200–2,000 ms.
        caja.addView(SeekBar(this).apply {
            max = 1800
            progress = temporal.transicionMs - 200
            setOnSeekBarChangeListener(TransicionPopupFxListener(temporal, etiqueta))
        })
        val botonProbar = Button(this).apply { text = "▶ PROBAR FRAGMENTO" }
        caja.addView(botonProbar)
        // A separate handler lets the test's progress runnable be cancelled without touching the
        // main tick.
        val relojPopup = Handler(Looper.getMainLooper())
        val avance = AvancePruebaPopupFx(
            probando, this, inicioPruebaReloj, inicioPruebaAudio, tiempoLocal, clip, previo, capaEfectos, esVideo,
            reproductorPopup, textura, temporal, popupPreparado, popupIniciado, botonProbar, relojPopup
        )
        // The listener and AvancePruebaPopupFx share the same Ref holders, so a tap and the
        // runnable see one state.
        botonProbar.setOnClickListener(
            ProbarPopupFxListener(
                probando, this, clip, inicioPruebaReloj, inicioPruebaAudio, popupIniciado, esVideo,
                popupPreparado, reproductorPopup, botonProbar, relojPopup, avance
            )
        )
        AlertDialog.Builder(this)
            .setTitle(if (esVideo) "EFECTOS DEL VIDEO" else "EFECTOS DE LA FOTO")
            .setView(ScrollView(this).apply { addView(caja) })
            .setPositiveButton("APLICAR") { _, _ ->
                fxClips[clip] = temporal
                actualizarLinea()
            }
            .setNeutralButton("QUITAR") { _, _ ->
                proyecto.eliminar(proyecto.elementos.indexOfFirst { it === clip })
                fxClips.remove(clip)
                actualizarLinea()
            }
            .setNegativeButton("CANCELAR", null)
            // Closing the popup ends a running test the same way its button does.
            .setOnDismissListener { if (probando.element) botonProbar.performClick() }
            .show()
    }

    // Level of the mix at the play head, from its samples.
    private fun actualizarNivel() {
        // Nothing is measured until prepararPcm has published the samples.
        val archivo = pcmMezcla ?: return
        try {
            RandomAccessFile(archivo, "r").use { entrada ->
                entrada.seek(pcmInicio + tiempoVistaMs * FRECUENCIA / 1000 * 4)
                val bloque = ShortArray(2048 * 2)
                // Near the end fewer than 2,048 frames may be read; only the count actually read
                // reaches the analyser.
                analizadorAudio.procesar(bloque, leerPcm(entrada, bloque, 2048))
            }
        } catch (_: Exception) {
        }
    }

    // Reads up to frames stereo frames of little-endian 16-bit PCM; returns how many it read.
    private fun leerPcm(entrada: RandomAccessFile, destino: ShortArray, frames: Int): Int {
        // Reads until the buffer is full or the file ends, because one read may return fewer bytes
        // than asked.
        val bytes = ByteArray(frames * 4)
        var total = 0
        while (total < bytes.size) {
            val n = entrada.read(bytes, total, bytes.size - total)
            if (n < 0) break
            total += n
        }
        // A trailing partial frame is dropped, e.g. 5,001 bytes give 1,250 frames, stored as 2,500
        // shorts.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(destino, 0, total / 4 * 2)
        return total / 4
    }

    // A RIFF/WAVE PCM header (as ExportadorMezclaSonidera writes it); null for anything else.
    private fun cabeceraWav(archivo: File): Wav? = try {
        RandomAccessFile(archivo, "r").use { f ->
            val cabecera = ByteArray(12).also { f.readFully(it) }
            // The file must start with RIFF and carry WAVE at offset 8; anything else, MP3
            // included, gives null.
            if (String(cabecera, 0, 4, Charsets.US_ASCII) != "RIFF" || String(cabecera, 8, 4, Charsets.US_ASCII) != "WAVE") return null
            var formato: ByteBuffer? = null
            // Chunks are walked in order: each has a 4-byte id and a little-endian size read as
            // unsigned 32-bit.
            while (f.filePointer + 8 <= f.length()) {
                val trozo = ByteArray(8).also { f.readFully(it) }
                val tamano = ByteBuffer.wrap(trozo, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                val inicio = f.filePointer
                when (String(trozo, 0, 4, Charsets.US_ASCII)) {
                    "fmt " -> formato = ByteBuffer.wrap(ByteArray(16).also { f.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                    "data" -> {
                        val fmt = formato ?: return null
                        // Only format tag 1, plain integer PCM, is accepted; a data chunk before
                        // any fmt chunk also gives null.
                        if (fmt.getShort(0).toInt() != 1) return null
                        // The data length is clipped to what the file holds, so a header claiming
                        // more bytes cannot carry reads past the end.
                        return Wav(fmt.getInt(4), fmt.getShort(2).toInt(), fmt.getShort(14).toInt(), inicio, minOf(tamano, f.length() - inicio))
                    }
                }
                // Chunks of odd size are followed by a pad byte, so the next chunk starts one byte
                // later.
                f.seek(inicio + tamano + (tamano and 1L))
            }
            null
        }
    } catch (_: Exception) {
        null
    }

    // On the worker thread: the mix as 44.1 kHz stereo PCM, then its peaks for the ruler.
    private fun prepararPcm(mezcla: File, wav: Wav?) {
        val archivo: File
        val inicio: Long
        try {
            // A WAV already in 44.1 kHz stereo 16-bit is read in place; any other mix is decoded
            // into a cache file.
            if (wav != null && wav.frecuencia == FRECUENCIA && wav.canales == 2 && wav.bits == 16) {
                archivo = mezcla
                inicio = wav.inicio
            } else {
                archivo = File(cacheDir, "mezcla_editor.pcm").also {
                    EstudioSonideroActivity.decodificarPcm(it) { setDataSource(mezcla.absolutePath) }
                }
                inicio = 0L
            }
        } catch (_: Exception) {
            // The failure is shown in the status line, and the editor keeps working without levels
            // or export.
            runOnUiThread { estado.text = "NO SE PUDO LEER EL AUDIO DE LA MEZCLA" }
            return
        }
        // Peaks are taken over the project's duration, in frames, e.g. 10,000 ms is 441,000
        // frames.
        val frames = duracionActual() * FRECUENCIA / 1000
        val picos = FloatArray(anchoBaseTiempo.toInt().coerceAtLeast(1))
        RandomAccessFile(archivo, "r").use { entrada ->
            entrada.seek(inicio)
            val bloque = ShortArray(8192 * 2)
            var leidos = 0L
            while (leidos < frames) {
                val n = leerPcm(entrada, bloque, minOf(8192L, frames - leidos).toInt())
                if (n <= 0) break
                for (i in 0 until n) {
                    // Frames map evenly onto the peak slots, e.g. 441,000 frames over 600 slots is
                    // 735 frames each; each slot keeps its highest value.
                    val indice = ((leidos + i) * picos.size / frames).toInt()
                    // The channels are added before taking the absolute value, and dividing by
                    // 65,536 keeps the value between 0 and 1.
                    picos[indice] = maxOf(picos[indice], abs(bloque[i * 2] + bloque[i * 2 + 1]) / 65536f)
                }
                leidos += n
            }
        }
        // All three fields are published together on the main thread, so readers there never see a
        // file without its offset.
        runOnUiThread {
            pcmMezcla = archivo
            pcmInicio = inicio
            picosAudio = picos
            regla.invalidate()
        }
    }

    private fun exportar() {
        // Export needs the prepared PCM, so it is refused until prepararPcm has finished.
        val pcm = pcmMezcla ?: return aviso("La mezcla aún se está leyendo")
        // The clips, their effects and the configuration are taken on the main thread before the
        // worker starts, so edits made during the export do not reach it.
        val elementos = elementosManuales.toList()
        val ajustes = ajustesFx(elementos)
        val base = configuracion(intensidadVisual, false)
        val destino = File(cacheDir, "editor_video/zenrorex_${System.currentTimeMillis()}.mp4")
        estado.text = "EXPORTANDO…"
        hilo.execute {
            val mensaje = try {
                codificar(destino, pcm, elementos, ajustes, base)
                "MP4 LISTO: YA PUEDES PUBLICARLO"
            } catch (e: Exception) {
                "NO SE PUDO EXPORTAR: ${e.message}"
            }
            runOnUiThread {
                // The exported file is stored, and a new token made, whenever the destination
                // exists afterwards; the message still tells whether encoding succeeded.
                if (destino.isFile) {
                    mp4Exportado = destino
                    tokenPublicacion = UUID.randomUUID().toString().replace("-", "")
                }
                estado.text = mensaje
            }
        }
    }

    /** Each frame from the compositor and the mix's PCM, interleaved, into the MP4 encoder. */
    private fun codificar(
        destino: File,
        pcm: File,
        elementos: List<ElementoVideoZenroRex>,
        ajustes: Map<Int, FxExportacionZenroRex>,
        base: CompositorExportacionZenroRex.Configuracion
    ) {
        // The frame count rounds up, e.g. 10,010 ms gives (240,240 + 999) / 1,000 = 241 frames.
        val totalMs = duracionActual()
        val totalAudio = totalMs * FRECUENCIA / 1000
        val fotogramas = (totalMs * FPS + 999) / 1000
        val analizador = AnalizadorAudioZenroRex()
        val codificador = CodificadorVideoZenroRex(destino, fps = FPS)
        codificador.iniciar()
        try {
            CompositorExportacionZenroRex(this).use { compositor ->
                RandomAccessFile(pcm, "r").use { audio ->
                    audio.seek(pcmInicio)
                    // The buffer holds one frame's share of audio plus one spare frame: (1,837 +
                    // 1) × 2 = 3,676 shorts.
                    val muestras = ShortArray((FRECUENCIA / FPS + 1) * 2)
                    var escritos = 0L
                    for (i in 0 until fotogramas) {
                        // Frame i is stamped at i × 1,000,000 / 24 µs, e.g. frame 1 at 41,666 µs.
                        val tiempoUs = i * 1_000_000L / FPS
                        // Audio is read up to the cumulative target for the frame, so the
                        // 1,837/1,838 split never drifts: frame 0 reads 1,837 frames and frame 1
                        // reads 3,675 − 1,837 = 1,838; the last frame stops at the mix's total.
                        val frames = leerPcm(audio, muestras, (minOf(totalAudio, (i + 1) * FRECUENCIA / FPS) - escritos).toInt())
                        escritos += frames
                        // The effects follow the mix's level, as in the preview while it plays.
                        analizador.procesar(muestras, frames)
                        val intensidad = base.intensidad * (0.35f + analizador.nivel * 0.65f)
                        val cuadro = compositor.fotograma(tiempoUs / 1000, elementos, base.copy(intensidad = intensidad), ajustes)
                        try {
                            codificador.escribirFotograma(cuadro, tiempoUs)
                        } finally {
                            // Each frame's bitmap is recycled right after encoding, even if
                            // writing fails, so only one frame is held at a time.
                            cuadro.recycle()
                        }
                        codificador.escribirAudioPcm(muestras, frames)
                        // Progress is posted once every 24 frames, i.e. once per second of video.
                        if (i % FPS == 0L) runOnUiThread { estado.text = "EXPORTANDO ${i * 100 / fotogramas} %" }
                    }
                }
            }
            // The encoder is finished only after every frame and block of samples is written; any
            // failure cancels it and rethrows, so exportar reports the message.
            codificador.finalizar()
        } catch (e: Exception) {
            codificador.cancelar()
            throw e
        }
    }

    /** Hands the exported MP4 and the project's texts to the ClipX upload worker. */
    private fun publicar() {
        val mp4 = mp4Exportado ?: return aviso("Exporta primero el MP4")
        val datos = proyecto.copy(
            titulo = campoTitulo.text.toString().trim().ifBlank { proyecto.titulo },
            descripcion = campoDescripcion.text.toString().trim().ifBlank { proyecto.descripcion },
            hashtags = campoHashtags.text.toString().trim()
        )
        // A missing stored user id is sent as 0.
        val usuario = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE).getInt("usuario_id", 0)
        val entrada = workDataOf(
            SubidaMp4StudioWorker.CLAVE_RUTA to mp4.absolutePath,
            SubidaMp4StudioWorker.CLAVE_USUARIO to usuario,
            SubidaMp4StudioWorker.CLAVE_DURACION to datos.duracionAudioMs,
            SubidaMp4StudioWorker.CLAVE_TITULO to datos.titulo,
            SubidaMp4StudioWorker.CLAVE_DESCRIPCION to datos.descripcion,
            SubidaMp4StudioWorker.CLAVE_XTAGS to datos.hashtags,
            SubidaMp4StudioWorker.CLAVE_TOKEN to tokenPublicacion
        )
        val pedido = OneTimeWorkRequestBuilder<SubidaMp4StudioWorker>().setInputData(entrada).build()
        val trabajos = WorkManager.getInstance(this)
        trabajos.enqueue(pedido)
        estado.text = "SUBIENDO A CLIPX…"
        // The status follows the upload's progress to its result.
        trabajos.getWorkInfoByIdLiveData(pedido.id).observe(this) { info ->
            if (info == null) return@observe
            estado.text = if (info.state.isFinished) SubidaMp4StudioWorker.textoResultado(info)
            else "SUBIENDO A CLIPX… ${info.progress.getInt("progreso", 0)} %"
        }
    }
}
