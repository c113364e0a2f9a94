/*
 * Builds a multitrack mixing screen. Picked audio files become Pista entries on a fixed 15-minute
 * timeline, each drawn as an OndaEstudioView lane, and recorded MIC CUE clips sit in a lane of
 * their own. Playback and export both go through tramos(), which turns the tracks, plus the clips
 * when the mic lane is on, into Tramo spans. They then go through mezclar(), which reads each span
 * from a cached raw PCM decode made by prepararEntradaEstudio and decodificarPcm and sums the
 * spans block by block. Playback streams the blocks to an AudioTrack on a worker thread while a
 * main-thread Handler moves the play head; export writes a WAV and MP3 pair. The order of pistas
 * is the lane order, so every reorder is followed by dibujarPistas(), which rebuilds the lanes and
 * their index-bound callbacks.
 */
package com.zenrorex.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zenrorex.app.databinding.ActivityEstudioSonideroBinding
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Estudio Sonidero: audio tracks on a 15-minute timeline, their BPM, playback of the mix, and the
 * mix written as WAV and MP3 into the app's files, from where the video editor takes it.
 */
class EstudioSonideroActivity : AppCompatActivity() {

    /** One track: its audio, place on the timeline, trim (source ms), fade-out and BPM. */
    class Pista(
        val uri: Uri,
        val nombre: String,
        val duracionFuenteMs: Long,
        var posicionMs: Long = 0L,
        var inicioMs: Long = 0L,
        var finMs: Long = duracionFuenteMs.coerceAtMost(DURACION_MAXIMA_MS),
        var fadeOutMs: Long = 0L,
        var bpm: Int? = null
    ) {
        /**
         * Empty until the waveform analysis started in agregarPistas finishes; dibujarPistas
         * passes whatever is here to each rebuilt lane.
         */
        var amplitudes = FloatArray(0)
        /**
         * Trimmed length in source time, for example inicioMs 10_000 and finMs 70_000 give 60_000
         * ms on the timeline.
         */
        val duracionMs get() = finMs - inicioMs
    }

    /** A stretch of audio placed in the mix (a track or a MIC CUE clip), all in ms. */
    private class Tramo(val uri: Uri, val posicionMs: Long, val inicioMs: Long, val duracionMs: Long, val fadeOutMs: Long)

    /**
     * View binding, set in onCreate; every other method touches views through it, so none may run
     * before onCreate.
     */
    private lateinit var binding: ActivityEstudioSonideroBinding
    private lateinit var regla: ReglaVista
    private lateinit var carrilMic: CarrilMicCueEstudioView
    /**
     * The draggable block for the selected track in the transport row; null when no track is
     * selected.
     */
    private var fragmento: FragmentoMezclaView? = null

    /**
     * The timeline is always the full 15 minutes (900_000 ms), whatever the tracks hold.
     */
    val duracionProyecto = DURACION_MAXIMA_MS
    val scroll: HorizontalScrollView get() = binding.scrollTimeline
    /**
     * Play head in project ms; only moverCabezal writes it, so the ruler, lanes, mic lane and time
     * label stay in step.
     */
    var cabezalMs = 0L
        private set

    private val pistas = mutableListOf<Pista>()
    private val ondas = mutableListOf<OndaEstudioView>()
    /**
     * Index into pistas of the selected track, or -1 for none; it is reset to -1 whenever the list
     * is reordered or shrunk by removal.
     */
    private var seleccionada = -1
    /**
     * Flipped after each BPM sort, so repeated presses alternate between ascending and descending
     * order.
     */
    private var bpmAscendente = true

    @Volatile
    private var reproduciendo = false
    /**
     * Written by the playback thread once the AudioTrack exists, and read and cleared by detener
     * on the main thread.
     */
    @Volatile
    private var audio: AudioTrack? = null
    /**
     * Project ms where the current playback began; the head position is this plus the AudioTrack's
     * played frames.
     */
    private var inicioReproduccionMs = 0L
    /**
     * End of the mix when playback started; the ticker stops playback once the head reaches it.
     */
    private var finReproduccionMs = 0L
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * Main-thread ticker, every 50 ms while playing. For example, 88_200 played frames / 44_100 =
     * 2 s, so the head sits at inicioReproduccionMs + 2000.
     */
    private val avance = object : Runnable {
        override fun run() {
            if (!reproduciendo) return
            audio?.let { moverCabezal(inicioReproduccionMs + it.playbackHeadPosition * 1000L / FRECUENCIA) }
            if (cabezalMs >= finReproduccionMs) detener() else reloj.postDelayed(this, 50L)
        }
    }

    /**
     * Must be registered as a field, before the activity starts; an empty pick (cancel) adds
     * nothing.
     */
    private val selectorAudio = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) agregarPistas(uris)
    }

    /**
     * Three dp per second of project, so 900 s gives 2700 dp at any density.
     */
    private val anchoTimeline get() = dp(3) * duracionProyecto / 1000f

    fun dp(valor: Int): Float = valor * resources.displayMetrics.density

    /**
     * Minutes and seconds of a millisecond count, for example 75_000 gives "01:15"; minutes are
     * not wrapped at 60.
     */
    fun formatoTiempo(ms: Long): String = String.format(Locale.US, "%02d:%02d", ms / 60_000L, ms / 1000L % 60L)

    /**
     * Wires the ruler and MIC CUE lane above the track lanes and hooks each button to its action.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEstudioSonideroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The timeline container is at least as wide as the whole project, so the horizontal
        // scroll covers all 15 minutes.
        binding.contenedorTimeline.minimumWidth = anchoTimeline.toInt()
        regla = ReglaVista(this)
        // The ruler is inserted at index 0, so it sits above any view the layout already placed in
        // the container.
        binding.contenedorTimeline.addView(regla, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26).toInt()))
        carrilMic = CarrilMicCueEstudioView(this).apply {
            onToggle = { encendido = !encendido }
            onInsertar = { insertarVoz(it) }
            onSeleccionar = { seleccionado = it }
            // Restore puts clip i back to its full recorded length with no fade, then redraws the
            // lane.
            onRestaurar = { i -> clips[i].apply { inicioMs = 0L; finMs = duracionOriginalMs; fadeOutMs = 0L }; invalidate() }
        }
        binding.contenedorTimeline.addView(carrilMic, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(70).toInt()))

        binding.btnEstudioAgregarMp3.setOnClickListener { selectorAudio.launch(arrayOf("audio/*")) }
        binding.btnEstudioBpm.setOnClickListener { calcularBpm() }
        binding.btnEliminarPistaEstudio.setOnClickListener { eliminarPista() }
        binding.btnEstudioPlay.setOnClickListener { reproducir() }
        binding.btnEstudioStop.setOnClickListener { detener() }
        binding.btnEstudioCrear.setOnClickListener { crear() }
        binding.btnProyectosEstudio.setOnClickListener { mostrarProyectosEstudio() }
        cargarCabeceraDj()
        // Sets the time label to 00:00 over the current mix length.
        moverCabezal(0L)
    }

    override fun onDestroy() {
        // Stops audio and the ticker so neither outlives the activity.
        detener()
        super.onDestroy()
    }

    /** Name and photo of the DJ as the login left them in the prefs. */
    private fun cargarCabeceraDj() {
        val prefs = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE)
        // A missing or blank DJ name falls back to the default heading.
        binding.txtNombreDjEstudio.text = prefs.getString("nombre_dj", "").orEmpty().ifBlank { "DJ / SONIDERO" }
        val foto = prefs.getString("foto_perfil", "").orEmpty()
        // The placeholder is set first and stays if the photo URL is blank, unreachable or not an
        // image.
        binding.imgPerfilDjEstudio.setImageResource(android.R.drawable.ic_menu_camera)
        if (foto.isBlank()) return
        // The image is fetched on a plain thread because network I/O may not run on the main
        // thread; only the bitmap assignment goes back to it.
        Thread {
            try {
                val bitmap = URL(foto).openStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) runOnUiThread { binding.imgPerfilDjEstudio.setImageBitmap(bitmap) }
            } catch (_: Exception) {
                // Without network the placeholder stays.
            }
        }.start()
    }

    private fun aviso(texto: String) = Toast.makeText(this, texto, Toast.LENGTH_SHORT).show()

    /** Each picked file goes after the last track's end, within the 15 minutes. */
    private fun agregarPistas(uris: List<Uri>) = lifecycleScope.launch {
        for (uri in uris) {
            // Keeping read access across restarts matters because playback and export reopen the
            // URI later; providers that refuse are ignored.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            val nombre = nombreDe(uri)
            // Reading the duration needs the media extractor, so it runs on the IO dispatcher.
            val duracion = withContext(Dispatchers.IO) { duracionAudio(uri) }
            if (duracion <= 0L) {
                aviso("NO SE PUDO LEER $nombre")
                continue
            }
            val pista = Pista(uri, nombre, duracion)
            // End of the track reaching furthest right, or 0 for the first track.
            val finUltima = pistas.maxOfOrNull { it.posicionMs + it.duracionMs } ?: 0L
            // Clamped so the whole track fits the 15 minutes, for example a last end of 800_000 ms
            // and a 200_000 ms track give a position of 700_000 ms, overlapping the previous
            // track.
            pista.posicionMs = finUltima.coerceAtMost((duracionProyecto - pista.duracionMs).coerceAtLeast(0L))
            pistas += pista
            dibujarPistas()
            // Waveform analysis runs as a child job, so the next file is read without waiting for
            // it.
            launch {
                pista.amplitudes = AnalizadorWaveform(this@EstudioSonideroActivity).analizar(uri).toFloatArray()
                // The lane is looked up again on arrival because lanes may have been rebuilt or
                // reordered; if the track was removed, indexOf gives -1 and nothing is updated.
                ondas.getOrNull(pistas.indexOf(pista))?.setAmplitudes(pista.amplitudes)
            }
        }
    }

    /**
     * Tries the provider's display name, then the URI's last path segment, then "Pista".
     */
    private fun nombreDe(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "Pista"

    /**
     * Length in ms of the first audio track that declares a duration, converted from microseconds;
     * 0 on any failure, which callers treat as unreadable.
     */
    private fun duracionAudio(uri: Uri): Long {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(this, uri, null)
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true && it.containsKey(MediaFormat.KEY_DURATION) }
                ?.getLong(MediaFormat.KEY_DURATION)?.div(1000L) ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            // The extractor is released on every path, including failures.
            extractor.release()
        }
    }

    /** Rebuilds the lanes in list order; lane n shows track n. */
    private fun dibujarPistas() {
        // All lanes are dropped and rebuilt, so each lane's callbacks capture the current index i.
        binding.contenedorPistas.removeAllViews()
        ondas.clear()
        pistas.forEachIndexed { i, p ->
            val onda = OndaEstudioView(this).apply {
                configurar(p.nombre, i + 1, p.duracionMs, p.posicionMs)
                configurarRecorte(p.inicioMs, p.finMs, p.duracionFuenteMs)
                // Only a fade-out is used; the second argument (0) is passed for every track.
                configurarFade(p.fadeOutMs, 0L)
                setAmplitudes(p.amplitudes)
                bpmCancion = p.bpm
                cabezalProyectoMs = cabezalMs
                seleccionada = i == this@EstudioSonideroActivity.seleccionada
                onSeleccionar = { seleccionar(i) }
                // Dragging a lane also shifts the transport block's start, keeping the two views
                // in agreement.
                onPosicionCambiada = { p.posicionMs = it; fragmento?.inicioMezclaMs = it }
                onRecorteCambiado = { inicio, fin, posicion -> p.inicioMs = inicio; p.finMs = fin; p.posicionMs = posicion }
                onFadeOutCambiado = { p.fadeOutMs = it }
                // Restoring puts back the untrimmed source, still capped at 15 minutes, with no
                // fade, and rebuilds every lane.
                onRestaurarSolicitado = {
                    p.inicioMs = 0L; p.finMs = p.duracionFuenteMs.coerceAtMost(duracionProyecto); p.fadeOutMs = 0L
                    dibujarPistas()
                }
            }
            // The track takes back the lane's position after configuration, so model and view hold
            // the same value.
            p.posicionMs = onda.posicionMs
            ondas += onda
            binding.contenedorPistas.addView(onda, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ALTO_PISTA).toInt()))
        }
        // Rebuilds the transport block for the selected index, which may now point at a different
        // track or none.
        mostrarFragmento()
        // The time label shows the project's length as it is now.
        moverCabezal(cabezalMs)
    }

    /**
     * Only the selection flags change here; the lanes are not rebuilt.
     */
    private fun seleccionar(indice: Int) {
        seleccionada = indice
        ondas.forEachIndexed { i, onda -> onda.seleccionada = i == indice }
        mostrarFragmento()
    }

    /** The selected track as a block in the transport row: drag sideways to move it, up/down to change lane. */
    private fun mostrarFragmento() {
        // The previous block is removed first, so at most one block sits in the transport row.
        fragmento?.let { binding.filaReproduccionEstudio.removeView(it) }
        val pista = pistas.getOrNull(seleccionada)
        fragmento = pista?.let { p ->
            FragmentoMezclaView(this).apply {
                nombre = p.nombre
                duracionFragmentoMs = p.duracionMs
                inicioMezclaMs = p.posicionMs
                numeroPista = seleccionada + 1
                duracionProyectoMs = duracionProyecto
                anchoLineaTiempoPx = anchoTimeline
                altoPistaPx = dp(ALTO_PISTA)
                // The block reports a new start and a 1-based lane number; the track is taken out
                // and reinserted at that lane, clamped to the list, which moves the others down by
                // one.
                onMovimiento = { inicio, numero ->
                    p.posicionMs = inicio
                    pistas.remove(p)
                    seleccionada = (numero - 1).coerceIn(0, pistas.size)
                    pistas.add(seleccionada, p)
                    dibujarPistas()
                }
            }.also { binding.filaReproduccionEstudio.addView(it) }
        }
    }

    private fun eliminarPista() {
        // Needs a selected track; the toast's Unit is what the function returns.
        if (seleccionada !in pistas.indices) return aviso("TOCA UNA PISTA PARA ELIMINARLA")
        // Playback is stopped first, because the running mix still holds the track's span.
        detener()
        pistas.removeAt(seleccionada)
        seleccionada = -1
        dibujarPistas()
    }

    /** Finds the missing BPMs, then orders the lanes by BPM, ascending and descending in turn. */
    private fun calcularBpm() {
        if (pistas.isEmpty()) return aviso("AGREGA PISTAS PARA CALCULAR EL BPM")
        aviso("CALCULANDO BPM…")
        lifecycleScope.launch {
            // A copy is iterated because the list may change while the coroutine is suspended; a
            // BPM once found is kept and never detected again.
            for (p in pistas.toList()) {
                // Detection decodes audio, so it runs on the IO dispatcher.
                if (p.bpm == null) p.bpm = withContext(Dispatchers.IO) { OndaEstudioView.detectarBpm(this@EstudioSonideroActivity, p.uri) }
            }
            // Only the list order changes; positions on the timeline stay where they were.
            pistas.sortWith(if (bpmAscendente) OrdenarPistasPorBpmAscComparator() else OrdenarPistasPorBpmDescComparator())
            bpmAscendente = !bpmAscendente
            // The selection is cleared because the index would now point at a different track.
            seleccionada = -1
            dibujarPistas()
        }
    }

    /** MIC CUE n of the Caja's voice panel, put in at the play head. */
    private fun insertarVoz(tipo: Int) {
        // The same path that tramos() reads when it mixes the clip.
        val archivo = File(filesDir, "voz_sonidera/cue_$tipo.wav")
        val duracion = if (archivo.exists()) duracionAudio(Uri.fromFile(archivo)) else 0L
        if (duracion <= 0L) return aviso("GRABA LA VOZ $tipo EN LA CAJA SONIDERA")
        // The clip goes in at the play head, pulled left so it ends by 15 minutes, for example a
        // head at 895_000 ms and a 10_000 ms clip give 890_000 ms.
        val posicion = cabezalMs.coerceAtMost((duracionProyecto - duracion).coerceAtLeast(0L))
        // A new list is assigned instead of changing the old one in place.
        carrilMic.clips = carrilMic.clips + CarrilMicCueEstudioView.Instancia(tipo, duracion, posicion)
    }

    /**
     * Runs on the main thread, from the ticker or a UI action, because it touches views.
     */
    private fun moverCabezal(ms: Long) {
        cabezalMs = ms
        regla.invalidate()
        ondas.forEach { it.cabezalProyectoMs = ms }
        carrilMic.cabezalMs = ms
        // Shows the head over the end of the furthest span, including MIC CUE clips only when
        // their lane is on.
        binding.txtTiempoEstudio.text = "${formatoTiempo(ms)} / ${formatoTiempo(finMezclaMs(tramos()))}"
    }

    /** What the mix holds now: the tracks, and the MIC CUE clips when that lane is on. */
    private fun tramos(): List<Tramo> =
        pistas.map { Tramo(it.uri, it.posicionMs, it.inicioMs, it.duracionMs, it.fadeOutMs) } +
            if (!carrilMic.encendido) emptyList() else carrilMic.clips.map {
                // A clip is mixed from the WAV at the same path insertarVoz checked, with the
                // clip's own trim and fade.
                Tramo(Uri.fromFile(File(filesDir, "voz_sonidera/cue_${it.tipo}.wav")), it.posicionMs, it.inicioMs, it.duracionMs, it.fadeOutMs)
            }

    /**
     * End of the furthest-reaching span, or 0 when there are none.
     */
    private fun finMezclaMs(tramos: List<Tramo>) = tramos.maxOfOrNull { it.posicionMs + it.duracionMs } ?: 0L

    /**
     * Refuses a second start; the mix is taken once, so edits made during playback are not heard
     * until the next start.
     */
    private fun reproducir() {
        if (reproduciendo) return
        val tramos = tramos()
        finReproduccionMs = finMezclaMs(tramos)
        // Nothing plays when there are no spans or the head is already at or past the mix end.
        if (tramos.isEmpty() || cabezalMs >= finReproduccionMs) return aviso("AGREGA PISTAS PARA REPRODUCIR")
        reproduciendo = true
        inicioReproduccionMs = cabezalMs
        binding.btnEstudioPlay.setTextColor(Color.rgb(25, 211, 197))
        // Building the track and streaming blocks block the caller, so all of it runs on a worker
        // thread.
        Thread {
            try {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(FRECUENCIA).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(maxOf(BLOQUE * 4, AudioTrack.getMinBufferSize(FRECUENCIA, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                audio = track
                track.play()
                // Reused for every block, in the little-endian order the PCM format needs.
                val bytes = ByteBuffer.allocate(BLOQUE * 4).order(ByteOrder.LITTLE_ENDIAN)
                // Mixing stops early once reproduciendo turns false; in stream mode each write
                // blocks until the track accepts the data.
                mezclar(tramos, inicioReproduccionMs, { reproduciendo }) { bloque, frames ->
                    bytes.clear()
                    // A block holds frames * 2 samples (left, right), written as frames * 4 bytes.
                    bytes.asShortBuffer().put(bloque, 0, frames * 2)
                    track.write(bytes.array(), 0, frames * 4)
                }
                // The tail plays out; the ticker stops playback when the head reaches the end.
                while (reproduciendo) Thread.sleep(20L)
                // The worker releases the track only after detener has cleared reproduciendo.
                track.release()
            } catch (_: Exception) {
                // Any failure while building or streaming ends playback on the main thread.
                runOnUiThread { detener() }
            }
        }.start()
        // The ticker starts right away; until the worker sets audio, it only reposts itself.
        reloj.post(avance)
    }

    private fun detener() {
        reproduciendo = false
        reloj.removeCallbacks(avance)
        // Errors from a track already stopped or released are ignored.
        audio?.let { runCatching { it.pause(); it.flush(); it.stop() } }
        audio = null
        binding.btnEstudioPlay.setTextColor(Color.WHITE)
        // Stopping always returns the head to the start of the project.
        moverCabezal(0L)
    }

    private fun crear() {
        // The spans are taken before detener, which only resets playback state.
        val tramos = tramos()
        // Requires at least one track; MIC CUE clips alone are not enough.
        if (pistas.isEmpty()) return aviso("AGREGA AL MENOS UNA PISTA PARA CREAR LA MEZCLA")
        detener()
        binding.btnEstudioCrear.isEnabled = false
        aviso("CREANDO MEZCLA…")
        // File names from a timestamp to the second; the WAV and MP3 share it.
        val nombre = "mezcla_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val wav = File(carpetaProyectos(), "$nombre.wav")
        val mp3 = File(carpetaProyectos(), "$nombre.mp3")
        lifecycleScope.launch {
            val hecho = withContext(Dispatchers.IO) {
                // Any failure, in decoding, mixing or encoding, becomes a failed result instead of
                // an exception.
                runCatching {
                    // Both writers are closed by use even when mixing fails; each mixed block goes
                    // to the WAV and to the MP3 in turn.
                    ExportadorMezclaSonidera(wav, FRECUENCIA).use { exportador ->
                        CodificadorMp3(mp3, FRECUENCIA).use { codificador ->
                            mezclar(tramos, 0L, { true }) { bloque, frames ->
                                exportador.escribir(bloque, frames)
                                // Both outputs get the same samples, always from 0 ms to the end
                                // of the last span.
                                codificador.escribir(bloque, frames)
                            }
                            // Called before the encoder is closed, while it is still open.
                            codificador.finalizar()
                        }
                    }
                }
            }
            // Back on the main thread, the button is enabled again whatever the outcome.
            binding.btnEstudioCrear.isEnabled = true
            if (hecho.isFailure) {
                // A failed export leaves no partial WAV or MP3 behind.
                wav.delete()
                mp3.delete()
                return@launch aviso("NO SE PUDO CREAR LA MEZCLA")
            }
            aviso("MEZCLA CREADA: $nombre")
            // The WAV path, not the MP3, is handed on.
            abrirEditorVideo(wav)
        }
    }

    /**
     * The editor gets the absolute path in its EXTRA_MEZCLA extra.
     */
    private fun abrirEditorVideo(mezcla: File) = startActivity(
        Intent(this, EditorVideoZenroRexActivity::class.java).putExtra(EditorVideoZenroRexActivity.EXTRA_MEZCLA, mezcla.absolutePath)
    )

    /**
     * Creates the folder if needed, so listing and writing never meet a missing directory.
     */
    private fun carpetaProyectos() = File(filesDir, "estudio_sonidero").apply { mkdirs() }

    /** The saved mixes (WAV), newest first; one opens in the video editor. */
    private fun mostrarProyectosEstudio() {
        // Only WAV files are offered; a folder that cannot be listed counts as empty.
        val proyectos = carpetaProyectos().listFiles { f -> f.extension == "wav" }.orEmpty()
            .sortedWith(ArchivosRecientesPrimeroComparator())
        if (proyectos.isEmpty()) return aviso("AÚN NO HAY PROYECTOS")
        AlertDialog.Builder(this)
            .setTitle("PROYECTOS")
            .setItems(proyectos.map { it.nameWithoutExtension }.toTypedArray()) { _, i -> abrirEditorVideo(proyectos[i]) }
            .setNeutralButton("HISTORIAL MP3") { _, _ -> mostrarHistorialProyectos() }
            .show()
    }

    /** The MP3s made so far, newest first. */
    private fun mostrarHistorialProyectos() {
        // Unlike the WAV list, an empty MP3 list still opens the dialog.
        val mp3 = carpetaProyectos().listFiles { f -> f.extension == "mp3" }.orEmpty()
            .sortedWith(ArchivosRecientesPrimeroComparator())
        AlertDialog.Builder(this)
            .setTitle("HISTORIAL MP3")
            .setItems(mp3.map { "${it.name} · ${it.length() / 1024} KB" }.toTypedArray()) { _, i -> abrirEditorVideo(mp3[i]) }
            .show()
    }

    /**
     * Mixes [tramos] from [desdeMs] to the end of the last one, block by block, while [seguir]:
     * sources summed with their fade-out and clipped to 16 bits (stereo, 44.1 kHz).
     */
    private fun mezclar(tramos: List<Tramo>, desdeMs: Long, seguir: () -> Boolean, salida: (ShortArray, Int) -> Unit) {
        // Each span gets its own file handle on its cached PCM decode; preparing may decode, so
        // this runs off the main thread.
        val fuentes = tramos.map { RandomAccessFile(prepararEntradaEstudio(it.uri), "r") }
        try {
            // Mixing always runs to the end of the last span in frames, whatever desdeMs is.
            val fin = frames(finMezclaMs(tramos))
            val suma = IntArray(BLOQUE * 2)
            val bloque = ShortArray(BLOQUE * 2)
            val bytes = ByteArray(BLOQUE * 4)
            // Start frame, for example 1500 ms gives 66_150.
            var n = frames(desdeMs)
            // seguir is checked once per block, so a stop takes effect within one block (about 93
            // ms).
            while (n < fin && seguir()) {
                // The last block may be short; cuantos is the number of frames actually filled.
                val cuantos = minOf(BLOQUE.toLong(), fin - n).toInt()
                // Sums are kept in Int, so overlapping sources can exceed 16 bits before clipping.
                suma.fill(0)
                tramos.forEachIndexed { t, tramo ->
                    val posicion = frames(tramo.posicionMs)
                    val largo = frames(tramo.duracionMs)
                    val fade = frames(tramo.fadeOutMs)
                    // The overlap of this block with the span; spans that miss the block are
                    // skipped.
                    val desde = maxOf(n, posicion)
                    val hasta = minOf(n + cuantos, posicion + largo)
                    if (hasta <= desde) return@forEachIndexed
                    // Byte offset in the PCM file: the trim start plus the offset into the span, 4
                    // bytes per stereo frame.
                    fuentes[t].seek((frames(tramo.inicioMs) + desde - posicion) * 4)
                    // A short read near the end of the file yields fewer frames; -1 at end of file
                    // counts as 0.
                    val leidos = fuentes[t].read(bytes, 0, ((hasta - desde) * 4).toInt()).coerceAtLeast(0) / 4
                    for (i in 0 until leidos) {
                        val local = desde + i - posicion
                        // Linear fade over the span's last fade frames, for example largo 44_100,
                        // fade 22_050 and local 33_075 give (44_100 − 33_075) / 22_050 = 0.5; with
                        // fade 0 the condition never holds, so there is no division by zero.
                        val ganancia = if (local >= largo - fade) (largo - local).toFloat() / fade else 1f
                        for (c in 0..1) {
                            val k = i * 4 + c * 2
                            // Little-endian 16-bit sample: the low byte is masked, the high byte
                            // keeps its sign.
                            val muestra = (bytes[k].toInt() and 0xFF) or (bytes[k + 1].toInt() shl 8)
                            // Frames land at their place inside the block, not at the block start.
                            suma[((desde - n + i) * 2 + c).toInt()] += (muestra * ganancia).toInt()
                        }
                    }
                }
                // Clipping to the 16-bit range happens only after all sources are summed.
                for (i in 0 until cuantos * 2) bloque[i] = suma[i].coerceIn(-32768, 32767).toShort()
                salida(bloque, cuantos)
                n += cuantos
            }
        } finally {
            // Every file handle is closed whether the loop ends, stops or throws.
            fuentes.forEach { it.close() }
        }
    }

    /**
     * ms to frames at 44.1 kHz, rounded down, for example 1000 ms gives 44_100.
     */
    private fun frames(ms: Long) = ms * FRECUENCIA / 1000L

    /**
     * The input decoded once to 44.1 kHz stereo 16-bit PCM in the cache, again once the file
     * changes (a MIC CUE recorded anew keeps its path); only the newest decoded inputs are kept
     * (a 15-minute track is about 150 MB).
     */
    private fun prepararEntradaEstudio(uri: Uri): File {
        val carpeta = File(cacheDir, "estudio_entrada").apply { mkdirs() }
        // The name combines the URI hash and the version hash, so new content at the same URI
        // misses the cache and is decoded again.
        val pcm = File(carpeta, "${uri.toString().hashCode()}_${versionDe(uri).hashCode()}.pcm")
        // A hit resets the file's modification time to now.
        if (pcm.exists()) return pcm.apply { setLastModified(System.currentTimeMillis()) }
        // Before a new decode, every file after the first ENTRADAS_GUARDADAS, in that comparator's
        // order, is deleted.
        carpeta.listFiles().orEmpty().sortedWith(ArchivosRecientesPrimeroComparator()).drop(ENTRADAS_GUARDADAS).forEach { it.delete() }
        // The decode goes to a temporary name and is renamed only once it finishes, so the exists
        // check above never accepts a partial file.
        val temporal = File(carpeta, "${pcm.name}.tmp")
        decodificarPcm(temporal) { setDataSource(this@EstudioSonideroActivity, uri, null) }
        temporal.renameTo(pcm)
        return pcm
    }

    /** The file's size and modification time, as the file system or the document's provider gives them. */
    private fun versionDe(uri: Uri): String = runCatching {
        // For file URIs, the length and modification time on disk.
        if (uri.scheme == "file") File(uri.path!!).let { "${it.length()}_${it.lastModified()}" }
        else contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) null
            else listOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                .joinToString("_") { columna -> c.getColumnIndex(columna).takeIf { it >= 0 }?.let(c::getString).orEmpty() }
        }
    }.getOrNull().orEmpty()

    companion object {
        // 15 minutes, 900_000 ms: the project length and the cap for every track.
        const val DURACION_MAXIMA_MS = 15L * 60L * 1000L
        // Output sample rate for decoding, playback and export.
        private const val FRECUENCIA = 44_100
        // Frames per mixing block; 4096 stereo 16-bit frames are 16_384 bytes.
        private const val BLOQUE = 4096
        // Lane height in dp.
        private const val ALTO_PISTA = 84
        // How many decoded inputs the cache keeps before a new decode.
        private const val ENTRADAS_GUARDADAS = 8

        /** Decodes the first audio track of what [abrir] sets on the extractor into raw 44.1 kHz stereo 16-bit PCM. */
        internal fun decodificarPcm(destino: File, abrir: MediaExtractor.() -> Unit) {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null
            try {
                extractor.abrir()
                // first throws when no track has an audio MIME type.
                val pista = (0 until extractor.trackCount).first {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }
                extractor.selectTrack(pista)
                val formato = extractor.getTrackFormat(pista)
                val decodificador = MediaCodec.createDecoderByType(formato.getString(MediaFormat.KEY_MIME)!!)
                codec = decodificador
                decodificador.configure(formato, null, null, 0)
                decodificador.start()
                // Start from the track's own rate and channel count; a format change on the output
                // replaces them.
                var frecuencia = formato.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var canales = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val info = MediaCodec.BufferInfo()
                var finEntrada = false
                var fuente = 0L
                var escritos = 0L
                BufferedOutputStream(FileOutputStream(destino)).use { salida ->
                    while (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
                        if (!finEntrada) {
                            val entrada = decodificador.dequeueInputBuffer(10_000)
                            if (entrada >= 0) {
                                val leido = extractor.readSampleData(decodificador.getInputBuffer(entrada)!!, 0)
                                // readSampleData gives a negative count at end of input; an empty
                                // buffer is then queued with the end-of-stream flag.
                                finEntrada = leido < 0
                                val bandera = if (finEntrada) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                                decodificador.queueInputBuffer(entrada, 0, leido.coerceAtLeast(0), extractor.sampleTime.coerceAtLeast(0L), bandera)
                                extractor.advance()
                            }
                        }
                        val indice = decodificador.dequeueOutputBuffer(info, 10_000)
                        // Later buffers are converted with the decoder's actual output rate and
                        // channels.
                        if (indice == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            frecuencia = decodificador.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            canales = decodificador.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        } else if (indice >= 0) {
                            val buffer = decodificador.getOutputBuffer(indice)!!
                            buffer.position(info.offset).limit(info.offset + info.size)
                            val muestras = buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            // Frames in this buffer; output is read as interleaved 16-bit samples.
                            val cantidad = muestras.remaining() / canales
                            // Room for the most frames this buffer can become at 44.1 kHz, plus
                            // slack, 4 bytes each.
                            val bloque = ByteBuffer.allocate(((cantidad + 1L) * FRECUENCIA / frecuencia + 2).toInt() * 4).order(ByteOrder.LITTLE_ENDIAN)
                            for (f in 0 until cantidad) {
                                val izquierda = muestras.get(f * canales)
                                // Mono input is copied to both channels.
                                val derecha = muestras.get(f * canales + if (canales > 1) 1 else 0)
                                fuente++
                                // Other rates are brought to 44.1 kHz by repeating or skipping frames.
                                while (escritos * frecuencia < fuente * FRECUENCIA) {
                                    bloque.putShort(izquierda).putShort(derecha)
                                    escritos++
                                }
                            }
                            // Only the bytes filled are written.
                            salida.write(bloque.array(), 0, bloque.position())
                            // Each output buffer goes back to the decoder once copied.
                            decodificador.releaseOutputBuffer(indice, false)
                        }
                    }
                }
            } finally {
                // Stop and release failures are ignored, so the extractor is still released.
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
                extractor.release()
            }
        }
    }
}
