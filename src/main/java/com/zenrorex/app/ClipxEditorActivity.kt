/*
 * Edits one picked video as an ordered list of kept source ranges, each later piece entered
 * through a union, plus a base effect and level. Every change goes through editar, cambiarEfecto,
 * undo or reset. Each then calls refrescar, which reloads the player with the pieces as clipped
 * items, updates the filmstrip and schedules a Transformer export of the whole edit. The public
 * fields are shared with PreviewContinuoExportListener and ExportMatrixTransformation.
 * previewContinuoListo decides whether positions are read from one continuous file or summed over
 * pieces. Publishing reuses the ready preview or exports again, then uploads through WorkManager.
 */
package com.zenrorex.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.ui.PlayerView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong

/**
 * ClipX editor: cuts ranges out of one video, joins the pieces left with an animated union and
 * a base effect, keeps a continuous preview (a Transformer export of the edit that the player
 * swaps to), opens the public studio on a piece, and publishes through SubidaMp4StudioWorker.
 */
class ClipxEditorActivity : AppCompatActivity() {

    /** A union as the export sees it: where it starts on the edited timeline, how long, which. */
    data class UnionExport(val tiempoMs: Long, val duracionMs: Long, val tipo: String)

    /** A kept range of the source; union/unionMs is the join that enters it (unused for the first). */
    data class Pieza(val inicioMs: Long, val finMs: Long, val union: String = "ZOOM_IN", val unionMs: Long = 700L) {
        /**
         * Length in ms of the kept range; a piece from 2000 to 4500 has largo 2500.
         */
        val largo get() = finMs - inicioMs
    }

    /**
     * Snapshot pushed before each change; undo restores all three values at once.
     */
    private data class Edicion(val piezas: List<Pieza>, val efecto: String, val intensidad: Float)

    companion object {
        /**
         * The union dialog shows these names, and the chosen one is stored as-is in Pieza.union.
         */
        val TIPOS_UNION = arrayOf("ZOOM_IN", "ZOOM_OUT", "SHAKE", "GLITCH", "GLITCH_STRONG", "SLIDE_LEFT",
            "SLIDE_RIGHT", "PUSH_LEFT", "PUSH_RIGHT", "SLIDE_UP", "SLIDE_DOWN", "STRETCH_H", "STRETCH_V",
            "WIPE_H", "WIPE_V", "OPEN", "CLOSE", "ROTATE_90", "ROTATE_180", "SWING", "SPIN", "PULSE",
            "IMPACT", "DIAG_TL", "DIAG_TR")
        val EFECTOS = arrayOf("NINGUNO", "SHAKE", "SHAKE_STRONG", "ZOOM", "BEAT_ZOOM", "ZOOM_OUT", "PULSE",
            "SPIN", "SWING", "BOUNCE", "IMPACT", "BASS_PULSE")
        /**
         * Any piece shorter than this after a cut is dropped rather than kept as a sliver.
         */
        private const val MIN_PIEZA_MS = 250L
    }

    val handler = Handler(Looper.getMainLooper())
    var exoPlayer: ExoPlayer? = null
    /**
     * Bumped on every refrescar; each export is handed the value it started with, so its listener
     * can tell whether it is stale.
     */
    var generacionPreviewContinuo = 0
    var previewContinuoFile: File? = null
    /**
     * False while the player holds the pieces as separate clipped items; positions and seeks then
     * add up piece lengths.
     */
    var previewContinuoListo = false
    /**
     * Index of the last item whose union was animated, so the zoom plays once per entry; reset to
     * -1 on every refresh.
     */
    var ultimaUnionAnimada = -1

    private var uri: Uri? = null
    private var duracionFuente = 0L
    /**
     * Ordered, non-overlapping source ranges; empty until a video is read.
     */
    private var piezas: List<Pieza> = emptyList()
    private var efecto = "NINGUNO"
    private var intensidad = 1f
    /**
     * Unbounded undo stack; undo itself pushes nothing, so there is no redo.
     */
    private val historial = ArrayDeque<Edicion>()
    private var transformerPreview: Transformer? = null
    private var revelador: Runnable? = null
    /**
     * Cut index and length from a handle drag, held until the strip's click commits them.
     */
    private var duracionArrastrada: Pair<Int, Long>? = null

    private lateinit var player: PlayerView
    private lateinit var timeline: FilmTimelineView
    private lateinit var resumen: TextView
    private lateinit var ayuda: TextView
    private lateinit var estado: TextView
    private lateinit var panelSubiendo: View
    private lateinit var barraSubida: ProgressBar
    private lateinit var porcentaje: TextView
    private lateinit var publicar: Button

    private val selector = registerForActivityResult(ActivityResultContracts.GetContent()) { elegido ->
        if (elegido != null) cargarVideo(elegido)
    }

    // The preview export runs once the edits settle.
    private val exportarPreview = Runnable { exportarPreviewContinuo() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipx_editor)
        player = findViewById(R.id.playerClipx)
        timeline = findViewById(R.id.timelineClipx)
        resumen = findViewById(R.id.txtResumenRecortes)
        ayuda = findViewById(R.id.txtAyudaEditor)
        estado = findViewById(R.id.txtEstadoClipx)
        panelSubiendo = findViewById(R.id.panelSubiendoClipx)
        barraSubida = findViewById(R.id.barraProgresoSubida)
        porcentaje = findViewById(R.id.txtPorcentajeSubida)
        publicar = findViewById(R.id.btnPublicarClipx)

        exoPlayer = ExoPlayer.Builder(this).build().also { reproductor ->
            reproductor.repeatMode = Player.REPEAT_MODE_ALL
            // Until the preview file exists the pieces play as clips of the source; entering the
            // next one animates its union once.
            reproductor.addListener(object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    val indice = reproductor.currentMediaItemIndex
                    // Index 0 has no union, so looping back to the first item never animates.
                    if (previewContinuoListo || indice == 0 || indice == ultimaUnionAnimada) return
                    ultimaUnionAnimada = indice
                    val ms = piezas.getOrNull(indice)?.unionMs ?: return
                    // Half the union length out and half back: a 700 ms union zooms to 1.12 in 350
                    // ms and returns in 350 ms.
                    player.animate().scaleX(1.12f).scaleY(1.12f).setDuration(ms / 2).withEndAction {
                        player.animate().scaleX(1f).scaleY(1f).setDuration(ms / 2).start()
                    }.start()
                }
            })
            player.player = reproductor
        }

        timeline.listener = object : FilmTimelineView.Listener {
            override fun onInicioEdicion(fraccion: Float) {}
            override fun onMover(fraccion: Float) {}
            // Fractions are of the source, not the edit: 0.25 of a 20000 ms video is source 5000
            // ms.
            override fun onBuscar(fraccion: Float) = buscar((fraccion * duracionFuente).roundToLong())
            override fun onRecortar(desde: Float, hasta: Float) =
                recortar((minOf(desde, hasta) * duracionFuente).roundToLong(), (maxOf(desde, hasta) * duracionFuente).roundToLong())
            override fun onTransicionSolicitada(indice: Int) = elegirUnion(indice)
            override fun onCorteSeleccionado(indice: Int) {
                timeline.setModoTransicion(true)
                timeline.setTransiciones(transicionesTimeline(), duracionesTimeline(), indice)
            }
            // The strip follows the handle on its own; the length is kept once the finger lifts.
            override fun onDuracionTransicion(indice: Int, duracionMs: Long) {
                duracionArrastrada = indice to duracionMs
            }
        }
        // Every gesture on the strip ends in a click: a handle drag is then one edit.
        timeline.setOnClickListener {
            val (indice, duracionMs) = duracionArrastrada ?: return@setOnClickListener
            duracionArrastrada = null
            // Union i sits on the cut before piece i + 1, so the first piece is never changed
            // here.
            val p = piezas.getOrNull(indice + 1) ?: return@setOnClickListener
            editar(piezas.toMutableList().apply { set(indice + 1, p.copy(unionMs = duracionMs)) })
        }

        findViewById<Button>(R.id.btnSeleccionarVideo).setOnClickListener { selector.launch("video/*") }
        findViewById<Button>(R.id.btnPlayPausaEditor).setOnClickListener {
            exoPlayer?.let { if (it.isPlaying) it.pause() else it.play() }
        }
        findViewById<Button>(R.id.btnDeshacerEditor).setOnClickListener {
            // With an empty history the tap does nothing.
            val previa = historial.removeLastOrNull() ?: return@setOnClickListener
            // Read before piezas is replaced, because it sums the lengths of the current pieces.
            val posicion = posicionEditadaActual()
            piezas = previa.piezas; efecto = previa.efecto; intensidad = previa.intensidad
            refrescar(posicion)
        }
        findViewById<Button>(R.id.btnReiniciarEditor).setOnClickListener {
            if (uri == null) return@setOnClickListener
            // Reset is pushed like any edit, so it can itself be undone.
            historial.addLast(Edicion(piezas, efecto, intensidad))
            piezas = listOf(Pieza(0L, duracionFuente)); efecto = "NINGUNO"; intensidad = 1f
            refrescar(0L)
        }
        findViewById<Button>(R.id.btnHerramientaFx).setOnClickListener { elegirEfecto() }
        findViewById<Button>(R.id.btnListoEditor).setOnClickListener { abrirEstudio() }
        publicar.setOnClickListener { publicarClipx() }
        mostrarAyuda("Selecciona un video para crear tu ClipX.")
    }

    /** Types the help text one character at a time. */
    private fun mostrarAyuda(texto: String) {
        // The earlier reveal is removed first, so two texts never type into the view at once.
        revelador?.let { handler.removeCallbacks(it) }
        ayuda.text = ""
        revelador = TextRevealRunnable(ayuda, Ref.IntRef(), texto, this).also { handler.post(it) }
    }

    private fun cargarVideo(nuevo: Uri) {
        estado.text = "Leyendo video..."
        timeline.setCargando(true)
        thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this, nuevo)
                val duracion = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                require(duracion > 0L) { "Duración no disponible" }
                // Eight thumbnails across the source for the filmstrip.
                val fotos = (0 until 8).mapNotNull { i ->
                    retriever.getFrameAtTime(duracion * i / 8L * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let {
                        // getFrameAtTime takes µs: for a 16000 ms video thumbnail 3 comes from
                        // 6000 ms, i.e. 6000000 µs. Each frame is scaled to 96 px wide keeping
                        // aspect, so 1920x1080 gives 96x54.
                        Bitmap.createScaledBitmap(it, 96, (96f * it.height / it.width).toInt().coerceAtLeast(1), true)
                    }
                }
                runOnUiThread {
                    // A result arriving after the screen is destroyed is dropped.
                    if (isDestroyed) return@runOnUiThread
                    uri = nuevo; duracionFuente = duracion
                    // A new video replaces the whole edit and clears history, so undo cannot
                    // return to the previous video.
                    piezas = listOf(Pieza(0L, duracion)); efecto = "NINGUNO"; intensidad = 1f
                    historial.clear()
                    timeline.setCargando(false); timeline.setMiniaturas(fotos)
                    estado.text = ""
                    refrescar(0L)
                    mostrarAyuda("Arrastra sobre las miniaturas para quitar un tramo; toca ▣≋▣ sobre un corte para elegir su unión.")
                }
            } catch (e: Exception) {
                runOnUiThread { timeline.setCargando(false); estado.text = "No se pudo abrir este video: ${e.message}" }
            } finally {
                retriever.release()
            }
        }
    }

    /** Removes the source range [desde, hasta]; pieces shorter than 250 ms are dropped. */
    private fun recortar(desde: Long, hasta: Long) {
        if (uri == null || hasta <= desde) return
        val nuevas = piezas.flatMap { p ->
            val antes = p.copy(finMs = minOf(p.finMs, desde)).takeIf { it.largo >= MIN_PIEZA_MS }
            // Cutting 3000..5000 from a piece 0..10000 keeps 0..3000 and 5000..10000, the latter
            // as a new piece with the default union. When nothing before the cut survives, the
            // piece keeps its own union, and pieces wholly outside the range come through
            // unchanged.
            val despues = (if (antes == null) p.copy(inicioMs = maxOf(p.inicioMs, hasta)) else Pieza(maxOf(p.inicioMs, hasta), p.finMs))
                .takeIf { it.largo >= MIN_PIEZA_MS }
            listOfNotNull(antes, despues)
        }
        // If every piece would vanish, the cut is refused and nothing is pushed.
        if (nuevas.isEmpty()) { estado.text = "No puedes quitar todo el video."; return }
        // An unchanged list is not recorded, so a cut inside an already removed range adds no undo
        // step.
        if (nuevas != piezas) editar(nuevas)
        mostrarAyuda("Corte hecho: ${nuevas.size} piezas. Toca ▣≋▣ sobre un corte para elegir su unión.")
    }

    private fun elegirUnion(indice: Int) {
        val p = piezas.getOrNull(indice + 1) ?: return
        AlertDialog.Builder(this).setTitle("Unión ${indice + 1}").setItems(TIPOS_UNION) { _, i ->
            editar(piezas.toMutableList().apply { set(indice + 1, p.copy(union = TIPOS_UNION[i])) })
        }.show()
    }

    private fun elegirEfecto() {
        if (uri == null) return
        AlertDialog.Builder(this).setTitle("Efecto base").setItems(EFECTOS) { _, i ->
            val elegido = EFECTOS[i]
            // No level is asked for NINGUNO; it is stored with intensity 1.
            if (elegido == "NINGUNO") { cambiarEfecto(elegido, 1f); return@setItems }
            val niveles = arrayOf("Suave", "Media", "Fuerte")
            // Suave, Media and Fuerte map to intensity 1, 2 and 3.
            AlertDialog.Builder(this).setTitle("Intensidad").setItems(niveles) { _, n -> cambiarEfecto(elegido, n + 1f) }.show()
        }.show()
    }

    private fun cambiarEfecto(nuevo: String, nivel: Float) {
        historial.addLast(Edicion(piezas, efecto, intensidad))
        efecto = nuevo; intensidad = nivel
        refrescar(posicionEditadaActual())
    }

    private fun editar(nuevas: List<Pieza>) {
        historial.addLast(Edicion(piezas, efecto, intensidad))
        val posicion = posicionEditadaActual()
        piezas = nuevas
        refrescar(posicion)
    }

    /**
     * After every edit: the player goes back to the pieces of the source at the edited position
     * it had, a newer preview generation makes any running export stale, and a new export
     * follows once the edits settle.
     */
    private fun refrescar(posicion: Long) {
        val fuente = uri ?: return
        // Any export still running for the old generation becomes stale.
        generacionPreviewContinuo++
        previewContinuoListo = false
        ultimaUnionAnimada = -1
        // The position is clamped to [0, duration - 1] so it falls inside a piece: at 8000 of 8000
        // ms, 7999 is used.
        exoPlayer?.let { reproductor ->
            val (indice, desde) = ubicar(posicion.coerceIn(0L, (duracionEditada() - 1L).coerceAtLeast(0L)))
            // The player is reset to clipped pieces here even if a continuous preview was playing.
            reproductor.setMediaItems(piezas.map { clip(fuente, it) }, indice, desde)
            reproductor.prepare()
        }
        // Cut marks are the end of each piece but the last, as fractions of the source length.
        timeline.setMarcasCorte(piezas.dropLast(1).map { it.finMs.toFloat() / duracionFuente })
        timeline.setTransiciones(transicionesTimeline(), duracionesTimeline(), null)
        // Locale.US keeps the decimal separator a dot, e.g. 12.3 s.
        resumen.text = String.format(Locale.US, "%d piezas · %d uniones · %.1f s · efecto %s",
            piezas.size, piezas.size - 1, duracionEditada() / 1000.0, efecto)
        handler.removeCallbacks(exportarPreview)
        // Each refresh removes the pending export and posts it again, so it runs 800 ms after the
        // last change.
        handler.postDelayed(exportarPreview, 800L)
    }

    private fun clip(fuente: Uri, p: Pieza) = MediaItem.Builder().setUri(fuente).setClippingConfiguration(
        MediaItem.ClippingConfiguration.Builder().setStartPositionMs(p.inicioMs).setEndPositionMs(p.finMs).build()).build()

    /**
     * Keyed by cut index, so piece 1's union is cut 0.
     */
    private fun transicionesTimeline() = (1 until piezas.size).associate { it - 1 to piezas[it].union }
    private fun duracionesTimeline() = (1 until piezas.size).associate { it - 1 to piezas[it].unionMs }

    /** Piece index and offset in it of an edited-timeline position. */
    private fun ubicar(editadoMs: Long): Pair<Int, Long> {
        var resto = editadoMs
        // With pieces of 3000 and 5000 ms, edited 4000 gives (1, 1000).
        piezas.forEachIndexed { i, p -> if (resto < p.largo) return i to resto; resto -= p.largo }
        // Past the end it gives the last piece at its own length; with no pieces, (0, 0).
        return (piezas.size - 1).coerceAtLeast(0) to (piezas.lastOrNull()?.largo ?: 0L)
    }

    /** A tap on the filmstrip: a removed range seeks to the next piece kept. */
    private fun buscar(fuenteMs: Long) {
        var editado = 0L
        for (p in piezas) {
            // A source time in a removed range maps to the start of the next kept piece: with
            // 0..3000 and 5000..10000, 4000 gives 3000 and 6000 gives 4000.
            if (fuenteMs < p.finMs) { editado += (fuenteMs - p.inicioMs).coerceAtLeast(0L); break }
            editado += p.largo
        }
        val reproductor = exoPlayer ?: return
        // The continuous file is one item, so it is sought by edited ms.
        if (previewContinuoListo) reproductor.seekTo(editado.coerceAtMost(duracionEditada() - 1L))
        else ubicar(editado).let { (i, ms) -> reproductor.seekTo(i, ms) }
    }

    fun duracionEditada(): Long = piezas.sumOf { it.largo }

    fun posicionEditadaActual(): Long {
        val reproductor = exoPlayer ?: return 0L
        if (previewContinuoListo) return reproductor.currentPosition
        // Lengths of the pieces before the current item plus the position inside it.
        return piezas.take(reproductor.currentMediaItemIndex).sumOf { it.largo } + reproductor.currentPosition
    }

    /** Entry progress 0..1 of a union at tMs, eased out; 1 (rest) once the union is over. */
    fun progresoEntrada(tMs: Long, inicio: Long, duracion: Long): Float {
        // The divisor is at least 1, so a zero duration yields full progress instead of dividing
        // by zero.
        val x = ((tMs - inicio).toFloat() / duracion.coerceAtLeast(1L)).coerceIn(0f, 1f)
        // Cubic ease-out: halfway through, 1 - 0.5^3 = 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x)
    }

    /** The unions of the edit on the edited timeline, each no longer than the piece it enters. */
    fun unionesExport(): List<UnionExport> {
        var t = 0L
        // Pieces of 3000 and 500 ms with a 700 ms union give UnionExport(3000, 500, type), since
        // the union is cut to the piece it enters.
        return piezas.mapIndexedNotNull { i, p ->
            val u = if (i == 0) null else UnionExport(t, minOf(p.unionMs, p.largo), p.union)
            t += p.largo
            u
        }
    }

    /** The per-frame matrix of the edit: the base effect and the unions. */
    internal fun transformacionExport() = ExportMatrixTransformation(efecto, intensidad, unionesExport(), this)

    /** The edit as one sequence of clipped pieces, with the matrix over the whole of it. */
    private fun composicion(fuente: Uri): Composition {
        val items = piezas.map { EditedMediaItem.Builder(clip(fuente, it)).build() }
        // The matrix is a composition effect, so it sees the joined timeline rather than each
        // piece alone.
        return Composition.Builder(EditedMediaItemSequence.Builder(items).build())
            .setEffects(Effects(emptyList(), listOf(transformacionExport())))
            .build()
    }

    private fun exportarPreviewContinuo() {
        val fuente = uri ?: return
        // A previous preview export is cancelled before the next one starts.
        transformerPreview?.cancel()
        // The file name carries the generation, so each export writes a new file.
        val salida = File(cacheDir, "clipx_preview_$generacionPreviewContinuo.mp4")
        try {
            // The listener receives the generation, this activity, the new file and the current
            // preview file.
            transformerPreview = Transformer.Builder(this)
                .addListener(PreviewContinuoExportListener(generacionPreviewContinuo, this, salida, previewContinuoFile))
                .build().also { it.start(composicion(fuente), salida.absolutePath) }
        } catch (e: Exception) {
            estado.text = "Vista previa no disponible: ${e.message}"
        }
    }

    /** Opens the public studio on the source and the piece under the play head. */
    private fun abrirEstudio() {
        val fuente = uri ?: run { estado.text = "Selecciona primero un video."; return }
        // The piece under the play head; its source range goes to the studio.
        val pieza = piezas[ubicar(posicionEditadaActual()).first]
        startActivity(Intent(this, ClipxStudioPublicoActivity::class.java)
            .putExtra(ClipxStudioPublicoActivity.EXTRA_VIDEO_URI, fuente.toString())
            .putExtra(ClipxStudioPublicoActivity.EXTRA_INICIO_MS, pieza.inicioMs)
            .putExtra(ClipxStudioPublicoActivity.EXTRA_FIN_MS, pieza.finMs))
    }

    private fun publicarClipx() {
        val titulo = findViewById<EditText>(R.id.edtTituloClipx).text.toString().trim()
        val descripcion = findViewById<EditText>(R.id.edtDescripcionClipx).text.toString().trim()
        val xtags = findViewById<EditText>(R.id.edtXtagClipx).text.toString().trim()
        val usuario = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE).getInt("usuario_id", 0)
        val fuente = uri
        // Checks run in this order and only the first failure is shown.
        estado.text = when {
            fuente == null -> "Selecciona primero un video."
            titulo.isEmpty() -> "Escribe un título para tu ClipX."
            descripcion.isEmpty() -> "Escribe una descripción para tu ClipX."
            usuario <= 0 -> "Inicia sesión para publicar."
            else -> "Preparando tu ClipX..."
        }
        if (fuente == null || titulo.isEmpty() || descripcion.isEmpty() || usuario <= 0) return
        // Stays disabled until the upload finishes or the export fails, so a second tap cannot
        // start another publish.
        publicar.isEnabled = false
        // Order matters: subir reads user, title, description and tags by index 0 to 3.
        val datos = arrayOf<Any>(usuario, titulo, descripcion, xtags)
        // The ready preview is the edit itself: a copy of it is uploaded (the next preview
        // deletes the old one). Otherwise the edit is exported first.
        val lista = previewContinuoFile?.takeIf { previewContinuoListo && it.isFile }
        if (lista != null) {
            // overwrite replaces an earlier copy made from the same preview file name.
            subir(lista.copyTo(File(filesDir, "clipx_publicado_${lista.name}"), overwrite = true), datos)
            return
        }
        // Falls back to internal storage when external app storage is unavailable.
        val carpeta = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        val salida = File(carpeta, "ClipX_${System.currentTimeMillis()}.mp4")
        estado.text = "Exportando tu ClipX..."
        try {
            Transformer.Builder(this).addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    // An export that finishes after the screen is gone is not uploaded.
                    if (!isDestroyed) subir(salida, datos)
                }
                override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                    // The partial file is removed and the button re-enabled.
                    salida.delete(); publicar.isEnabled = true
                    estado.text = "No se pudo exportar: ${exportException.message ?: "error de códec"}"
                }
            }).build().start(composicion(fuente), salida.absolutePath)
        } catch (e: Exception) {
            publicar.isEnabled = true
            estado.text = "No se pudo exportar: ${e.message}"
        }
    }

    /** Hands the MP4 to the upload worker and follows its progress and result. */
    private fun subir(archivo: File, datos: Array<Any>) {
        // The worker gets the file path, the user, the duration of the edit at enqueue time, the
        // texts, and a fresh token of clipx_ plus 32 hex characters.
        val pedido = OneTimeWorkRequestBuilder<SubidaMp4StudioWorker>().setInputData(workDataOf(
            SubidaMp4StudioWorker.CLAVE_RUTA to archivo.absolutePath,
            SubidaMp4StudioWorker.CLAVE_USUARIO to datos[0],
            SubidaMp4StudioWorker.CLAVE_DURACION to duracionEditada(),
            SubidaMp4StudioWorker.CLAVE_TITULO to datos[1],
            SubidaMp4StudioWorker.CLAVE_DESCRIPCION to datos[2],
            SubidaMp4StudioWorker.CLAVE_XTAGS to datos[3],
            SubidaMp4StudioWorker.CLAVE_TOKEN to "clipx_" + UUID.randomUUID().toString().replace("-", "")
        )).build()
        val trabajos = WorkManager.getInstance(this)
        trabajos.enqueue(pedido)
        panelSubiendo.visibility = View.VISIBLE
        estado.text = "Subiendo tu ClipX..."
        // Observed with this activity's lifecycle, so updates stop when it is destroyed while the
        // work itself goes on.
        trabajos.getWorkInfoByIdLiveData(pedido.id).observe(this) { info ->
            if (info == null) return@observe
            // Success shows 100; otherwise a missing progreso value keeps the bar where it was.
            val avance = if (info.state == WorkInfo.State.SUCCEEDED) 100 else info.progress.getInt("progreso", barraSubida.progress)
            barraSubida.progress = avance
            porcentaje.text = "$avance%"
            // Controls are restored only once the work reaches a finished state.
            if (!info.state.isFinished) return@observe
            panelSubiendo.visibility = View.GONE
            publicar.isEnabled = true
            estado.text = SubidaMp4StudioWorker.textoResultado(info)
        }
    }

    override fun onStop() {
        super.onStop()
        exoPlayer?.pause()
    }

    override fun onDestroy() {
        // Pending reveal and preview-export callbacks are removed first, so none runs during
        // teardown.
        handler.removeCallbacksAndMessages(null)
        transformerPreview?.cancel()
        // The view is detached before the player is released.
        player.player = null
        exoPlayer?.release()
        exoPlayer = null
        timeline.liberar()
        super.onDestroy()
    }
}
