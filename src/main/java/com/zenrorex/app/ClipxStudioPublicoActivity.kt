/*
 * Runs a three-step local video editor: the user picks a video and a segment of 250 ms to 20 s on
 * a trim timeline. A background thread then samples frames of that segment to detect faces and
 * estimate eye regions, and an editor panel either overlays an experimental green tint on
 * candidate irises or exports a warm-toned MP4 through Media3 Transformer. Loading and scanning
 * run on plain threads and post their results back with runOnUiThread. A shared generation
 * counter, bumped by every load, scan and onDestroy, makes late results discard themselves. A
 * repeating 80 ms monitor on the main looper stops playback at the segment end and keeps the
 * overlay and diagnostic bar in step with the player, while panel visibility (trim, scan, editor)
 * is the navigation state that back handling reads.
 */
package com.zenrorex.app

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.media.FaceDetector
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.effect.Contrast
import androidx.media3.effect.RgbAdjustment
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Editor local de ClipX: selección de un segmento de hasta 20 segundos, análisis facial
 * en segundo plano con mediciones de ojos preliminares y filtro RETRO exportado a un MP4 nuevo.
 */
class ClipxStudioPublicoActivity : AppCompatActivity() {
    /**
     * Null until a load finishes on the main thread; most actions check it and return early while
     * it is null.
     */
    private var uri: Uri? = null
    private var duracionMs: Long = 0L
    /**
     * inicioMs and finMs are absolute positions in the original file, in milliseconds, set by
     * cargar and by the trim timeline.
     */
    private var inicioMs: Long = 0L
    private var finMs: Long = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each load, scan and onDestroy increments this; a worker captures its own value and publishes
     * only while the two still match, so stale work is dropped.
     */
    private var generacion = 0
    /**
     * Held only while an export runs, so onDestroy can cancel it; the listener and the
     * start-failure path reset it to null.
     */
    private var transformerRetro: Transformer? = null
    private var exportandoRetro = false
    /**
     * True while the player shows the exported retro file, whose timeline starts at 0 instead of
     * inicioMs.
     */
    private var mostrandoRetro = false
    private var archivoRetro: File? = null
    /**
     * Set only when a scan processed at least one frame; any change of selection or a new load
     * clears it.
     */
    private var scanCompleto = false
    /**
     * Blocks a second scan and the back navigation until the worker reports success or failure.
     */
    private var analizando = false
    private var rostrosEscaneados: List<RostroDetectado> = emptyList()
    private var vistaOjosVerdesActiva = false
    /**
     * Eye crops from the best-scoring face of the last scan, owned by this activity and recycled
     * on rescan, on load and in onDestroy.
     */
    private var ojoIzquierdoPreview: Bitmap? = null
    private var ojoDerechoPreview: Bitmap? = null
    private var pruebaOjosActiva = false
    /**
     * Iris candidates from the last scan; the green test refuses to start while this is empty.
     */
    private var muestrasIris: List<ClipxFaceOverlayView.IrisMuestra> = emptyList()
    private lateinit var video: VideoView
    private lateinit var timeline: ClipxTrimTimelineView
    /**
     * Nullable because the overlay is created only when the video's parent is a FrameLayout.
     */
    private var overlayFacial: ClipxFaceOverlayView? = null
    private lateinit var lineaDiagnostico: ClipxRostrosTimelineView
    private lateinit var rango: TextView
    private lateinit var estado: TextView
    private lateinit var confirmar: Button
    private lateinit var play: Button
    private lateinit var sinVideo: TextView
    private lateinit var panelRecorte: LinearLayout
    private lateinit var panelScan: LinearLayout
    private lateinit var panelStudio: LinearLayout
    private lateinit var menuHerramientas: Button
    private lateinit var tituloStudio: TextView
    private lateinit var pasoStudio: TextView
    private lateinit var ordenEditor: EditText
    private lateinit var respuestaEditor: TextView
    private var botonGenerar: Button? = null
    private var botonDeshacer: Button? = null
    private var botonDeshacerOjos: Button? = null
    private var botonPlayEditor: Button? = null
    private var botonPruebaVideo: Button? = null
    private var estadoPruebaVideo: TextView? = null
    private var botonInspeccionarOjos: Button? = null
    /**
     * Frame size used to map normalized overlay coordinates; taken from the first decoded frame,
     * or the metadata size when no frame decoded.
     */
    private var anchoVideoScan = 0
    private var altoVideoScan = 0
    private lateinit var progresoScan: ProgressBar
    private lateinit var textoScan: TextView
    private lateinit var detalleScan: TextView
    private lateinit var volverScan: Button
    private lateinit var continuarStudio: Button

    /**
     * GetContent delivers null when the picker is cancelled, so the currently loaded video stays
     * in place.
     */
    private val selector: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { seleccionado ->
        if (seleccionado != null) cargar(seleccionado)
    }

    /**
     * Main-thread loop, started in onCreate and stopped in onDestroy, that enforces the segment
     * end and drives the overlay and diagnostic cursor.
     */
    private val monitor = object : Runnable {
        override fun run() {
            // In retro mode the player holds only the exported segment, so the bounds become 0 to
            // finMs - inicioMs. Example: a 12 000–20 000 ms selection plays as 0–8 000 ms in the
            // exported file.
            val fin = if (mostrandoRetro) finMs - inicioMs else finMs
            val inicio = if (mostrandoRetro) 0L else inicioMs
            // Pausing and rewinding here keeps every playback inside the selection; an eye test in
            // progress ends at the same moment and its label resets.
            if (video.isPlaying && video.currentPosition >= fin) {
                video.pause(); video.seekTo(inicio.toInt())
                play.text = "▶ REPRODUCIR SELECCIÓN"
                botonPlayEditor?.text = "▶ PLAY VIDEO"
                if (pruebaOjosActiva) {
                    pruebaOjosActiva = false
                    botonPruebaVideo?.text = "▶ PROBAR OJOS EN VIDEO"
                }
            }
            if (pruebaOjosActiva && panelScan.visibility == View.VISIBLE) {
                val p = video.currentPosition.toLong()
                // A scan sample within 180 ms of the playhead counts as a located face. For long
                // segments samples lie about 250 ms apart, so a playhead midway between two
                // samples is about 125 ms from each and still matches.
                val cercano = rostrosEscaneados.any { kotlin.math.abs(it.instanteMs - p) <= 180L }
                // The shown time is relative to the segment start, so a playhead at 13 400 ms with
                // inicioMs 12 000 reads "1.4 s".
                estadoPruebaVideo?.text = if (cercano) "${segundos(p - inicioMs)} s · Rostro localizado; ojos estimados (NO iris)" else "${segundos(p - inicioMs)} s · Sin detección fiable: marcas suspendidas"
            }
            // Updated on every tick whether or not the video plays, so seeks made from the
            // diagnostic bar or the scan also move the cursor and overlay.
            lineaDiagnostico.posicionMs = video.currentPosition.toLong(); lineaDiagnostico.invalidate()
            overlayFacial?.let { it.instanteMs = video.currentPosition.toLong(); it.invalidate() }
            // Reschedules itself every 80 ms until onDestroy removes it from the handler.
            handler.postDelayed(this, 80L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipx_studio_publico)
        // The face overlay is stacked over the video only when its parent is a FrameLayout;
        // otherwise overlayFacial stays null and every overlay call below is skipped through its
        // safe-call.
        video = findViewById(R.id.studioVideo)
        (video.parent as? FrameLayout)?.let { padreVideo ->
            val capa = ClipxFaceOverlayView(this); padreVideo.addView(capa, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); capa.visibility = View.GONE; capa.isClickable = false; overlayFacial = capa
        }
        timeline = findViewById(R.id.studioTimeline)
        rango = findViewById(R.id.studioRango); estado = findViewById(R.id.studioEstado); confirmar = findViewById(R.id.studioConfirmar); play = findViewById(R.id.studioPlay); sinVideo = findViewById(R.id.studioSinVideo)
        panelRecorte = findViewById(R.id.studioPanelRecorte); panelScan = findViewById(R.id.studioPanelScan)
        progresoScan = findViewById(R.id.studioScanProgreso); textoScan = findViewById(R.id.studioScanEstado); detalleScan = findViewById(R.id.studioScanDetalle); volverScan = findViewById(R.id.studioScanVolver); continuarStudio = findViewById(R.id.studioScanContinuar)
        panelStudio = findViewById(R.id.studioPanelEditor); menuHerramientas = findViewById(R.id.studioMenuHerramientas); tituloStudio = findViewById(R.id.studioTitulo); pasoStudio = findViewById(R.id.studioPaso)
        ordenEditor = findViewById(R.id.studioOrden); respuestaEditor = findViewById(R.id.studioRespuesta)
        // Returning from the scan panel goes through mostrarRecorte, which ignores the tap while a
        // scan is still running.
        volverScan.setOnClickListener { mostrarRecorte() }

        // Botón para inspeccionar los recortes oculares del mejor fotograma analizado.
        botonInspeccionarOjos = Button(this).apply {
            text = "👁 INSPECCIONAR OJOS · ETAPA 8D"
            isAllCaps = false; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.rgb(20, 130, 125))
            visibility = View.GONE
            // The dialog opens only when both eye previews exist; it does not run a new scan.
            setOnClickListener { mostrarInspeccionOjos() }
        }
        // Inserting at volverScan's index places the view just above it. The two later inserts use
        // the same index, so the final order is inspect button, test button, status text, then
        // volverScan.
        panelScan.addView(botonInspeccionarOjos, panelScan.indexOfChild(volverScan))

        // Reproduce el segmento mostrando las posiciones oculares estimadas; no detecta iris.
        botonPruebaVideo = Button(this).apply {
            text = "▶ PROBAR OJOS EN VIDEO"
            isAllCaps = false
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.rgb(20, 130, 125))
            visibility = View.GONE
            setOnClickListener {
                // Requires a finished scan, because the overlay marks come from that scan's
                // samples.
                if (!scanCompleto || uri == null) return@setOnClickListener
                if (pruebaOjosActiva) {
                    pruebaOjosActiva = false
                    video.pause()
                    text = "▶ PROBAR OJOS EN VIDEO"
                    estadoPruebaVideo?.text = "Prueba pausada. Pulsa PLAY para repetir."
                } else {
                    // Playback starts at the segment start; the monitor ends the test at finMs and
                    // restores this label.
                    pruebaOjosActiva = true
                    overlayFacial?.let { it.mostrarOjosEstimados = true; it.visibility = View.VISIBLE }
                    video.seekTo(inicioMs.toInt())
                    video.start()
                    text = "⏸ PAUSAR PRUEBA"
                    estadoPruebaVideo?.text = "Reproduciendo posiciones oculares estimadas..."
                }
            }
        }
        estadoPruebaVideo = TextView(this).apply {
            setTextColor(Color.rgb(180, 235, 226))
            textSize = 12f
            gravity = Gravity.CENTER
            text = "La prueba marca ojos aproximados, no detecta iris."
            visibility = View.GONE
        }
        panelScan.addView(botonPruebaVideo, panelScan.indexOfChild(volverScan))
        panelScan.addView(estadoPruebaVideo, panelScan.indexOfChild(volverScan))

        lineaDiagnostico = ClipxRostrosTimelineView(this)
        lineaDiagnostico.visibility = View.GONE
        // A tap on the diagnostic bar pauses and jumps to that instant, and moves the overlay to
        // it directly without waiting for the next monitor tick.
        lineaDiagnostico.onSeek = { ms ->
            video.pause(); video.seekTo(ms.toInt()); overlayFacial?.let { it.instanteMs = ms; it.invalidate() }; lineaDiagnostico.invalidate()
        }
        // Placed just above detalleScan, 78 dp tall. With a density of 3 this gives 234 px.
        panelScan.addView(lineaDiagnostico, panelScan.indexOfChild(detalleScan), LinearLayout.LayoutParams(MATCH_PARENT, (resources.displayMetrics.density * 78f).toInt()))
        // Continuing to the editor is possible only after a scan has finished with at least one
        // processed frame.
        continuarStudio.setOnClickListener { if (scanCompleto) mostrarEditor() }
        botonGenerar = findViewById(R.id.studioGenerar)
        botonGenerar?.setOnClickListener {
            val orden = ordenEditor.text.toString().trim()
            when {
                // Case-insensitive substring tests checked in order: a command containing both
                // "ojo" and "verde" starts the green test even if it also contains "retro".
                orden.contains("ojo", ignoreCase = true) && orden.contains("verde", ignoreCase = true) -> activarPruebaOjosVerdes()
                orden.contains("retro", ignoreCase = true) -> generarFiltroRetro()
                else -> respuestaEditor.text = if (orden.isEmpty()) "Escribe una orden para tu video." else "Esta orden todavía no tiene un efecto implementado: «${orden}». El video no se ha modificado."
            }
        }
        botonDeshacer = Button(this).apply {
            text = "↶ DESHACER FILTRO RETRO"
            isAllCaps = false; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.rgb(52, 67, 74))
            visibility = View.GONE
            setOnClickListener { deshacerFiltroRetro() }
        }
        (botonGenerar!!.parent as? ViewGroup)?.let { it.addView(botonDeshacer, it.indexOfChild(botonGenerar) + 1) }
        botonDeshacerOjos = Button(this).apply {
            text = "↶ DESHACER PRUEBA OJOS VERDES"
            isAllCaps = false; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.rgb(52, 67, 74))
            visibility = View.GONE
            setOnClickListener { desactivarPruebaOjosVerdes() }
        }
        // The eye undo button is inserted into panelStudio at the position after botonGenerar's
        // index there.
        panelStudio.addView(botonDeshacerOjos, panelStudio.indexOfChild(botonGenerar!!) + 1)
        botonPlayEditor = Button(this).apply {
            text = "▶ PLAY VIDEO"
            isAllCaps = false; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.rgb(20, 190, 172))
            setOnClickListener { alternarReproduccionEditor() }
        }
        // Index 0 makes the editor play button the first child of the editor panel.
        panelStudio.addView(botonPlayEditor, 0)
        findViewById<Button>(R.id.studioActualizarModelo).setOnClickListener {
            // A suggestion only fills the command field; nothing runs until GENERAR is pressed.
            val sugerencias = listOf("Pon texto detrás de mí", "Agrega emojis que me sigan", "Ponme filtros", "Cambia el fondo por una discoteca")
            ordenEditor.setText(sugerencias.random()); respuestaEditor.text = "Idea sugerida. Puedes modificarla antes de generar una edición."
        }
        // Same steps as the editor branch of onBackPressed: undo the retro preview, drop the green
        // test and return to the scan panel.
        findViewById<Button>(R.id.studioEditorVolver).setOnClickListener { if(mostrandoRetro) deshacerFiltroRetro(); desactivarPruebaOjosVerdes(); panelStudio.visibility = View.GONE; panelScan.visibility = View.VISIBLE; menuHerramientas.visibility = View.GONE; tituloStudio.visibility = View.VISIBLE; pasoStudio.visibility = View.GONE }
        menuHerramientas.setOnClickListener { abrirMenuHerramientas() }
        findViewById<Button>(R.id.studioSeleccionar).setOnClickListener { selector.launch("video/*") }
        // Play is ignored until a video has loaded.
        play.setOnClickListener { if (uri == null) return@setOnClickListener
            if (video.isPlaying) { video.pause(); play.text = "▶ REPRODUCIR SELECCIÓN"; return@setOnClickListener }
            // Playback restarts from inicioMs when the playhead lies outside the selection; inside
            // it, playback resumes from the current spot.
            val posicion = video.currentPosition.toLong(); if (posicion < inicioMs || posicion >= finMs) video.seekTo(inicioMs.toInt()); video.start(); play.text = "❚❚ PAUSAR" }
        // Any selection change discards the scan results, because they describe the old segment.
        // extremo 1 seeks to the new start and any other non-zero value to the new end, so the
        // user sees the edge being dragged.
        timeline.onSelectionChanged = { inicio, fin, extremo -> inicioMs = inicio; finMs = fin; scanCompleto = false; rostrosEscaneados = emptyList(); pruebaOjosActiva = false; botonPruebaVideo?.visibility = View.GONE; estadoPruebaVideo?.visibility = View.GONE; overlayFacial?.let { it.muestras = emptyList(); it.visibility = View.GONE }; actualizar(); if (extremo != 0) { video.pause(); play.text = "▶ REPRODUCIR SELECCIÓN"; video.seekTo((if (extremo == 1) inicioMs else finMs).toInt()) } }
        // The scan needs a loaded video, a length of 250 to 20 000 ms and no scan already running.
        confirmar.setOnClickListener { if (uri == null || finMs - inicioMs !in MIN_MS..MAX_MS || analizando) return@setOnClickListener
            iniciarScan() }
        // Tapping the video toggles playback only in the scan panel after a finished scan, again
        // restarting from inicioMs when outside the segment.
        video.setOnClickListener { if (panelScan.visibility != View.VISIBLE || !scanCompleto) return@setOnClickListener; if (video.isPlaying) { video.pause(); return@setOnClickListener }; val p = video.currentPosition.toLong(); if (p < inicioMs || p >= finMs) video.seekTo(inicioMs.toInt()); video.start() }
        // Each setVideoURI prepares the player anew, so the start position is reapplied here: the
        // segment start for the original, 0 for the exported retro file.
        video.setOnPreparedListener { player -> player.isLooping = false; video.seekTo(if (!mostrandoRetro) inicioMs.toInt() else 0) }
        // Starts the monitor loop; it keeps running for the life of the activity.
        handler.post(monitor)
        // A caller may pass a video and range. An end of -1 means no end was given, and cargar
        // then picks a default range.
        intent.getStringExtra(EXTRA_VIDEO_URI)?.let { cargar(Uri.parse(it), intent.getLongExtra(EXTRA_INICIO_MS, 0L), intent.getLongExtra(EXTRA_FIN_MS, -1L)) }
    }


    /**
     * Builds a two-level popup from a fixed table; choosing an entry only writes it into the
     * command field.
     */
    private fun abrirMenuHerramientas() {
        // Opciones determinadas de forma local; solo rellenan la orden del editor.
        val categorias = linkedMapOf(
            "Filtros" to listOf("Ponme un filtro de belleza","Aplica un filtro cinematográfico","Pon un filtro retro","Agrega un filtro de neón"),
            "Rostros" to listOf("Ponme lentes","Quítame las arrugas","Cambia mi peinado","Hazme caricatura"),
            "Ojos" to listOf("Cámbiame los ojos a verdes naturales","Ponme ojos azules","Ponme ojos color miel","Ponme ojos turquesa","Hazme un ojo azul y otro verde"),
            "Fondos" to listOf("Cambia el fondo por una playa","Cambia el fondo por una discoteca","Pon luces de colores"),
            "Texto" to listOf("Pon mi nombre detrás de mí","Agrega texto animado","Pon texto en la parte superior"),
            "Efectos" to listOf("Agrega cámara lenta","Pon destellos","Agrega efecto de zoom"),
            "Audio" to listOf("Sube el volumen","Agrega eco a mi voz","Sincroniza efectos con la música")
        )
        // linkedMapOf keeps insertion order, so the submenus appear in the order they are listed.
        PopupMenu(this, menuHerramientas).apply {
            categorias.forEach { (titulo, opciones) ->
                menu.addSubMenu(titulo).apply { opciones.forEach { opcion -> add(opcion).setOnMenuItemClickListener {
                    // Moves the cursor to the end of the inserted text so the user can keep
                    // typing.
                    ordenEditor.setText(opcion); ordenEditor.setSelection(ordenEditor.length())
                    respuestaEditor.text = "Orden seleccionada. Puedes modificarla antes de generar."
                    true } } }
            }
            show()
        }
    }

    /**
     * Back to the trim step. Refused while analyzing; it reverts the retro preview and green test
     * and hides the overlay.
     */
    private fun mostrarRecorte() { if (analizando) return; if (mostrandoRetro) deshacerFiltroRetro(); desactivarPruebaOjosVerdes(); panelScan.visibility = View.GONE; panelStudio.visibility = View.GONE; panelRecorte.visibility = View.VISIBLE; pruebaOjosActiva = false; botonPruebaVideo?.text = "▶ PROBAR OJOS EN VIDEO"; overlayFacial?.let { it.mostrarOjosEstimados = false; it.visibility = View.GONE }; video.visibility = View.VISIBLE; menuHerramientas.visibility = View.GONE; tituloStudio.visibility = View.VISIBLE; pasoStudio.visibility = View.VISIBLE; pasoStudio.text = "PASO 1 · SELECCIONA HASTA 20 SEGUNDOS" }
    /**
     * Enters the editor with playback paused and both overlay modes off, so the video shows
     * unmarked until a command runs.
     */
    private fun mostrarEditor() { video.pause(); botonPlayEditor?.text = "▶ PLAY VIDEO"; panelScan.visibility = View.GONE; panelRecorte.visibility = View.GONE; panelStudio.visibility = View.VISIBLE; pruebaOjosActiva = false; botonPruebaVideo?.text = "▶ PROBAR OJOS EN VIDEO"; overlayFacial?.let { it.mostrarOjosEstimados = false; it.mostrarVerdeExperimental = false; it.visibility = View.GONE }; vistaOjosVerdesActiva = false; botonDeshacerOjos?.visibility = View.GONE; video.visibility = View.VISIBLE; menuHerramientas.visibility = View.VISIBLE; tituloStudio.visibility = View.GONE; pasoStudio.visibility = View.GONE }

    /**
     * Switches the overlay to the experimental green tint over the iris samples of the last scan;
     * no file is written.
     */
    private fun activarPruebaOjosVerdes() {
        if (uri == null || !scanCompleto) { respuestaEditor.text = "Primero selecciona y analiza un video."; return }
        // The iris samples carry positions in the original file's timeline, so a retro preview
        // starting at 0 is first replaced by the original.
        if (mostrandoRetro) deshacerFiltroRetro()
        pruebaOjosActiva = false
        // Without iris samples nothing is tinted, and the player is left untouched.
        if (muestrasIris.isEmpty()) { respuestaEditor.text = "Etapa 8H: no se encontraron iris candidatos con calidad suficiente. No se aplicará color para evitar pintar piel o fondo. Prueba otro video."; return }
        vistaOjosVerdesActiva = true
        overlayFacial?.let {
            it.mostrarOjosEstimados = false
            it.mostrarVerdeExperimental = true
            it.visibility = View.VISIBLE
            it.invalidate()
        }
        botonDeshacerOjos?.visibility = View.VISIBLE
        respuestaEditor.text = "ETAPA 8H: tinte verde experimental en anillos de iris candidatos (" + muestrasIris.size + " detecciones). No es segmentación anatómica; puede fallar o desaparecer durante movimientos. Original intacto; sin MP4."
        // Plays from the segment start so the tint appears on the scanned frames; the monitor
        // stops playback at finMs.
        video.seekTo(inicioMs.toInt()); video.start(); botonPlayEditor?.text = "⏸ PAUSA"
    }

    /**
     * Turns the tint off and hides the overlay; it also runs whenever the user leaves the editor,
     * and overwrites the editor reply text.
     */
    private fun desactivarPruebaOjosVerdes() {
        vistaOjosVerdesActiva = false
        overlayFacial?.let {
            it.mostrarVerdeExperimental = false
            it.visibility = View.GONE
            it.invalidate()
        }
        botonDeshacerOjos?.visibility = View.GONE
        respuestaEditor.text = "Prueba de ojos verdes desactivada. Video original intacto."
    }

    /**
     * Play/pause in the editor, ignored while an export runs.
     */
    private fun alternarReproduccionEditor() {
        if (uri == null || exportandoRetro) return
        // Same bounds as the monitor: 0 to the segment length for the retro file, inicioMs to
        // finMs for the original.
        val inicio = if (mostrandoRetro) 0L else inicioMs; val fin = if (mostrandoRetro) finMs - inicioMs else finMs
        if (video.isPlaying) { video.pause(); botonPlayEditor?.text = "▶ PLAY VIDEO"; return }
        val pos = video.currentPosition.toLong(); if (pos < inicio || pos >= fin) video.seekTo(inicio.toInt()); video.start(); botonPlayEditor?.text = "⏸ PAUSA"
    }

    /**
     * Resets all results of a previous scan and captures inicio and fin locally, so a running
     * worker keeps its own segment even if the selection state changes later.
     */
    private fun iniciarScan() { val fuente = uri ?: return; val inicio = inicioMs; val fin = finMs; val miGeneracion = ++generacion; analizando = true; scanCompleto = false; rostrosEscaneados = emptyList(); ojoIzquierdoPreview?.recycle(); ojoDerechoPreview?.recycle(); ojoIzquierdoPreview = null; ojoDerechoPreview = null; botonInspeccionarOjos?.visibility = View.GONE; pruebaOjosActiva = false; botonPruebaVideo?.visibility = View.GONE; estadoPruebaVideo?.visibility = View.GONE; lineaDiagnostico.visibility = View.GONE; overlayFacial?.let { it.muestras = emptyList(); it.visibility = View.GONE }; continuarStudio.isEnabled = false; video.pause(); play.text = "▶ REPRODUCIR SELECCIÓN"
        panelRecorte.visibility = View.GONE; panelScan.visibility = View.VISIBLE; menuHerramientas.visibility = View.GONE; tituloStudio.visibility = View.VISIBLE; pasoStudio.visibility = View.GONE; progresoScan.progress = 0; textoScan.text = "Analizando fotogramas reales..."; detalleScan.text = "Procesamiento local · No se ha exportado ni publicado el video"; volverScan.isEnabled = false
        // The worker owns its MediaMetadataRetriever and releases it in finally; it touches views
        // only through runOnUiThread.
        thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this, fuente)
                // Metadata sizes fall back to 0 when missing; they feed only the report and the
                // quality checks.
                val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                var anchoFotograma = 0; var altoFotograma = 0
                val duracion = fin - inicio
                // Un intento cada 250 ms, entre 2 y 81 fotogramas.
                val intentosFrontales = (duracion / 250L + 1L).coerceIn(2L, 81L).toInt()
                var procesados = 0; var conRostros = 0; var maxRostros = 0
                val rostrosCompartidos = mutableListOf<RostroDetectado>()
                val pistas = mutableListOf<PistaFacial>(); var siguientePista = 1
                var previo: IntArray? = null; var diferenciaAcumulada = 0.0
                var comparaciones = 0
                var mejorDeteccionOjos: Pair<Bitmap, Bitmap>? = null; var mejorPuntuacionOjos = -1.0
                val acumuladorOjos = mutableListOf<Double>(); var sumaNitidezOjos = 0.0
                var ojosCandidatosSubescala = 0; var ojosEvaluadosCalidad = 0
                var rachaFramesDetalle = 0; var mejorRachaFramesDetalle = 0; var totalFramesConDetalleOcular = 0
                val irisMuestras = mutableListOf<ClipxFaceOverlayView.IrisMuestra>(); val irisDetector = ClipxIrisDetector()
                // Una muestra por intento para la barra temporal: 2 = rostro con detalle ocular, 1 = rostro sin detalle, 0 = sin detección.
                val diagnosticoFacial = mutableListOf<ClipxRostrosTimelineView.Muestra>()
                for (n in 0 until intentosFrontales) {
                    if (miGeneracion != generacion) break
                    // Spreads the attempts over the segment, with the last one 1 ms before its
                    // end. Example: 5 000 ms gives 21 attempts; n = 20 lands at inicio + 4 999, n
                    // = 10 at inicio + 2 499.
                    val instante = inicio + (duracion - 1L).coerceAtLeast(0L) * n / (intentosFrontales - 1)
                    var huboRostro = false; var registroConOjos = false
                    // getFrameAtTime takes microseconds, hence the factor 1000; OPTION_CLOSEST
                    // decodes the exact frame rather than the nearest sync frame.
                    val bruto = retriever.getFrameAtTime(instante * 1000L, MediaMetadataRetriever.OPTION_CLOSEST); if (bruto != null) {
                        // The first decoded frame fixes the source size used later by the overlay.
                        if (anchoFotograma == 0) { anchoFotograma = bruto.width; altoFotograma = bruto.height }
                        // Rejilla de 16×16 para medir el cambio visual respecto al fotograma anterior.
                        val miniatura = Bitmap.createScaledBitmap(bruto, 16, 16, true); val actual = IntArray(256)
                        miniatura.getPixels(actual, 0, 16, 0, 0, 16, 16); val anterior = previo
                        if (anterior != null) {
                            var diferencia = 0.0
                            for (k in actual.indices) {
                                val a = actual[k]; val b = anterior[k]
                                diferencia += (kotlin.math.abs(Color.red(a)-Color.red(b)) + kotlin.math.abs(Color.green(a)-Color.green(b)) + kotlin.math.abs(Color.blue(a)-Color.blue(b))) / 3.0
                            }
                            // Each comparison adds the mean channel difference as a fraction of
                            // 255. Example: every pixel off by 51 in each channel adds 0.2,
                            // reported later as 20.0%.
                            diferenciaAcumulada += (diferencia / actual.size / 255.0); comparaciones++
                        }
                        try {
                            // Shrinks the frame to at most 480 px on its longer side and never
                            // enlarges it. Example: 1920×1080 gives factor 0.25 and 480×270.
                            val factor = min(1f, 480f / max(bruto.width, bruto.height))
                            // The width is rounded down to an even number, which
                            // android.media.FaceDetector requires; a 301 px width becomes 300.
                            val anchoPequeno = max(2, (bruto.width * factor).toInt() / 2 * 2); val altoPequeno = max(2, (bruto.height * factor).toInt())
                            val escalado = Bitmap.createScaledBitmap(bruto, anchoPequeno, altoPequeno, true)
                            // FaceDetector accepts only RGB_565 bitmaps, hence this copy.
                            val pequeno = escalado.copy(Bitmap.Config.RGB_565, false)
                            try {
                                val maximoEntrada = 8
                                val lote = arrayOfNulls<FaceDetector.Face>(maximoEntrada)
                                // Finds at most 8 faces per frame; the slots after the reported
                                // count stay null.
                                val reportados = FaceDetector(anchoPequeno, altoPequeno, maximoEntrada).findFaces(pequeno, lote)
                                // conRostros counts frames with at least one face, while
                                // maxRostros keeps the largest count seen in one frame.
                                if (reportados > 0) { conRostros++; huboRostro = true }; maxRostros = maxOf(maxRostros, reportados)
                                for (indice in 0 until reportados) {
                                    val rostro = lote[indice] ?: continue; val centro = PointF(); rostro.getMidPoint(centro)
                                    val centroX = (centro.x / anchoPequeno).coerceIn(0f, 1f); val centroY = (centro.y / altoPequeno).coerceIn(0f, 1f)
                                    // Eye distance as a fraction of the small width, so it holds
                                    // for the full frame too. Example: 40 px on a 480 px width
                                    // gives 0.083, which is about 160 px on a 1920 px frame.
                                    val separacionNormalizada = (rostro.eyesDistance() / anchoPequeno).coerceIn(0f, 1f)
                                    val separacionPx = bruto.width * separacionNormalizada
                                    val nitidezOjos = nitidezRegionOjos(bruto, centroX, centroY, separacionNormalizada)
                                    ojosEvaluadosCalidad++
                                    acumuladorOjos.add(separacionPx.toDouble()); sumaNitidezOjos += nitidezOjos
                                    // A face counts as detailed at 65 px separation and a mean
                                    // local contrast of 10; one such face marks the whole frame as
                                    // detailed.
                                    if (separacionPx >= 65f && nitidezOjos >= 10.0) { ojosCandidatosSubescala++; registroConOjos = true }
                                    // Se conservan los recortes del rostro con mejor combinación de tamaño y nitidez ocular.
                                    val puntuacionOjos = if (separacionPx >= 35f) min(1.0, separacionPx / 120.0) * nitidezOjos else 0.0
                                    // Example score: 60 px separation with sharpness 15 gives 0.5
                                    // × 15 = 7.5. Separations of 120 px or more cap the size
                                    // factor at 1, and below 35 px the score is 0.
                                    if (puntuacionOjos > mejorPuntuacionOjos) {
                                        val recorteMejor = recortarOjosAproximados(bruto, centroX, centroY, separacionNormalizada)
                                        // The previous best crops are recycled before being
                                        // replaced, so at most one pair is kept across the whole
                                        // scan.
                                        if (recorteMejor != null) { mejorDeteccionOjos?.let { it.first.recycle(); it.second.recycle() }; mejorDeteccionOjos = recorteMejor; mejorPuntuacionOjos = puntuacionOjos }
                                    }

                                    if (separacionPx >= 65f && nitidezOjos >= 10.0) {
                                        // A second, temporary pair of crops feeds the iris
                                        // detector and is recycled in the finally below.
                                        val nuevoCandidato = recortarOjosAproximados(bruto, centroX, centroY, separacionNormalizada)
                                        if (nuevoCandidato != null) {
                                            try {
                                                // radioPx matches the half-size extraerOjo used for
                                                // these crops, so crop-local coordinates can be
                                                // mapped back. The pairs attach each crop's
                                                // horizontal offset from the face center, minus half
                                                // the separation for the first and plus half for the
                                                // second.
                                                val radioPx = max(12, (bruto.width * separacionNormalizada * 0.36f).toInt()); val orillas = listOf(-separacionNormalizada / 2f to nuevoCandidato.first, separacionNormalizada / 2f to nuevoCandidato.second)
                                                for (recorte in orillas) {
                                                    val lectura = irisDetector.analizarOjo(recorte.second)
                                                    // A candidate is kept only when the detector marks
                                                    // it valid, finds an evaluable edge, reports at
                                                    // least 0.70 confidence and gives an iris radius of
                                                    // at least 3 px.
                                                    if (lectura.valido && lectura.bordeIrisEvaluable && lectura.confianzaHeuristica >= 0.70f && lectura.radioIrisCandidatoPx >= 3f) {
                                                        val cxOjo = centroX + recorte.first; val cyOjo = centroY
                                                        val cxAbs = cxOjo * bruto.width; val cyAbs = cyOjo * bruto.height
                                                        // Rebuilds the crop's top-left corner with the same
                                                        // clamp to 0 that extraerOjo applied.
                                                        val leftAbs = max(cxAbs.toInt() - radioPx, 0); val topAbs = max(cyAbs.toInt() - radioPx, 0)
                                                        // Example: width 1920, separation 0.1 gives radioPx
                                                        // 69; an eye at 0.45 sits at 864 px, so the crop
                                                        // starts at 795. A center at 0.5 of a 138 px crop
                                                        // maps back to 864 / 1920 = 0.45.
                                                        val xNorm = (leftAbs + lectura.centroXNormalizado * recorte.second.width) / bruto.width
                                                        val yNorm = (topAbs + lectura.centroYNormalizado * recorte.second.height) / bruto.height
                                                        // Both radii are normalized by the frame width, so
                                                        // the overlay must scale them by width as well.
                                                        val radioNorm = lectura.radioIrisCandidatoPx / bruto.width
                                                        val radioPupila = lectura.radioPupilaEstimadoPx / bruto.width
                                                        irisMuestras.add(ClipxFaceOverlayView.IrisMuestra(instante, xNorm, yNorm, radioNorm, radioPupila))
                                                    }
                                                }
                                            } finally { nuevoCandidato.first.recycle(); nuevoCandidato.second.recycle() }
                                        }
                                    }
                                    // Asocia el rostro a la trayectoria cercana más próxima o abre una nueva.
                                    val pista = pistas.filter { instante - it.ultimoMs <= 1_200L && hypot((it.x-centroX).toDouble(), (it.y-centroY).toDouble()) < 0.16 && kotlin.math.abs(it.ojos-separacionNormalizada) < 0.10 }.minByOrNull { hypot((it.x-centroX).toDouble(), (it.y-centroY).toDouble()) }
                                    val idPista: Int
                                    // A face with no matching recent track opens a new one; ids
                                    // start at 1 and count up over the scan.
                                    if (pista == null) { val nueva = PistaFacial(siguientePista++, centroX, centroY, separacionNormalizada, instante, 1); pistas.add(nueva); idPista = nueva.id }
                                    else { pista.x = centroX; pista.y = centroY; pista.ojos = separacionNormalizada; pista.ultimoMs = instante; pista.muestras++; idPista = pista.id }
                                    // Every detected face is stored with its absolute instant and
                                    // track id; the monitor, overlay and later results all read
                                    // from this list.
                                    rostrosCompartidos.add(RostroDetectado(instante, centroX, centroY, separacionNormalizada, idPista))
                                }
                            } finally { pequeno.recycle(); if (escalado != bruto) escalado.recycle() }
                        } catch (e: Exception) {
                            // Un fallo al escalar o al detectar rostros no detiene el análisis.
                        }
                        // The bitmaps created for this attempt are recycled here; procesados
                        // counts only frames that decoded.
                        if (miniatura != bruto) miniatura.recycle(); bruto.recycle(); procesados++
                        if (registroConOjos) {
                            // A streak counts consecutive decoded frames with detail; a frame
                            // without detail resets it to 0.
                            totalFramesConDetalleOcular++; rachaFramesDetalle++; mejorRachaFramesDetalle = maxOf(mejorRachaFramesDetalle, rachaFramesDetalle)
                        } else rachaFramesDetalle = 0
                        // previo advances only when a frame decodes, so a failed decode makes the
                        // next comparison span the gap.
                        previo = actual
                    }
                    // One sample per attempt, even for frames that failed to decode, which show as
                    // 0.
                    diagnosticoFacial.add(ClipxRostrosTimelineView.Muestra(instante, if (registroConOjos) 2 else if (huboRostro) 1 else 0))
                    // Example: attempt n = 10 of 21 reports 11 × 100 / 21 = 52%.
                    val progreso = ((n + 1) * 100 / intentosFrontales); runOnUiThread { if (miGeneracion == generacion && !isDestroyed) { progresoScan.progress = progreso; textoScan.text = "Analizando fotogramas... $progreso%" } }
                }
                val cambioMedio = if (comparaciones > 0) diferenciaAcumulada / comparaciones else 0.0
                // Averages the full-frame eye separation over every detected face, not per frame.
                val ojosPromedioPx = if (acumuladorOjos.isEmpty()) 0.0 else acumuladorOjos.average()
                val nitidezOjosMedia = if (ojosEvaluadosCalidad > 0) sumaNitidezOjos / ojosEvaluadosCalidad else 0.0
                // The first matching case wins, so an empty scan or low resolution hides the size
                // and sharpness messages.
                val paraEditor = when { ojosEvaluadosCalidad == 0 -> "Sin rostro frontal evaluable. No se puede estimar el detalle de ojos."; w < 320 || h < 240 -> "Resolución muy baja para editar iris con precisión."; ojosPromedioPx < 35.0 -> "Ojos demasiado pequeños en imagen para una edición fina."; ojosPromedioPx < 65.0 -> "Detalle de ojos limitado: se recomienda acercar el rostro."; nitidezOjosMedia < 10.0 -> "La región de los ojos parece poco definida; prueba mejor iluminación o enfoque."; else -> "Detalle facial potencialmente suficiente para analizar ojos con un detector especializado." }
                // Only tracks seen in at least three attempts count as stable for the quality
                // grade.
                val trayectoriasConMuestras = pistas.count { it.muestras >= 3 }
                val clasificacionOcular = evaluarCalidadOcular(w, h, ojosEvaluadosCalidad, procesados, ojosPromedioPx, nitidezOjosMedia, ojosCandidatosSubescala, trayectoriasConMuestras, mejorDeteccionOjos != null, totalFramesConDetalleOcular, conRostros, mejorRachaFramesDetalle)

                // Results are published only if no newer load, scan or destruction happened;
                // otherwise the best crops are recycled at the end of this block.
                runOnUiThread { if (miGeneracion == generacion && !isDestroyed) {
                    // Frees previews from an earlier scan before taking ownership of the new best
                    // pair.
                    limpiarPreviewsOjos()
                    ojoIzquierdoPreview = mejorDeteccionOjos?.first
                    ojoDerechoPreview = mejorDeteccionOjos?.second
                    botonInspeccionarOjos?.visibility = if (mejorDeteccionOjos != null) View.VISIBLE else View.GONE
                    // A scan with no decoded frame still finishes, but leaves continuing and the
                    // video test disabled.
                    analizando = false; volverScan.isEnabled = true; progresoScan.progress = 100; textoScan.text = "✓ Análisis técnico y facial completado"; scanCompleto = procesados > 0
                    rostrosEscaneados = rostrosCompartidos.toList()
                    muestrasIris = irisMuestras.toList(); anchoVideoScan = if (anchoFotograma > 0) anchoFotograma else w; altoVideoScan = if (altoFotograma > 0) altoFotograma else h
                    // The overlay gets face and iris samples plus the source size, and starts at
                    // the first detected face, or at the segment start when there is none.
                    overlayFacial?.let { overlay -> overlay.muestras = rostrosCompartidos.map { ClipxFaceOverlayView.Muestra(it.instanteMs, it.centroX, it.centroY, it.distanciaOjos, it.pistaId) }; overlay.irisMuestras = muestrasIris; overlay.anchoFuente = anchoVideoScan; overlay.altoFuente = altoVideoScan; overlay.instanteMs = rostrosCompartidos.firstOrNull()?.instanteMs ?: inicio; overlay.visibility = if (rostrosCompartidos.isEmpty()) View.GONE else View.VISIBLE; overlay.invalidate() }
                    if (rostrosCompartidos.isNotEmpty()) video.seekTo(rostrosCompartidos.first().instanteMs.toInt()); continuarStudio.isEnabled = scanCompleto
                    botonPruebaVideo?.visibility = if (scanCompleto) View.VISIBLE else View.GONE
                    estadoPruebaVideo?.visibility = if (scanCompleto) View.VISIBLE else View.GONE
                    // The diagnostic bar spans exactly the scanned segment and starts with its
                    // cursor at the beginning.
                    lineaDiagnostico.desdeMs = inicio; lineaDiagnostico.hastaMs = fin; lineaDiagnostico.posicionMs = inicio; lineaDiagnostico.datos = diagnosticoFacial.toList(); lineaDiagnostico.visibility = View.VISIBLE; lineaDiagnostico.invalidate()
                    // Builds the full report from counters of this scan; numbers use Locale.US so
                    // decimals always print with a point.
                    detalleScan.text = "Segmento: ${segundos(fin - inicio)} s" +
                        "\nResolución del archivo: $w × $h" +
                        "\nFotogramas examinados: $procesados de $intentosFrontales" +
                        "\nCambio visual promedio: ${"%.1f".format(Locale.US, cambioMedio * 100.0)}%" +
                        "\n\nDetección facial aproximada: $conRostros de $procesados fotogramas con rostros." +
                        "\nMáximo de rostros en un fotograma: $maxRostros" +
                        "\nPosiciones faciales registradas: ${rostrosCompartidos.size}" +
                        "\nTrayectorias aproximadas: ${pistas.size}" +
                        "\nTrayectorias con 3 o más muestras: $trayectoriasConMuestras" +
                        "\n\nETAPA 8D · EVALUACIÓN OCULAR TEMPORAL: ${clasificacionOcular.estado}" +
                        "\nMotivo: ${clasificacionOcular.motivos}" +
                        "\nETAPA 8D · Barra temporal: verde = rostro con detalle ocular; ámbar = rostro sin detalle suficiente; gris = sin detección. Toca la barra para ir a ese instante. No reconoce si alguien que regresa es la misma persona." +
                        "\nAPTO permite pruebas, no garantiza edición del iris. REVISAR y NO APTO no bloquean el video ni RETRO." +
                        "\n\nCALIDAD PARA FUTURA IA DE OJOS (estimación)" +
                        "\nDetecciones evaluadas: $ojosEvaluadosCalidad" +
                        "\nSeparación media entre ojos: ${"%.0f".format(Locale.US, ojosPromedioPx)} px" +
                        "\nDetalle local medio: ${"%.1f".format(Locale.US, nitidezOjosMedia)} / 255" +
                        "\nMuestras con detalle preliminar: $ojosCandidatosSubescala de $ojosEvaluadosCalidad" +
                        "\nFotogramas con detalle ocular: $totalFramesConDetalleOcular de $procesados" +
                        "\nMayor racha de fotogramas con detalle: $mejorRachaFramesDetalle" +
                        "\n$paraEditor" +
                        "\nEsta evaluación usa tamaño y contraste local; NO detecta ni delimita el iris." +
                        "\n\nLa detección puede fallar con perfiles, giros u oclusiones. Las trayectorias se basan en proximidad, no identifican personas ni iris." +
                        "\nEl contorno turquesa indica detecciones aproximadas, no iris. Toca el video para reproducir y comprobar el seguimiento." +
                        "\nEl video original permanece intacto." } else mejorDeteccionOjos?.let { it.first.recycle(); it.second.recycle() }
                }
            } catch (e: Exception) { runOnUiThread { if (miGeneracion == generacion && !isDestroyed) { analizando = false; volverScan.isEnabled = true; textoScan.text = "No se pudo completar el análisis"; detalleScan.text = e.message ?: "Error al leer los fotogramas" } } } finally { retriever.release() }
        }
    }

    /**
     * Recycles and clears both eye previews; callers must not use the old bitmaps afterward.
     */
    private fun limpiarPreviewsOjos() {
        ojoIzquierdoPreview?.recycle(); ojoDerechoPreview?.recycle(); ojoIzquierdoPreview = null; ojoDerechoPreview = null
    }


        // El usuario puede revisar las máscaras sin necesidad de ejecutar otro análisis.
        private fun mostrarInspeccionOjos() {
            // Shows both stored crops with the detector's marks. A fresh detector run means the
            // marks may differ from those used during the scan.
            val izquierdo = ojoIzquierdoPreview ?: return; val derecho = ojoDerechoPreview ?: return
            val detector = ClipxIrisDetector()
            val contenido = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 20, 24, 20)
                addView(TextView(context).apply { text = "Etapa 8D · Compara con la clasificación de calidad del escáner. Prueba en diferentes videos. Turquesa: centro candidato; ámbar: radio aproximado; verde: píxeles candidatos filtrados por posición y luminancia. NO es segmentación anatómica. Compara dos videos y revisa si invade piel o párpados. El video permanece intacto."; setTextColor(Color.WHITE); textSize = 14f })
            }
            // Marked copies created for the dialog; they are recycled when it closes, whereas the
            // stored previews stay owned by the activity.
            val temporales = mutableListOf<Bitmap>()
            // A detector exception becomes null and the crop is shown unmarked with a "N/D"
            // confidence.
            listOf("OJO 1" to izquierdo, "OJO 2" to derecho).forEach { (titulo, origen) -> val resultado = try { detector.analizarOjo(origen) } catch (e: Exception) { null }
                contenido.addView(TextView(this).apply { text = "$titulo · confianza heurística: ${resultado?.let { "%.0f%%".format(Locale.US, it.confianzaHeuristica * 100f) } ?: "N/D"}\n${resultado?.let { if (it.valido) if (it.bordeIrisEvaluable) "Centro candidato y posible borde radial (sin confirmación anatómica)." else "Centro candidato; borde del iris no evaluable." else "Resultado incierto; no se marca un centro fiable." } ?: "No se pudo analizar este recorte."}"; setTextColor(Color.WHITE); textSize = 13f; setPadding(0, 16, 0, 6) })
                // Marks are drawn on a mutable ARGB_8888 copy so the stored preview stays
                // unchanged; the center circle radius is at least 6 px, or 1/35 of the crop width.
                val mostrado = if (resultado?.valido == true) origen.copy(Bitmap.Config.ARGB_8888, true).also { copia -> temporales.add(copia); val lienzo = android.graphics.Canvas(copia); val cx = resultado.centroXNormalizado * copia.width; val cy = resultado.centroYNormalizado * copia.height; val marca = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 230, 210); style = android.graphics.Paint.Style.STROKE; strokeWidth = max(2f, copia.width / 85f) }; val radioCentro = max(6f, copia.width / 35f); lienzo.drawCircle(cx, cy, radioCentro, marca)
                    // A dashed ring at the candidate iris radius is drawn only when it is larger
                    // than the center mark.
                    if (resultado.bordeIrisEvaluable && resultado.radioIrisCandidatoPx > radioCentro) lienzo.drawCircle(cx, cy, resultado.radioIrisCandidatoPx, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 190, 70); style = android.graphics.Paint.Style.STROKE; strokeWidth = max(1.5f, copia.width / 120f); pathEffect = android.graphics.DashPathEffect(floatArrayOf(7f, 5f), 0f) })
                    // The tint reads pixels from the unmarked original and writes into the copy,
                    // so marks drawn earlier do not affect the luminance percentiles.
                    if (resultado.bordeIrisEvaluable && resultado.radioIrisCandidatoPx > 0f) dibujarMascaraOcularExperimental(copia, origen, resultado)
                    // Two horizontal ticks from 0.5 to 1.5 times the center radius on each side,
                    // leaving a gap around the center.
                    val alcanceCruz = radioCentro * 1.5f; val huecoCruz = radioCentro * 0.5f
                    lienzo.drawLine(cx - alcanceCruz, cy, cx - huecoCruz, cy, marca); lienzo.drawLine(cx + huecoCruz, cy, cx + alcanceCruz, cy, marca)
                } else origen
                // Each image is 160 dp tall and fitted inside it.
                contenido.addView(android.widget.ImageView(this).apply { setImageBitmap(mostrado); scaleType = android.widget.ImageView.ScaleType.FIT_CENTER; adjustViewBounds = true; layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (resources.displayMetrics.density * 160f).toInt()) })
            }
            val scroll = ScrollView(this).apply { setBackgroundColor(Color.rgb(48, 52, 58)); addView(contenido) }
            // The dismiss listener frees the temporary copies; the isRecycled check skips any
            // bitmap already freed.
            AlertDialog.Builder(this).setTitle("ClipX · Etapa 8D · Comparación de máscaras").setView(scroll).setPositiveButton("CERRAR", null).show().setOnDismissListener { temporales.forEach { if (!it.isRecycled) it.recycle() } }
        }

        // Máscara experimental: tiñe de verde los píxeles del anillo del iris candidato cuya luminancia cae entre los percentiles 20 y 80.
        private fun dibujarMascaraOcularExperimental(destino: Bitmap, origen: Bitmap, resultado: ClipxIrisDetector.Resultado) {
            // The ring lies between the inner zone, at least 1.3 times the pupil or 0.35 of the
            // iris radius, and the iris radius. Example: iris 20, pupil 5 gives an inner zone of
            // 7; a ring thinner than 2 px is left untouched.
            val cx = resultado.centroXNormalizado * origen.width; val cy = resultado.centroYNormalizado * origen.height; val radioIris = resultado.radioIrisCandidatoPx; val radioZonaInterna = max(resultado.radioPupilaEstimadoPx * 1.30f, radioIris * 0.35f); if (radioIris <= radioZonaInterna + 2f) return
            // The box around the iris is clamped to the image; an empty box ends the call.
            val izquierda = max(0, (cx - radioIris).toInt()); val derecha = min(origen.width - 1, (cx + radioIris).toInt()); val arriba = max(0, (cy - radioIris).toInt()); val abajo = min(origen.height - 1, (cy + radioIris).toInt()); if (derecha <= izquierda || abajo <= arriba) return
            val muestras = mutableListOf<Int>()
            // Samples every second pixel of the ring, limited to two side wedges where |dy| ≤
            // 0.7|dx|, so the areas above and below the center are excluded.
            for (y in arriba..abajo step 2) for (x in izquierda..derecha step 2) { val dx = x - cx; val dy = y - cy; val distancia = sqrt(dx * dx + dy * dy); if (distancia in radioZonaInterna..radioIris && kotlin.math.abs(dy) <= kotlin.math.abs(dx) * 0.70f) muestras.add(luz(origen, x, y)) }
            // At least 15 samples are needed. Example: 50 samples give the 20th percentile at
            // index 10 and the 80th at index 40; a spread under 12 luminance levels leaves the
            // image unchanged.
            if (muestras.size < 15) return; muestras.sort(); val bajo = muestras[(muestras.size * 0.20f).toInt()]; val alto = muestras[(muestras.size * 0.80f).toInt()]; if (alto - bajo < 12) return
            val verde = Color.rgb(25, 220, 125); val fuerza = 0.42f
            // The second pass visits every pixel in the same ring and wedges, and skips the exact
            // edges.
            for (y in arriba..abajo) for (x in izquierda..derecha) { val dx = x - cx; val dy = y - cy; val distancia = sqrt(dx * dx + dy * dy); if (distancia <= radioZonaInterna || distancia >= radioIris || kotlin.math.abs(dy) > kotlin.math.abs(dx) * 0.70f) continue
                // Only pixels strictly between the two percentiles are tinted, which leaves the
                // darkest and brightest fifths untouched.
                val original = origen.getPixel(x, y); val claro = luz(origen, x, y); if (claro <= bajo || claro >= alto) continue
                // Blends 42% green into the original. Example: a red channel of 100 becomes 100 ×
                // 0.58 + 25 × 0.42 = 68.5, stored as 68. destino must be mutable and the same size
                // as origen.
                destino.setPixel(x, y, Color.rgb((Color.red(original) * (1f - fuerza) + Color.red(verde) * fuerza).toInt().coerceIn(0, 255), (Color.green(original) * (1f - fuerza) + Color.green(verde) * fuerza).toInt().coerceIn(0, 255), (Color.blue(original) * (1f - fuerza) + Color.blue(verde) * fuerza).toInt().coerceIn(0, 255))) }
        }

        /**
         * Mean local contrast of a band around both eyes, on a 0–255 luminance scale; callers read
         * 10 or more as detailed.
         */
        private fun nitidezRegionOjos(imagen: Bitmap, centroX: Float, centroY: Float, distanciaOjos: Float): Double {
            // The band spans 1.7 times the eye distance across and 0.6 times it vertically; the
            // vertical part is also scaled by the eye distance measured on the width.
            val left = ((centroX - distanciaOjos * 0.85f) * imagen.width).toInt().coerceIn(0, imagen.width - 1)
            val right = ((centroX + distanciaOjos * 0.85f) * imagen.width).toInt().coerceIn(left + 1, imagen.width)
            val top = ((centroY - distanciaOjos * 0.30f) * imagen.height).toInt().coerceIn(0, imagen.height - 1)
            val bottom = ((centroY + distanciaOjos * 0.30f) * imagen.height).toInt().coerceIn(top + 1, imagen.height)
            // Bands under 8×4 px return 0, which the callers treat as no detail.
            if (right - left < 8 || bottom - top < 4) return 0.0
            // Sampling step keeps about 80 samples across. Example: a 326 px band on a 1920 px
            // frame gives step 4.
            val paso = max(1, (right - left) / 80)
            var total = 0.0; var muestras = 0
            // Cada muestra compara con el vecino derecho e inferior, que deben quedar dentro de la región.
            for (y in top until bottom - paso step paso) for (x in left until right - paso step paso) {
                val base = luz(imagen, x, y)
                total += (kotlin.math.abs(base - luz(imagen, x + paso, y)) + kotlin.math.abs(base - luz(imagen, x, y + paso))) / 2.0
                muestras++
            }
            // An empty loop returns 0 rather than dividing by zero.
            return if (muestras == 0) 0.0 else total / muestras
        }

        /**
         * Integer luminance with per-mille weights summing to 1000, so the result stays in 0–255.
         */
        private fun luz(imagen: Bitmap, x: Int, y: Int): Int {
            val color = imagen.getPixel(x, y); return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1_000
        }

    /**
     * [aptoParaPrueba] no significa que exista segmentación de iris. Solo indica que los recortes
     * muestran suficiente resolución y nitidez para intentar después una detección especializada.
     */
    private data class CalidadOcular(val estado: String, val motivos: String, val aptoParaPrueba: Boolean)

    /**
     * Mutable track state: last center, eye distance and time, and the number of faces joined to
     * it.
     */
    private data class PistaFacial(var id: Int, var x: Float, var y: Float, var ojos: Float, var ultimoMs: Long, var muestras: Int)
    /**
     * One face sample; instanteMs is absolute in the original file and pistaId refers to a
     * PistaFacial id.
     */
    private data class RostroDetectado(val instanteMs: Long, val centroX: Float, val centroY: Float, val distanciaOjos: Float, val pistaId: Int)

        /**
         * Grades the scan as NO APTO, APTO or REVISAR, with reasons drawn from the same counters
         * shown in the report.
         */
        private fun evaluarCalidadOcular(anchoArchivo: Int, altoArchivo: Int, rostrosReportados: Int, fotogramasAnalizados: Int, separacionOjosPx: Double, nitidezOjos: Double, ojosGrandes: Int, trayectoriasEstables: Int, pudoGenerarRecortes: Boolean, framesConDetalleOcular: Int, framesConRostros: Int, maxBloqueOculares: Int): CalidadOcular {
                val motivos = mutableListOf<String>()
                /**
                 * Without any face or without a best crop pair, the grade is NO APTO with no
                 * further checks.
                 */
                if (rostrosReportados == 0 || !pudoGenerarRecortes) return CalidadOcular("NO APTO", "No se obtuvieron recortes oculares verificables.", false)
                /**
                 * Rates use at least 1 as divisor so a scan with no decoded frames does not divide
                 * by zero.
                 */
                val tasaRostros = framesConRostros.toDouble() / fotogramasAnalizados.coerceAtLeast(1)
                val tasaDetalle = framesConDetalleOcular.toDouble() / fotogramasAnalizados.coerceAtLeast(1)
                if (anchoArchivo < 320 || altoArchivo < 240) motivos.add("Resolución del archivo muy baja")
                if (separacionOjosPx < 35.0) motivos.add("Ojos demasiado pequeños en el fotograma") else if (separacionOjosPx < 65.0) motivos.add("Tamaño ocular limitado")
                if (nitidezOjos < 7.0) motivos.add("Poco detalle local en la zona ocular") else if (nitidezOjos < 10.0) motivos.add("Detalle local moderado")
                if (tasaRostros < 0.30) motivos.add("Rostros detectados en pocos fotogramas")
                if (trayectoriasEstables == 0) motivos.add("Sin trayectoria facial con 3 muestras")
                if (tasaDetalle < 0.30) motivos.add("Pocos fotogramas con detalle ocular suficiente")
                if (maxBloqueOculares < 3) motivos.add("El detalle ocular no se mantiene en 3 fotogramas consecutivos")

                // Condiciones que descartan el video para la prueba ocular.
                val noApto = anchoArchivo < 240 || altoArchivo < 180 || separacionOjosPx < 30.0 || (nitidezOjos < 5.0 && tasaDetalle < 0.20) || (framesConDetalleOcular == 0 && framesConRostros >= 2)
                /**
                 * APTO needs no reasons at all plus stricter limits. Example: 1920×1080,
                 * separation 90 px, sharpness 13, 65% detailed frames, 75% with faces and a streak
                 * of 10 gives APTO; the same with a 70 px separation has no reasons yet fails the
                 * 85 px limit, so it becomes REVISAR.
                 */
                val apto = !noApto && motivos.isEmpty() && separacionOjosPx >= 85.0 && nitidezOjos >= 12.0 && tasaDetalle >= 0.60 && tasaRostros >= 0.50 && maxBloqueOculares >= 3
                return when {
                    // An empty reason list falls back to a fixed text so the report never shows a
                    // blank reason.
                    noApto -> CalidadOcular("NO APTO", motivos.joinToString("; ").ifBlank { "Detalle ocular insuficiente" }, false)
                    apto -> CalidadOcular("APTO", "Detalle y continuidad facial preliminares suficientes para probar el detector; no garantiza precisión del iris.", true)
                    else -> CalidadOcular("REVISAR", motivos.joinToString("; ").ifBlank { "Calidad intermedia; verificar visualmente los iris" }, false)
                }
        }
    /**
     * Cuts two square crops centered on estimated eye positions half the eye distance left and
     * right of the face center; the caller owns and must recycle both.
     */
    private fun recortarOjosAproximados(imagen: Bitmap, centroX: Float, centroY: Float, distanciaOjosNormalizada: Float): Pair<Bitmap, Bitmap>? {
        // Las muestras de menos de 25 px de separación no permiten un recorte inteligible.
        if (imagen.width * distanciaOjosNormalizada < 25f) return null
        // No se guarda en disco. Se elige una caja proporcional a la separación ocular.
        val mitad = max(12, (imagen.width * distanciaOjosNormalizada * 0.36f).toInt())
        // If the second crop fails, the first is recycled before returning null, so a null result
        // never leaves a bitmap behind.
        val izquierdo = extraerOjo(imagen, centroY, mitad, centroX - distanciaOjosNormalizada / 2f) ?: return null
        val derecho = extraerOjo(imagen, centroY, mitad, centroX + distanciaOjosNormalizada / 2f)
            ?: run { izquierdo.recycle(); return null }
        return izquierdo to derecho
    }

    /**
     * Square box of side 2 × mitad around the eye, clipped to the image; a crop narrower or
     * shorter than 12 px gives null.
     */
    private fun extraerOjo(imagen: Bitmap, centroY: Float, mitad: Int, centroOjoX: Float): Bitmap? {
        val cx = (centroOjoX * imagen.width).toInt(); val cy = (centroY * imagen.height).toInt()
        val izquierda = (cx - mitad).coerceAtLeast(0); val arriba = (cy - mitad).coerceAtLeast(0)
        val derecha = (cx + mitad).coerceAtMost(imagen.width); val abajo = (cy + mitad).coerceAtMost(imagen.height)
        val ancho = derecha - izquierda; val alto = abajo - arriba
        // Bitmap.createBitmap with a sub-rectangle returns a new bitmap for the caller to recycle.
        return if (ancho >= 12 && alto >= 12) Bitmap.createBitmap(imagen, izquierda, arriba, ancho, alto) else null
    }

    /**
     * Exports the selected segment as a new MP4 with a warm color and contrast effect; the source
     * file is only read.
     */
    private fun generarFiltroRetro() {
        val origen = uri ?: run { respuestaEditor.text = "Selecciona primero un video."; return }
        // A second request during an export is ignored; the generate button is also disabled until
        // a callback runs.
        if (exportandoRetro) return
        if (vistaOjosVerdesActiva) desactivarPruebaOjosVerdes()
        val duracion = finMs - inicioMs
        if (duracion !in MIN_MS..MAX_MS) { respuestaEditor.text = "Selecciona primero un segmento de hasta 20 segundos."; return }
        // App-specific Movies folder, or the internal files folder when external storage is
        // unavailable.
        val carpeta = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        if (!carpeta.exists() && !carpeta.mkdirs()) { respuestaEditor.text = "No se pudo preparar la carpeta de exportación."; return }
        // A millisecond timestamp in the name keeps repeated exports from overwriting each other.
        val salida = File(carpeta, "ClipX_Retro_${System.currentTimeMillis()}.mp4")
        exportandoRetro = true; botonGenerar?.isEnabled = false
        respuestaEditor.text = "Procesando filtro RETRO real... Espera a que termine la exportación."
        try {
            // Clipping uses the absolute selection, so the output holds only inicioMs to finMs.
            val clip = MediaItem.Builder().setUri(origen).setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(inicioMs).setEndPositionMs(finMs).build()).build()
            // Tono cálido: más rojo, menos azul y algo de contraste.
            val color = RgbAdjustment.Builder().setRedScale(1.14f).setGreenScale(0.99f).setBlueScale(0.77f).build()
            // The first list holds audio processors and stays empty; the video effects apply color
            // first, then contrast.
            val item = EditedMediaItem.Builder(clip).setEffects(Effects(emptyList(), listOf(color, Contrast(0.12f)))).build()
            val transformer = Transformer.Builder(this).addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    exportandoRetro = false; botonGenerar?.isEnabled = true; transformerRetro = null
                    if (isDestroyed || isFinishing) return
                    // The preview switches to the new file, whose timeline starts at 0; this is
                    // why the monitor and the editor play button use shifted bounds while
                    // mostrandoRetro is true.
                    archivoRetro = salida; mostrandoRetro = true; video.stopPlayback(); video.setVideoURI(Uri.fromFile(salida)); video.seekTo(0); botonPlayEditor?.text = "▶ PLAY VIDEO"; botonDeshacer?.visibility = View.VISIBLE
                    respuestaEditor.text = "✓ Filtro RETRO aplicado a un MP4 nuevo.\nVista previa del video procesado.\nArchivo guardado en la carpeta privada Movies de ClipX:\n${salida.name}\nEl video original no cambió. Pulsa DESHACER para volver a verlo."
                }
                override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                    // A failed export deletes the partial output and re-enables the generate
                    // button.
                    exportandoRetro = false; botonGenerar?.isEnabled = true; transformerRetro = null; salida.delete()
                    if (!isDestroyed) respuestaEditor.text = "No se pudo exportar el filtro: ${exportException.message ?: "Error de códec"}"
                }
            }).build()
            // transformerRetro is stored before start so onDestroy can cancel an export in
            // progress.
            transformerRetro = transformer; transformer.start(item, salida.absolutePath)
        } catch (e: Exception) { exportandoRetro = false; botonGenerar?.isEnabled = true; transformerRetro = null; salida.delete(); respuestaEditor.text = "No se pudo iniciar la edición: ${e.message ?: "Error desconocido"}" }
    }

    /**
     * Restores the original in the player; the exported file and archivoRetro stay as they are.
     */
    private fun deshacerFiltroRetro() {
        val original = uri ?: return
        video.pause(); video.stopPlayback(); mostrandoRetro = false; video.setVideoURI(original); video.seekTo(inicioMs.toInt()); botonPlayEditor?.text = "▶ PLAY VIDEO"; botonDeshacer?.visibility = View.GONE
        respuestaEditor.text = "Vista previa original restaurada. El MP4 retro generado se conserva en la carpeta de ClipX."
    }

    /**
     * Back steps from editor to scan panel to trim panel; while a scan runs the scan and trim
     * panels stay where they are.
     */
    override fun onBackPressed() {
        if (panelStudio.visibility == View.VISIBLE) { if (mostrandoRetro) deshacerFiltroRetro(); desactivarPruebaOjosVerdes(); panelStudio.visibility = View.GONE; panelScan.visibility = View.VISIBLE; menuHerramientas.visibility = View.GONE; tituloStudio.visibility = View.VISIBLE; pasoStudio.visibility = View.GONE }
        else if (panelScan.visibility == View.VISIBLE && !analizando) mostrarRecorte()
        else if (!analizando) super.onBackPressed()
    }

    /**
     * Loads a video: reads its duration and 10 thumbnails on a worker, then sets the selection and
     * timeline on the main thread.
     */
    private fun cargar(nuevaUri: Uri, desde: Long = 0L, hasta: Long = -1L) {
        // Clears every result tied to the previous video before the worker starts, so nothing from
        // it can appear during loading.
        val miGeneracion = ++generacion; mostrandoRetro = false; archivoRetro = null; botonDeshacer?.visibility = View.GONE; scanCompleto = false; pruebaOjosActiva = false; botonPruebaVideo?.visibility = View.GONE; estadoPruebaVideo?.visibility = View.GONE; ojoIzquierdoPreview?.recycle(); ojoDerechoPreview?.recycle(); ojoIzquierdoPreview = null; ojoDerechoPreview = null; botonInspeccionarOjos?.visibility = View.GONE; rostrosEscaneados = emptyList(); overlayFacial?.let { it.muestras = emptyList(); it.visibility = View.GONE }; video.pause(); play.text = "▶ REPRODUCIR SELECCIÓN"; confirmar.isEnabled = false; estado.text = "Leyendo video y generando fotogramas..."
        thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this, nuevaUri)
                val duracion = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                // A missing or zero duration throws here and is reported through the catch as a
                // failed open.
                require(duracion > 0L) { "Duración no disponible" }
                // Ten thumbnails at tenths of the duration, taken at sync frames for speed and
                // scaled to at most 150 px. Example: 1920×1080 becomes 150×84; a frame that fails
                // to decode leaves null in its slot.
                val fotogramas = (0 until 10).map { indice -> retriever.getFrameAtTime(duracion * indice / 10L * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { bruto ->
                    Bitmap.createScaledBitmap(bruto, (bruto.width * min(1f, 150f / max(bruto.width, bruto.height))).toInt().coerceAtLeast(1), (bruto.height * min(1f, 150f / max(bruto.width, bruto.height))).toInt().coerceAtLeast(1), true).also { if (it != bruto) bruto.recycle() } } }
                // The initial selection is the caller's range (EXTRA_INICIO_MS/EXTRA_FIN_MS) or else
                // 20 s from its start, or up to the video's end if shorter.
                // Thumbnails from a stale load are recycled.
                runOnUiThread { if (miGeneracion == generacion && !isDestroyed) { uri = nuevaUri; duracionMs = duracion; inicioMs = desde.coerceIn(0L, duracionMs); finMs = if (hasta > inicioMs) min(hasta, duracionMs) else min(duracionMs, inicioMs + MAX_MS); sinVideo.visibility = View.GONE; video.setVideoURI(nuevaUri); timeline.setVideo(duracionMs, inicioMs, finMs, fotogramas); actualizar() } else fotogramas.forEach { it?.recycle() } }
            } catch (e: Exception) { runOnUiThread { if (miGeneracion == generacion && !isDestroyed) { estado.text = "No se pudo abrir este video"; Toast.makeText(this, e.message ?: "Formato no compatible", Toast.LENGTH_LONG).show() } } }
            finally { retriever.release() }
        }
    }

    /**
     * Refreshes the range label and status text and enables confirmation only for lengths of 250
     * to 20 000 ms.
     */
    private fun actualizar() { val duracion = finMs - inicioMs; rango.text = "INICIO ${tiempo(inicioMs)}   ·   FIN ${tiempo(finMs)}"
        // Example: a 23 400 ms selection reads "Seleccionados 23.4 s · Recorta 3.4 s más".
        estado.text = when { duracion > MAX_MS -> "Seleccionados ${segundos(duracion)} s · Recorta ${segundos(duracion - MAX_MS)} s más"; else -> "Seleccionados ${segundos(duracion)} s · ${if (duracion >= MIN_MS) "Listo para continuar" else "Amplía el intervalo"}" }
        confirmar.isEnabled = duracion in MIN_MS..MAX_MS }

    /**
     * Seconds with one decimal, always with a point because of Locale.US.
     */
    private fun segundos(ms: Long) = String.format(Locale.US, "%.1f", ms / 1_000.0)
    /**
     * Minutes and seconds, for example 75 300 ms prints as "01:15.3" and 5 300 ms as "00:05.3".
     */
    private fun tiempo(ms: Long) = String.format(Locale.US, "%02d:%04.1f", ms / 60_000L, (ms % 60_000L) / 1_000.0)

        /**
         * Cancels any export, bumps the generation so running workers discard their results, stops
         * the monitor and frees the previews and timeline frames.
         */
        override fun onDestroy() { transformerRetro?.cancel(); transformerRetro = null; generacion++; handler.removeCallbacks(monitor); video.stopPlayback(); overlayFacial?.muestras = emptyList(); ojoIzquierdoPreview?.recycle(); ojoDerechoPreview?.recycle(); ojoIzquierdoPreview = null; ojoDerechoPreview = null; timeline.releaseFrames(); super.onDestroy() }
    /**
     * MIN_MS and MAX_MS bound every segment check in this class, in milliseconds; the EXTRA keys
     * are the intent extras read in onCreate.
     */
    companion object { const val EXTRA_VIDEO_URI = "clipx_publico_video_uri"; const val EXTRA_INICIO_MS = "clipx_publico_inicio_ms"; const val EXTRA_FIN_MS = "clipx_publico_fin_ms"; private const val MIN_MS = 250L; private const val MAX_MS = 20_000L }
}
