/*
 * Runs the music box screen. Picked audio documents form a saved playlist that plays through one
 * ExoPlayer, with eight cue pads per song, a loop marked on the waveform view, a cached waveform
 * per song, and a DJ profile header loaded from a server. seleccionarCancion is the single path
 * that loads a song: it resets the loop and cue views and starts the waveform lookup, which tries
 * memory, then preferences, then analysis. A 50 ms handler tick reads the player position to
 * enforce the loop and move the progress bar. Player callbacks set reproductorPreparado, and cue
 * and loop actions check it before touching the player. onCreate binds all views and builds the
 * player before anything else, and onDestroy cancels pending work and releases the player.
 */
package com.zenrorex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import com.google.android.material.slider.RangeSlider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Owns the one ExoPlayer for the screen. Views are lateinit and bound in onCreate, so callbacks
 * that can run earlier check isInitialized before touching them.
 */
class CajaSonideraActivity : AppCompatActivity() {

    /**
     * One playlist entry. The URI string identifies a song everywhere: duplicates are rejected by
     * it, cues are stored per URI, waveforms are keyed from it, and the DJ AUTO close callback
     * finds the selected song again by it.
     */
    data class Cancion(
        val nombre: String,
        val uri: Uri
    )

    /**
     * Playlist in display order. indiceActual is an index into this list, and
     * cargarListaMusicaGuardada rebuilds the list from preferences.
     */
    private val canciones = ArrayList<Cancion>()
    private lateinit var player: ExoPlayer
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the playlist as one JSON array string under claveListaMusica. It is opened lazily on
     * first use.
     */
    private val preferenciasLista: SharedPreferences by lazy {
        getSharedPreferences("zenrorex_lista_musica", Context.MODE_PRIVATE)
    }

    private val claveListaMusica = "canciones_guardadas"
    /**
     * Index of the song loaded into the player, or -1 when none is loaded. Several methods also
     * check it against canciones.size, because the list can be reloaded after the index was set.
     */
    private var indiceActual = -1

    /**
     * In-memory waveform cache keyed by obtenerClaveWaveform. It is checked before the preferences
     * copy, so a song picked again in the same session skips parsing the stored text.
     */
    private val cacheWaveform = mutableMapOf<String, List<Float>>()
    private lateinit var analizadorWaveform: AnalizadorWaveform
    /**
     * The waveform analysis in progress. It is cancelled when another song is loaded, when the
     * list is cleared and when the screen is destroyed.
     */
    private var trabajoWaveform: Job? = null
    /**
     * Disk copy of analysed waveforms, one comma-joined float string per song key.
     */
    private val preferenciasWaveform: SharedPreferences by lazy {
        getSharedPreferences("zenrorex_waveforms", Context.MODE_PRIVATE)
    }
    private lateinit var cueManager: CueManager
    private lateinit var vozSonideraManager: VozSonideraManager
    /**
     * Voice cue slot that asked for the microphone permission. It is kept here across the
     * permission dialog and reset to -1 once the result arrives.
     */
    private var cueVozEsperandoPermiso = -1

    /**
     * Enlarged cue pad overlay added on top of the content view, or null when it is closed.
     * indicePadGrande records which cue it plays.
     */
    private var padCueGrande: FrameLayout? = null
    private var indicePadGrande = -1

    /**
     * Open DJ AUTO panel, or null. While it is non-null, the DJ AUTO button will not open a second
     * panel.
     */
    private var panelDjAutomatico: DjAutomaticoPanel? = null

    /**
     * Endpoint that cargarPerfilDjDesdeServidor posts the stored user id to, in order to get the
     * DJ profile.
     */
    private val urlObtenerPerfil =
        "https://perfiles.example/zenrorex/api/obtener_perfil.php"

    private lateinit var waveformView: WaveformView

    private lateinit var txtCancion: TextView
    private lateinit var txtTiempoCaja: TextView
    private lateinit var txtLoopEstado: AppCompatImageButton
    private lateinit var panelAvisoLoop: View
    private lateinit var txtAvisoLoop: TextView
    // Pending fade-out of the loop notice on screen; a newer notice removes it.
    private var ocultarAvisoLoop: Runnable? = null
    private lateinit var txtEstadoCaja: TextView
    private lateinit var txtListaVacia: TextView
    private lateinit var listaMusica: LinearLayout

    private lateinit var contenedorPerfilDjCaja: LinearLayout
    private lateinit var txtNombreDjCaja: TextView
    private lateinit var txtEstadoPerfilCaja: TextView
    private lateinit var imgPerfilDjCaja: ImageView

    private lateinit var btnCargarMusica: AppCompatButton
    private lateinit var btnLimpiarLista: AppCompatButton

    private lateinit var btnPlay: AppCompatButton
    private lateinit var btnPausa: AppCompatButton
    private lateinit var btnStop: AppCompatButton
    private lateinit var btnAnterior: AppCompatButton
    private lateinit var btnSiguiente: AppCompatButton

    private lateinit var btnAbrirVoz: AppCompatButton
    private lateinit var btnFx: AppCompatButton
    private lateinit var btnRecGeneral: AppCompatButton
    private lateinit var btnVoz: AppCompatButton
    private lateinit var btnAjustesCaja: AppCompatButton

    private lateinit var panelVozSonidera: View
    private lateinit var btnCerrarVoz: AppCompatButton
    private lateinit var botonesVozCue: List<AppCompatButton>
    private lateinit var botonesGrabarLimpiarVoz: List<AppCompatButton>
    private lateinit var txtCueVozEditando: TextView
    private lateinit var txtTiempoInVoz: TextView
    private lateinit var txtTiempoOutVoz: TextView
    private lateinit var btnProbarSeleccionVoz: AppCompatButton
    private lateinit var btnGuardarSeleccionVoz: AppCompatButton
    private lateinit var selectorInOutVoz: RangeSlider
    private lateinit var txtIntensidadPitchVoz: TextView
    private lateinit var sliderIntensidadPitchVoz: AppCompatSeekBar

    private lateinit var botonesCue: List<AppCompatButton>
    private lateinit var botonesBorrarCue: List<View>

    /**
     * True only from the player reaching STATE_READY until the next song load, list clear or
     * STATE_IDLE. Cue, loop and timer code does nothing with the player while it is false, because
     * position and duration are not meaningful yet.
     */
    private var reproductorPreparado = false

    /**
     * Ticks every 50 ms on the main thread for the life of the screen, and keeps re-posting even
     * when nothing is loaded. While a loop is active and playback has passed its out point, it
     * jumps back to the in point. The jump can therefore land up to one tick late: a loop from
     * 10000 to 12000 ms seeks back at the first tick that reads 12000 or more.
     */
    private val actualizarReproductor = object : Runnable {
        override fun run() {
            if (::player.isInitialized && reproductorPreparado) {
                val posicion = player.currentPosition
                val duracion = player.duration

                // Duration is not positive before the media has been parsed, so nothing is drawn
                // until it is.
                if (duracion > 0L) {
                    val loopIn = waveformView.getLoopIn()
                    val loopOut = waveformView.getLoopOut()

                    // The loop is applied only to a valid range with out strictly after in. A loop
                    // with only an in point marked never seeks.
                    if (
                        waveformView.isLoopActivo() &&
                        loopIn >= 0L &&
                        loopOut > loopIn &&
                        posicion >= loopOut
                    ) {
                        player.seekTo(loopIn)
                    }

                    // Time and progress are drawn after any loop seek, so they use the position
                    // read before that seek.
                    txtTiempoCaja.text =
                        "${formatearTiempo(posicion)} / ${formatearTiempo(duracion)}"

                    waveformView.setProgreso(posicion, duracion)
                }
            }

            // Re-posting at the end keeps the tick going. iniciarActualizador removes any earlier
            // copy first, so only one chain runs.
            handler.postDelayed(this, 50)
        }
    }

    /**
     * Receives the result of the microphone request started by the voice manager's callback. The
     * manager is told which cue slot was waiting, or that access was refused.
     */
    private val permisoMicrofono = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (::vozSonideraManager.isInitialized) {
            if (concedido) {
                vozSonideraManager.permisoConcedido(cueVozEsperandoPermiso)
            } else {
                vozSonideraManager.permisoDenegado()
            }
        }
        cueVozEsperandoPermiso = -1
    }

    /**
     * Receives the documents picked with the MP3 button. Each one gets persistent read access and
     * is skipped if its URI string is already in the list; otherwise it is appended with its
     * display name. The list is saved only when something new was added. Picking three files, one
     * of them already listed, adds two and reports 2.
     */
    private val selectorAudio = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNullOrEmpty()) return@registerForActivityResult

        var agregadas = 0
        uris.forEach { uri ->
            guardarPermiso(uri)

            // Duplicates are detected by comparing URI strings, so picking the same document again
            // is rejected even across separate picks.
            val yaExiste = canciones.any { it.uri.toString() == uri.toString() }
            if (!yaExiste) {
                canciones.add(
                    Cancion(
                        nombre = obtenerNombreArchivo(uri),
                        uri = uri
                    )
                )
                agregadas++
            }
        }

        if (agregadas > 0) {
            guardarListaMusica()
        }

        actualizarLista()

        // When nothing was selected yet, loads the first song without playing it, so its waveform
        // and cues are ready.
        if (indiceActual == -1 && canciones.isNotEmpty()) {
            seleccionarCancion(0, reproducir = false)
        }

        if (agregadas > 0) {
            Toast.makeText(
                this,
                "$agregadas canción(es) agregada(s)",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this,
                "Esas canciones ya están en la lista",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Binds every view before building the player, because the player listener and the 50 ms tick
     * write to those views. The voice manager, the playlist restore and the first song selection
     * come last, because they depend on the player and on the cue views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_caja_sonidera)

        waveformView = findViewById(R.id.waveformView)
        txtCancion = findViewById(R.id.txtCancion)
        txtTiempoCaja = findViewById(R.id.txtTiempoCaja)
        txtLoopEstado = findViewById(R.id.txtLoopEstado)
        panelAvisoLoop = findViewById(R.id.panelAvisoLoop)
        txtAvisoLoop = findViewById(R.id.txtAvisoLoop)
        txtEstadoCaja = findViewById(R.id.txtEstadoCaja)
        txtListaVacia = findViewById(R.id.txtListaVacia)
        listaMusica = findViewById(R.id.listaMusica)
        contenedorPerfilDjCaja = findViewById(R.id.contenedorPerfilDjCaja)
        txtNombreDjCaja = findViewById(R.id.txtNombreDjCaja)
        imgPerfilDjCaja = findViewById(R.id.imgPerfilDjCaja)
        contenedorPerfilDjCaja.setOnClickListener { abrirMiPerfil() }
        txtNombreDjCaja.setOnClickListener { abrirMiPerfil() }
        imgPerfilDjCaja.setOnClickListener { abrirMiPerfil() }
        // Corner radius of 10 dp. clipToOutline below makes the photo follow this rounded
        // background.
        val radioFotoCaja = 10f * resources.displayMetrics.density
        imgPerfilDjCaja.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radioFotoCaja
            setColor(Color.rgb(20, 35, 43))
        }
        imgPerfilDjCaja.clipToOutline = true

        txtEstadoPerfilCaja = findViewById(R.id.txtEstadoPerfilCaja)

        // The header starts in the paused state until the player reports playback.
        actualizarEstadoPerfilCaja(false)

        btnCargarMusica = findViewById(R.id.btnCargarMusica)
        btnLimpiarLista = findViewById(R.id.btnLimpiarLista)

        btnPlay = findViewById(R.id.btnPlayCaja)
        btnPausa = findViewById(R.id.btnPausaCaja)
        btnStop = findViewById(R.id.btnStopCaja)

        btnAnterior = findViewById(R.id.btnAnterior)
        btnSiguiente = findViewById(R.id.btnSiguiente)

        btnAbrirVoz = findViewById(R.id.btnAbrirVoz)
        btnFx = findViewById(R.id.btnFx)
        btnRecGeneral = findViewById(R.id.btnRecGeneral)
        btnVoz = findViewById(R.id.btnVoz)
        btnAjustesCaja = findViewById(R.id.btnAjustesCaja)

        aplicarEstiloBotonesCaja()

        btnFx.isEnabled = true
        btnRecGeneral.isEnabled = true
        btnVoz.isEnabled = true
        btnAjustesCaja.isEnabled = true

        btnAjustesCaja.textSize = 6f

        panelVozSonidera = findViewById(R.id.panelVozSonidera)
        btnCerrarVoz = findViewById(R.id.btnCerrarVoz)
        botonesVozCue = listOf(
            findViewById(R.id.btnVozCue1),
            findViewById(R.id.btnVozCue2),
            findViewById(R.id.btnVozCue3),
            findViewById(R.id.btnVozCue4),
            findViewById(R.id.btnVozCue5),
            findViewById(R.id.btnVozCue6),
            findViewById(R.id.btnVozCue7),
            findViewById(R.id.btnVozCue8)
        )
        botonesGrabarLimpiarVoz = listOf(
            findViewById(R.id.btnGrabarLimpiarVoz1),
            findViewById(R.id.btnGrabarLimpiarVoz2),
            findViewById(R.id.btnGrabarLimpiarVoz3),
            findViewById(R.id.btnGrabarLimpiarVoz4),
            findViewById(R.id.btnGrabarLimpiarVoz5),
            findViewById(R.id.btnGrabarLimpiarVoz6),
            findViewById(R.id.btnGrabarLimpiarVoz7),
            findViewById(R.id.btnGrabarLimpiarVoz8)
        )
        txtCueVozEditando = findViewById(R.id.txtCueVozEditando)
        txtTiempoInVoz = findViewById(R.id.txtTiempoInVoz)
        txtTiempoOutVoz = findViewById(R.id.txtTiempoOutVoz)
        btnProbarSeleccionVoz = findViewById(R.id.btnProbarSeleccionVoz)
        btnGuardarSeleccionVoz = findViewById(R.id.btnGuardarSeleccionVoz)
        selectorInOutVoz = findViewById(R.id.selectorInOutVoz)
        txtIntensidadPitchVoz = findViewById(R.id.txtIntensidadPitchVoz)
        sliderIntensidadPitchVoz = findViewById(R.id.sliderIntensidadPitchVoz)

        botonesCue = listOf(
            findViewById(R.id.btnCue1),
            findViewById(R.id.btnCue2),
            findViewById(R.id.btnCue3),
            findViewById(R.id.btnCue4),
            findViewById(R.id.btnCue5),
            findViewById(R.id.btnCue6),
            findViewById(R.id.btnCue7),
            findViewById(R.id.btnCue8)
        )

        botonesBorrarCue = listOf(
            findViewById(R.id.btnBorrarCue1),
            findViewById(R.id.btnBorrarCue2),
            findViewById(R.id.btnBorrarCue3),
            findViewById(R.id.btnBorrarCue4),
            findViewById(R.id.btnBorrarCue5),
            findViewById(R.id.btnBorrarCue6),
            findViewById(R.id.btnBorrarCue7),
            findViewById(R.id.btnBorrarCue8)
        )

        analizadorWaveform = AnalizadorWaveform(this)
        cueManager = CueManager(this)
        crearReproductor()

        // Draws the loop icon in its idle look before any loop exists.
        actualizarIndicadorLoop(-1L, -1L, false)

        txtLoopEstado.isClickable = true
        txtLoopEstado.isFocusable = true
        // Tapping the loop icon passes the current position to the waveform view, which decides
        // the next loop step. A prepared song is required so that the position is meaningful.
        txtLoopEstado.setOnClickListener {
            if (!reproductorPreparado) {
                Toast.makeText(
                    this,
                    "Primero selecciona una canción",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            waveformView.avanzarLoopDesdePosicion(player.currentPosition)
        }

        // Whether the loop was active at the previous callback. It tells a loop that went from
        // active to fully unset apart from a loop that was never set.
        var loopActivoAnterior = false
        // Called whenever the waveform view changes the loop. The when takes the first matching
        // case. An active valid range seeks into the range if the playhead is outside it. An
        // active loop cleared to -1 on both ends reports a clear. A valid range that is not
        // active, or an in point alone, only shows a notice. For example, in=5000, out=9000,
        // active, with the playhead at 12000 seeks to 5000.
        waveformView.onLoopChanged = { loopIn, loopOut, activo ->
            val loopLimpiado = loopActivoAnterior && !activo && loopIn < 0L && loopOut < 0L

            actualizarIndicadorLoop(loopIn, loopOut, activo)

            if (reproductorPreparado) {
                when {
                    activo && loopIn >= 0L && loopOut > loopIn -> {
                        val posicion = player.currentPosition

                        // A playhead already inside the range is left alone, so activating a loop
                        // does not restart it.
                        if (posicion < loopIn || posicion >= loopOut) {
                            player.seekTo(loopIn)
                        }

                        mostrarAvisoLoop("LOOP ACTIVADO")
                    }

                    loopLimpiado -> {
                        mostrarAvisoLoop("LOOP LIMPIADO")
                    }

                    loopIn >= 0L && loopOut > loopIn -> {
                        mostrarAvisoLoop("OUT MARCADO · LOOP ACTIVADO")
                    }

                    loopIn >= 0L -> {
                        mostrarAvisoLoop("IN MARCADO")
                    }
                }
            }

            loopActivoAnterior = activo
        }

        // Cue listeners are attached before the first state refresh, so the buttons respond as
        // soon as they are labelled.
        configurarCues()
        actualizarEstadoCues()

        btnCargarMusica.setOnClickListener {
            selectorAudio.launch(arrayOf("audio/*"))
        }

        // Builds the DJ AUTO button in code and appends it to the list bar with a weight of 1.
        run {
            val barraLista = findViewById<LinearLayout>(R.id.barraLista)
            val botonDjAuto = AppCompatButton(this).apply {
                text = "DJ AUTO"
                textSize = 10f
                isAllCaps = false
                setTextColor(Color.rgb(35, 226, 221))
                background = GradientDrawable().apply {
                    setColor(Color.rgb(17, 43, 49))
                    cornerRadius = 10f * resources.displayMetrics.density
                }
                setOnClickListener {
                    // Only one panel can be open at a time.
                    if (panelDjAutomatico != null) return@setOnClickListener

                    // Playback pauses while the panel is open. The earlier playing state is kept
                    // only to resume playback if opening the panel fails.
                    val estabaReproduciendo = player.isPlaying
                    player.pause()
                    estadoTransporte(btnPausa)

                    try {
                        // The panel is attached to the window's decor view, which must be a
                        // FrameLayout. Otherwise the exception is caught below.
                        val raiz = window.decorView as? FrameLayout
                            ?: throw IllegalStateException(
                                "La ventana no dispone de un FrameLayout para DJ AUTO"
                            )

                        panelDjAutomatico = DjAutomaticoPanel(
                            this@CajaSonideraActivity,
                            raiz,
                            this@CajaSonideraActivity.lifecycleScope,
                            analizadorWaveform
                        ) {
                            // Runs when the panel closes. The panel may have changed the saved
                            // list, so the list is reloaded from preferences and the selected song
                            // is found again by URI. If that song is gone, indexOfFirst gives -1
                            // and nothing is selected.
                            panelDjAutomatico = null
                            val idSeleccionado = canciones.getOrNull(indiceActual)?.uri
                            cargarListaMusicaGuardada()
                            indiceActual = canciones.indexOfFirst { it.uri == idSeleccionado }
                            actualizarLista()
                        }
                    } catch (error: Exception) {
                        // On failure the field is reset so the button can be used again, and
                        // playback resumes if it had been running.
                        Log.e("ZenroRex_DJ_AUTO", "No se pudo abrir DJ Automático", error)
                        panelDjAutomatico = null
                        if (estabaReproduciendo) player.play()
                        Toast.makeText(
                            this@CajaSonideraActivity,
                            "No se pudo abrir DJ AUTO: ${error.javaClass.simpleName}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            // The button is 34 dp high. A width of 0 with weight 1 gives it a share of the bar's
            // remaining width.
            barraLista.addView(
                botonDjAuto,
                LinearLayout.LayoutParams(0, (34 * density()).toInt(), 1f)
            )
        }

        btnLimpiarLista.setOnClickListener {
            limpiarListaMusica()
        }

        btnPlay.setOnClickListener {
            reproducir()
        }

        btnPausa.setOnClickListener {
            pausar()
        }

        btnStop.setOnClickListener {
            detener()
        }

        // Previous and next only flash. Unlike play, pause and stop, they do not become the
        // highlighted transport button.
        btnAnterior.setOnClickListener {
            destelloTransporte(btnAnterior)
            cancionAnterior()
        }

        btnSiguiente.setOnClickListener {
            destelloTransporte(btnSiguiente)
            cancionSiguiente()
        }

        btnFx.setOnClickListener {
            mostrarProximamente("FX")
        }

        // Playback pauses before the studio screen opens, and the pause button is highlighted to
        // match.
        btnRecGeneral.setOnClickListener {
            if (::player.isInitialized) {
                player.pause()
            }

            estadoTransporte(btnPausa)

            startActivity(
                Intent(this, EstudioSonideroActivity::class.java)
            )
        }

        btnVoz.setOnClickListener {
            mostrarProximamente("VOZ")
        }

        btnAjustesCaja.setOnClickListener {
            mostrarProximamente("HERRAMIENTAS")
        }

        // Opens the voice panel with a short fade in while it grows from 96 percent to full size.
        btnAbrirVoz.setOnClickListener {
            panelVozSonidera.visibility = View.VISIBLE
            panelVozSonidera.alpha = 0f
            panelVozSonidera.scaleX = 0.96f
            panelVozSonidera.scaleY = 0.96f
            panelVozSonidera.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180)
                .start()
        }

        // The end action restores alpha and scale after hiding, so the next open starts from known
        // values.
        btnCerrarVoz.setOnClickListener {
            panelVozSonidera.animate()
                .alpha(0f)
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(140)
                .withEndAction {
                    panelVozSonidera.visibility = View.GONE
                    panelVozSonidera.alpha = 1f
                    panelVozSonidera.scaleX = 1f
                    panelVozSonidera.scaleY = 1f
                }
                .start()
        }

        // The manager gets the voice views, the shared main handler and three callbacks. The first
        // records the waiting cue slot and requests RECORD_AUDIO. The second reports whether that
        // permission is already granted. The third writes a message to the main status line.
        vozSonideraManager = VozSonideraManager(
            this,
            handler,
            botonesVozCue,
            botonesGrabarLimpiarVoz,
            txtCueVozEditando,
            txtTiempoInVoz,
            txtTiempoOutVoz,
            btnProbarSeleccionVoz,
            btnGuardarSeleccionVoz,
            selectorInOutVoz,
            txtIntensidadPitchVoz,
            sliderIntensidadPitchVoz,
            { cue ->
                cueVozEsperandoPermiso = cue
                permisoMicrofono.launch(Manifest.permission.RECORD_AUDIO)
            },
            {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            },
            { mensaje ->
                txtEstadoCaja.text = mensaje
            }
        )
        // Called once, after every view passed to the manager has been bound.
        vozSonideraManager.configurar()

        // No transport button is highlighted at start.
        estadoTransporte(null)

        // The saved list is restored only after the player and the cue views exist, because
        // selecting the first song uses both.
        cargarListaMusicaGuardada()
        actualizarLista()

        if (canciones.isNotEmpty()) {
            seleccionarCancion(0, reproducir = false)
        }
    }

    /**
     * Reloads the profile each time the screen comes back to the front, so changes made elsewhere
     * show on return.
     */
    override fun onResume() {
        super.onResume()

        // Skips the reload if the header views are not bound.
        if (::txtNombreDjCaja.isInitialized && ::imgPerfilDjCaja.isInitialized) {
            cargarPerfilDjDesdeServidor()
        }
    }

    private fun density(): Float = resources.displayMetrics.density

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a profile screen already in the task instead of
     * stacking another copy.
     */
    private fun abrirMiPerfil() {
        val intent = Intent(this, MiPerfilActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP

        startActivity(intent)
    }

    /**
     * Shows the cached name and photo at once. Then, if a user id is stored, posts {"usuario_id":
     * id} as JSON on a background thread. A 2xx reply with a true success flag and a usuario
     * object overwrites the three cached profile fields and redraws the header on the UI thread.
     * Any other reply, and any exception, leaves the cached values showing.
     */
    private fun cargarPerfilDjDesdeServidor() {
        val prefs = getSharedPreferences("zenrorex_usuario", MODE_PRIVATE)

        val usuarioId = prefs.getInt("usuario_id", 0)

        val nombreGuardado =
            prefs.getString("nombre_dj", "") ?: ""

        val fotoGuardada =
            prefs.getString("foto_perfil", "") ?: ""

        mostrarNombreDj(nombreGuardado)
        cargarFotoPerfil(fotoGuardada)

        // An id of zero or less means no signed-in user, so only the cached profile is shown.
        if (usuarioId <= 0) {
            return
        }

        Thread {
            var connection: HttpURLConnection? = null

            try {
                connection =
                    URL(urlObtenerPerfil)
                        .openConnection() as HttpURLConnection

                connection.apply {
                    requestMethod = "POST"
                    // Ten-second connect and read timeouts, so a network with no reply holds the
                    // thread for a bounded time.
                    setConnectTimeout(10000)
                    setReadTimeout(10000)
                    doOutput = true

                    setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8"
                    )

                    setRequestProperty("Accept", "application/json")
                }

                val body =
                    JSONObject()
                        .put("usuario_id", usuarioId)
                        .toString()

                connection.outputStream.use {
                    it.write(body.toByteArray(Charsets.UTF_8))
                }

                // A code outside 200..299 skips parsing and leaves the cache unchanged.
                val codigo = connection.responseCode

                if (codigo in 200..299) {
                    val respuesta =
                        connection.inputStream
                            .bufferedReader(Charsets.UTF_8)
                            .use { it.readText() }

                    val json = JSONObject(respuesta)

                    // optBoolean defaults to false, so a reply without the flag counts as a
                    // failure.
                    if (json.optBoolean("success", false)) {
                        val usuario =
                            json.optJSONObject("usuario")

                        if (usuario != null) {
                            val nombreDj =
                                usuario
                                    .optString("nombre_dj", "")
                                    .trim()

                            val fotoPerfil =
                                usuario
                                    .optString("foto_perfil", "")
                                    .trim()

                            val musicaMezcla =
                                usuario
                                    .optString("musica_mezcla", "")
                                    .trim()

                            // Fields are saved even when blank, so a field the server clears is
                            // cleared in the cache too. mostrarNombreDj then shows its fallback
                            // title.
                            prefs.edit()
                                .putString("nombre_dj", nombreDj)
                                .putString("foto_perfil", fotoPerfil)
                                .putString("musica_mezcla", musicaMezcla)
                                .apply()

                            // Views may only be changed on the main thread.
                            runOnUiThread {
                                mostrarNombreDj(nombreDj)
                                cargarFotoPerfil(fotoPerfil)
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Sin conexión o error temporal.
                // Se mantiene el último perfil disponible.
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Shows the playing state in the header. It is also called during onCreate, hence the binding
     * check.
     */
    private fun actualizarEstadoPerfilCaja(sonando: Boolean) {
        if (!::txtEstadoPerfilCaja.isInitialized) return

        txtEstadoPerfilCaja.text =
            if (sonando) "▮▮ SONANDO" else "EN PAUSA"

        txtEstadoPerfilCaja.setTextColor(
            if (sonando) {
                Color.rgb(0, 229, 239)
            } else {
                Color.rgb(139, 164, 175)
            }
        )

        txtEstadoPerfilCaja.alpha =
            if (sonando) 1f else 0.85f
    }

    /**
     * A blank name falls back to a generic title.
     */
    private fun mostrarNombreDj(nombreDj: String) {
        txtNombreDjCaja.text =
            nombreDj.ifBlank { "DJ / SONIDERO" }
    }

    /**
     * A blank URL shows a tinted stock camera icon. Otherwise the image is downloaded and decoded
     * on a background thread. A null bitmap or any exception keeps the image already showing.
     */
    private fun cargarFotoPerfil(fotoUrl: String) {
        if (fotoUrl.isBlank()) {
            imgPerfilDjCaja.setImageResource(
                android.R.drawable.ic_menu_camera
            )

            imgPerfilDjCaja.setColorFilter(
                Color.rgb(255, 212, 90)
            )

            return
        }

        Thread {
            try {
                val conexion =
                    URL(fotoUrl)
                        .openConnection()

                conexion.connectTimeout = 10000
                conexion.readTimeout = 10000

                val bitmap =
                    conexion.getInputStream().use {
                        BitmapFactory.decodeStream(it)
                    }

                if (bitmap != null) {
                    runOnUiThread {
                        // The placeholder's tint and colour filter are cleared; otherwise they
                        // would colour the photo.
                        imgPerfilDjCaja.imageTintList = null
                        imgPerfilDjCaja.clearColorFilter()
                        imgPerfilDjCaja.setImageBitmap(bitmap)
                        imgPerfilDjCaja.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * The loop icon is emphasised (full opacity, 108 percent size) only for an active loop whose
     * out point is after its in point. Every other state shows it slightly faded at normal size.
     */
    private fun actualizarIndicadorLoop(
        loopIn: Long,
        loopOut: Long,
        activo: Boolean
    ) {
        txtLoopEstado.setColorFilter(Color.rgb(50, 223, 255))

        if (activo && loopIn >= 0L && loopOut > loopIn) {
            txtLoopEstado.alpha = 1f
            txtLoopEstado.scaleX = 1.08f
            txtLoopEstado.scaleY = 1.08f
        } else {
            txtLoopEstado.alpha = 0.92f
            txtLoopEstado.scaleX = 1f
            txtLoopEstado.scaleY = 1f
        }
    }

    /**
     * Restarts the notice on every call. It cancels any running animation and the pending hide,
     * resets the start pose, animates in over 180 ms, and only then schedules the hide. The hide
     * waits 950 ms, fades for 260 ms and removes the panel from layout.
     */
    private fun mostrarAvisoLoop(mensaje: String) {
        txtAvisoLoop.text = mensaje
        panelAvisoLoop.animate().cancel()
        panelAvisoLoop.removeCallbacks(ocultarAvisoLoop)
        panelAvisoLoop.visibility = View.VISIBLE
        panelAvisoLoop.alpha = 0f
        panelAvisoLoop.translationY = -12f
        panelAvisoLoop.scaleX = 0.96f
        panelAvisoLoop.scaleY = 0.96f

        panelAvisoLoop.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(180)
            .withEndAction {
                ocultarAvisoLoop = Runnable {
                    panelAvisoLoop.animate()
                        .alpha(0f)
                        .translationY(-8f)
                        .setDuration(260)
                        .withEndAction {
                            panelAvisoLoop.visibility = View.GONE
                        }
                        .start()
                }.also { panelAvisoLoop.postDelayed(it, 950) }
            }
            .start()
    }

    /**
     * Temporary notice used by the FX, VOZ and HERRAMIENTAS buttons.
     */
    private fun mostrarProximamente(nombre: String) {
        Toast.makeText(
            this,
            "ZENROREX • $nombre\nPróximamente actualizaremos esta función.",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Builds the one player with exact seeking, so cues and loop jumps land on the stored
     * millisecond rather than on a nearby sync point. Then it attaches the listener and starts the
     * tick.
     */
    private fun crearReproductor() {
        player = ExoPlayer.Builder(this).build()
        player.setSeekParameters(SeekParameters.EXACT)

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // With no media, every action that depends on position waits again.
                    Player.STATE_IDLE -> {
                        reproductorPreparado = false
                    }

                    Player.STATE_BUFFERING -> {
                        txtEstadoCaja.text = "ZENROREX • CARGANDO"
                    }

                    // Position and duration are valid once the player is ready, so time, progress
                    // and cue labels refresh at once instead of waiting for the next tick.
                    Player.STATE_READY -> {
                        reproductorPreparado = true
                        actualizarTiempoAhora()
                        actualizarEstadoCues()

                        txtEstadoCaja.text =
                            if (player.isPlaying) {
                                "ZENROREX • REPRODUCIENDO"
                            } else {
                                "ZENROREX • LISTO"
                            }
                    }

                    // At the end of a track the next song is loaded and played. From the last song
                    // the index wraps to 0.
                    Player.STATE_ENDED -> {
                        cancionSiguiente(reproducirAutomaticamente = true)
                    }
                }
            }

            // Updates the header badge and the play highlight. A stop caused by reaching the end
            // of the track does not change the status text.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                actualizarEstadoPerfilCaja(isPlaying)

                if (isPlaying) {
                    estadoTransporte(btnPlay)
                    txtEstadoCaja.text = "ZENROREX • REPRODUCIENDO"
                } else if (reproductorPreparado && player.playbackState != Player.STATE_ENDED) {
                    txtEstadoCaja.text = "ZENROREX • PAUSA"
                }
            }
        })

        iniciarActualizador()
    }

    /**
     * Cue pads fire on finger down for a quick response and consume the touch, so the click
     * listener only handles activation that does not come through touch, such as performClick.
     */
    private fun configurarCues() {
        botonesCue.forEachIndexed { index, boton ->
            boton.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    manejarCue(index)
                }
                true
            }

            boton.setOnClickListener {
                manejarCue(index)
            }
        }

        // Each delete button removes the cue with the same index as its pad.
        botonesBorrarCue.forEachIndexed { index, boton ->
            boton.setOnClickListener {
                borrarCue(index)
            }
        }
    }

    /**
     * An empty slot stores the current playhead as the cue; a filled slot jumps to it. Either way
     * the enlarged pad opens for that cue. A negative stored position is treated as an empty slot.
     * For example, pressing pad 3 at 42500 ms on an empty slot saves 42500 under index 2, shown as
     * CUE 3.
     */
    private fun manejarCue(index: Int) {
        if (indiceActual < 0 || indiceActual >= canciones.size || !reproductorPreparado) {
            Toast.makeText(
                this,
                "Primero selecciona una canción",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val uriCancion = canciones[indiceActual].uri
        val posicionCue = cueManager.obtenerCue(uriCancion, index)

        if (posicionCue < 0L) {
            val posicionActual = player.currentPosition
            cueManager.guardarCue(uriCancion, index, posicionActual)
            actualizarEstadoCues()
            txtEstadoCaja.text = "ZENROREX • CUE ${index + 1} GUARDADO"
            mostrarPadCueGrande(index)
        } else {
            ejecutarCue(index, posicionCue)
            mostrarPadCueGrande(index)
        }
    }

    /**
     * Detaches the overlay from its parent and resets both fields. When no overlay is open, it
     * only resets the fields.
     */
    private fun cerrarPadCueGrande() {
        padCueGrande?.let { pad -> (pad.parent as? ViewGroup)?.removeView(pad) }
        padCueGrande = null
        indicePadGrande = -1
    }

    /**
     * Covers the area of all eight cue buttons with one large pad. It measures the on-screen box
     * around the buttons, grows it by 4 dp on each side, and converts it to margins relative to
     * the content view. With buttons spanning x 100 to 500, the root at x 0 and 4 dp = 10 px, the
     * pad is 420 px wide at left margin 90.
     */
    private fun mostrarPadCueGrande(index: Int) {
        if (index !in botonesCue.indices) return
        cerrarPadCueGrande()
        val raiz = findViewById<FrameLayout>(android.R.id.content)
        val posicionRaiz = IntArray(2)
        raiz.getLocationOnScreen(posicionRaiz)
        val posicion = IntArray(2)
        var izquierda = Int.MAX_VALUE
        var arriba = Int.MAX_VALUE
        var derecha = Int.MIN_VALUE
        var abajo = Int.MIN_VALUE
        botonesCue.forEach { boton ->
            boton.getLocationOnScreen(posicion)
            izquierda = minOf(izquierda, posicion[0])
            arriba = minOf(arriba, posicion[1])
            derecha = maxOf(derecha, posicion[0] + boton.width)
            abajo = maxOf(abajo, posicion[1] + boton.height)
        }
        // Buttons that are not yet laid out have no size and leave an empty box, so nothing is
        // shown.
        if (derecha <= izquierda || abajo <= arriba) return
        val separacion = (4f * density()).toInt()
        val separacionDoble = separacion * 2
        val ancho = derecha - izquierda + separacionDoble
        val alto = abajo - arriba + separacionDoble
        val densidad = density()

        val contenedor = FrameLayout(this).apply {
            elevation = 30f * densidad
            background = GradientDrawable().apply {
                colors = intArrayOf(Color.rgb(0, 121, 136), Color.rgb(0, 184, 198))
                orientation = GradientDrawable.Orientation.TOP_BOTTOM
                cornerRadius = 14f * densidad
                setStroke((2f * densidad).toInt().coerceAtLeast(1), Color.rgb(0, 233, 244))
            }
            // The clickable container takes taps that fall between its buttons, so they do not
            // reach the cue pads underneath.
            isClickable = true
        }
        val boton = AppCompatButton(this).apply {
            text = "CUE ${index + 1}"
            textSize = 22f
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = 14f * densidad
            }
            // Fires on touch down, the same way as the small pads.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    dispararPad(index, this)
                }
                true
            }
            setOnClickListener { dispararPad(index, this) }
        }
        contenedor.addView(boton, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        val cerrar = AppCompatButton(this).apply {
            text = "✕"
            textSize = 15f
            isAllCaps = false
            setTextColor(Color.argb(190, 255, 255, 255))
            setMinWidth(0)
            setMinHeight(0)
            setMinimumWidth(0)
            setMinimumHeight(0)
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(Color.argb(65, 0, 34, 43))
                cornerRadius = 24f * densidad
            }
            contentDescription = "Cerrar PAD y volver a los ocho CUEs"
            setOnClickListener { cerrarPadCueGrande() }
        }
        // A 48 dp close button pinned top right, inset by the same 4 dp gap. bringToFront keeps it
        // above the full-size pad button that was added first.
        val tamanoCerrar = (48f * densidad).toInt()
        val parametrosCerrar = FrameLayout.LayoutParams(
            tamanoCerrar,
            tamanoCerrar,
            android.view.Gravity.TOP or android.view.Gravity.END
        ).apply {
            setMargins(0, separacion, separacion, 0)
        }
        contenedor.addView(cerrar, parametrosCerrar)
        cerrar.bringToFront()

        val parametros = FrameLayout.LayoutParams(ancho, alto).apply {
            leftMargin = izquierda - posicionRaiz[0] - separacion
            topMargin = arriba - posicionRaiz[1] - separacion
        }
        raiz.addView(contenedor, parametros)
        padCueGrande = contenedor
        indicePadGrande = index
    }

    /**
     * Replays a saved cue from the big pad with a brief dimming flash. Unlike manejarCue it never
     * saves, so an empty slot only reports that it is empty.
     */
    private fun dispararPad(index: Int, boton: AppCompatButton) {
        if (indiceActual < 0 || indiceActual >= canciones.size || !reproductorPreparado) return
        val posicion = cueManager.obtenerCue(canciones[indiceActual].uri, index)
        if (posicion >= 0L) {
            ejecutarCue(index, posicion)
            boton.animate().cancel()
            boton.alpha = 0.68f
            boton.animate().alpha(1f).setDuration(120).start()
        } else {
            Toast.makeText(this, "CUE sin guardar", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Seeks first, then starts playback if it was paused, so any cue press leaves the song
     * playing. Progress and time are drawn at the cue position at once rather than on the next
     * tick.
     */
    private fun ejecutarCue(index: Int, posicion: Long) {
        if (!reproductorPreparado) return
        val estabaReproduciendo = player.isPlaying
        player.seekTo(posicion)
        if (!estabaReproduciendo) player.play()

        val boton = botonesCue[index]
        boton.animate().cancel()
        boton.alpha = 1f
        boton.scaleX = 1.08f
        boton.scaleY = 1.08f
        boton.animate().scaleX(1f).scaleY(1f).setDuration(180).start()

        waveformView.setProgreso(posicion, player.duration)
        txtTiempoCaja.text = "${formatearTiempo(posicion)} / ${formatearTiempo(player.duration)}"
        txtEstadoCaja.text = "ZENROREX • CUE ${index + 1}"
    }

    /**
     * Removes the cue from storage and from the waveform markers. The view numbers cues from 1,
     * hence index + 1. Unlike saving a cue, this does not need a prepared player.
     */
    private fun borrarCue(index: Int) {
        if (indiceActual < 0 || indiceActual >= canciones.size) {
            return
        }

        val uriCancion = canciones[indiceActual].uri

        cueManager.borrarCue(uriCancion, index)

        waveformView.borrarCue(index + 1)

        actualizarEstadoCues()

        txtEstadoCaja.text =
            "ZENROREX • CUE ${index + 1} BORRADO"
    }

    /**
     * Relabels the pads from the stored cues. A filled slot shows a solid diamond, the active
     * background and a raised delete button. An empty slot shows a hollow diamond and hides its
     * delete button. With no valid song, every pad is reset and the waveform gets TOTAL_CUES empty
     * markers.
     */
    private fun actualizarEstadoCues() {
        if (indiceActual < 0 || indiceActual >= canciones.size) {
            botonesBorrarCue.forEach { it.visibility = View.GONE }
            botonesCue.forEachIndexed { index, boton ->
                boton.text = "${index + 1} ◇"
                boton.setBackgroundResource(R.drawable.cue_pad_apagado)
            }

            waveformView.setCues(List(CueManager.TOTAL_CUES) { -1L })
            return
        }

        val uriCancion = canciones[indiceActual].uri
        // The loop below reads index 0 until TOTAL_CUES from this list and from both button lists,
        // so each must have at least that many entries.
        val cues = cueManager.obtenerTodosLosCues(uriCancion)

        for (index in 0 until CueManager.TOTAL_CUES) {
            val posicion = cues[index]
            botonesCue[index].text = if (posicion >= 0L) "${index + 1} ◆" else "${index + 1} ◇"
            botonesCue[index].setBackgroundResource(
                if (posicion >= 0L) R.drawable.cue_pad_activo else R.drawable.cue_pad_apagado
            )

            if (posicion >= 0L) {
                botonesBorrarCue[index].visibility = View.VISIBLE
                botonesBorrarCue[index].bringToFront()
                botonesBorrarCue[index].isClickable = true
                botonesBorrarCue[index].isEnabled = true
                botonesBorrarCue[index].elevation = 20f
            } else {
                botonesBorrarCue[index].visibility = View.GONE
            }
        }

        waveformView.setCues(cues)
    }

    /**
     * Single entry point for loading a song; out-of-range indices are ignored. It closes the big
     * pad, marks the player unprepared, and clears the loop, cue markers and time before handing
     * the URI to the player. The prepared state comes back through the STATE_READY callback.
     * reproducir becomes playWhenReady, so playback starts on its own once the player is ready.
     * The waveform lookup runs last.
     */
    private fun seleccionarCancion(index: Int, reproducir: Boolean) {
        if (index !in canciones.indices) return
        cerrarPadCueGrande()
        indiceActual = index
        actualizarEstadoPerfilCaja(false)
        val cancion = canciones[indiceActual]

        // Cleared before prepare, so the tick and cue presses ignore the old song until the new
        // one is ready.
        reproductorPreparado = false

        txtCancion.text = cancion.nombre
        txtTiempoCaja.text = "00:00 / 00:00"
        txtEstadoCaja.text = "ZENROREX • PREPARANDO"
        waveformView.setProgreso(0L, 0L)
        waveformView.limpiarLoop()
        actualizarIndicadorLoop(-1L, -1L, false)
        waveformView.setCues(List(CueManager.TOTAL_CUES) { -1L })
        botonesBorrarCue.forEach { it.visibility = View.GONE }

        val mediaItem = MediaItem.fromUri(cancion.uri)
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = reproducir

        actualizarLista()
        actualizarEstadoCues()

        cargarOAnalizarWaveform(cancion)
    }

    /**
     * Looks for the song's waveform in memory, then in preferences (copying a hit into memory),
     * and analyses the song only if both are empty. An empty cached list counts as missing.
     */
    private fun cargarOAnalizarWaveform(cancion: Cancion) {
        // Cancels any analysis still running for the previous song.
        trabajoWaveform?.cancel()

        val clave = obtenerClaveWaveform(cancion.uri)
        val cacheMemoria = cacheWaveform[clave]

        if (cacheMemoria != null && cacheMemoria.isNotEmpty()) {
            waveformView.setAmplitudes(cacheMemoria)
            txtEstadoCaja.text = "ZENROREX • WAVE LISTO"
            return
        }

        val cacheDisco = obtenerWaveformGuardado(clave)

        if (cacheDisco.isNotEmpty()) {
            cacheWaveform[clave] = cacheDisco
            waveformView.setAmplitudes(cacheDisco)
            txtEstadoCaja.text = "ZENROREX • WAVE LISTO"
            return
        }

        analizarWaveform(cancion, clave)
    }

    /**
     * Runs the analysis in the activity's lifecycle scope, so it stops with the screen. The result
     * is dropped if the selected song changed while it ran. A non-empty result is cached in memory
     * and on disk and then drawn; an empty one is reported as unreadable.
     */
    private fun analizarWaveform(cancion: Cancion, clave: String) {
        txtEstadoCaja.text = "ZENROREX • ANALIZANDO WAVE"

        val uriAnalizada = cancion.uri.toString()

        trabajoWaveform = lifecycleScope.launch {
            val amplitudes = analizadorWaveform.analizar(cancion.uri)

            val seguimosEnMismaCancion =
                indiceActual in canciones.indices &&
                    canciones[indiceActual].uri.toString() == uriAnalizada

            if (!seguimosEnMismaCancion) return@launch

            if (amplitudes.isNotEmpty()) {
                cacheWaveform[clave] = amplitudes
                guardarWaveform(clave, amplitudes)
                waveformView.setAmplitudes(amplitudes)
                txtEstadoCaja.text =
                    if (player.isPlaying) "ZENROREX • REPRODUCIENDO" else "ZENROREX • LISTO"
            } else {
                txtEstadoCaja.text = "ZENROREX • NO SE PUDO LEER WAVE"
            }

            // Cue markers are sent again after the waveform changes.
            actualizarEstadoCues()
        }
    }

    /**
     * The key is derived from the hash of the URI string, so the same document always maps to the
     * same stored entry.
     */
    private fun obtenerClaveWaveform(uri: Uri): String {
        return "wave_${uri.toString().hashCode()}"
    }

    /**
     * Stored as text: the list 0.1, 0.5 becomes "0.1,0.5".
     */
    private fun guardarWaveform(clave: String, amplitudes: List<Float>) {
        val texto = amplitudes.joinToString(",") { it.toString() }

        preferenciasWaveform
            .edit()
            .putString(clave, texto)
            .apply()
    }

    /**
     * Reverses guardarWaveform. A token that does not parse as a float is dropped instead of
     * failing the whole list.
     */
    private fun obtenerWaveformGuardado(clave: String): List<Float> {
        val texto = preferenciasWaveform.getString(clave, null) ?: return emptyList()
        if (texto.isBlank()) return emptyList()

        return try {
            texto.split(",")
                .mapNotNull { it.toFloatOrNull() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Applies the shared style to four buttons. The last argument puts the icon above the text for
     * the voice and studio buttons, and to the left of it for the two list buttons.
     */
    private fun aplicarEstiloBotonesCaja() {
        val density = density()
        val cian = Color.rgb(35, 226, 221)
        val texto = Color.rgb(246, 252, 253)

        estiloBoton(texto, this, cian, density, btnLimpiarLista, android.R.drawable.ic_menu_delete, false)
        btnLimpiarLista.text = "LIMPIAR"

        estiloBoton(texto, this, cian, density, btnCargarMusica, android.R.drawable.ic_menu_add, false)
        btnCargarMusica.text = "MP3"

        estiloBoton(texto, this, cian, density, btnAbrirVoz, android.R.drawable.ic_btn_speak_now, true)
        btnAbrirVoz.text = "MIC · VOZ EN VIVO"

        estiloBoton(texto, this, cian, density, btnRecGeneral, android.R.drawable.ic_menu_slideshow, true)
        btnRecGeneral.text = "ESTUDIO MP3"
    }

    /**
     * Replaces the theme background with a dark rounded rectangle and a 1 dp coloured border. Both
     * tint lists are cleared first; otherwise the theme tint would recolour the new background.
     * The icon is mutated before tinting, so the shared system drawable is not recoloured anywhere
     * else.
     */
    private fun estiloBoton(
        colorTexto: Int,
        context: Context,
        colorTransporte: Int,
        density: Float,
        boton: AppCompatButton,
        icono: Int,
        iconoArriba: Boolean
    ) {
        boton.supportBackgroundTintList = null
        boton.backgroundTintList = null
        boton.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(density, 10).toFloat()
            setColor(Color.rgb(17, 43, 49))
            setStroke(dp(density, 1).coerceAtLeast(1), colorTransporte)
        }
        boton.setTextColor(colorTexto)
        boton.isAllCaps = false
        boton.setTypeface(null, android.graphics.Typeface.BOLD)
        boton.textSize = 11f
        boton.minHeight = 0
        boton.minWidth = 0
        boton.setPadding(dp(density, 4), dp(density, 3), dp(density, 4), dp(density, 3))
        val dibujo = ContextCompat.getDrawable(context, icono)?.mutate()
        dibujo?.let {
            DrawableCompat.setTint(it, colorTransporte)
            val tamano = dp(density, if (iconoArriba) 19 else 16)
            it.setBounds(0, 0, tamano, tamano)
            if (iconoArriba) boton.setCompoundDrawables(null, it, null, null)
            else boton.setCompoundDrawables(it, null, null, null)
            boton.compoundDrawablePadding = dp(density, if (iconoArriba) 2 else 4)
        }
        boton.gravity = android.view.Gravity.CENTER
    }

    /**
     * Rounds dp to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    private fun dp(density: Float, valor: Int): Int {
        return (valor * density + 0.5f).toInt()
    }

    /**
     * Highlights at most one transport button (full opacity, 108 percent size, higher elevation)
     * and dims the rest. Passing null dims all five.
     */
    private fun estadoTransporte(activo: AppCompatButton?) {
        listOf(
            btnAnterior,
            btnPlay,
            btnPausa,
            btnStop,
            btnSiguiente
        ).forEach { boton ->
            val esEsta = boton == activo
            boton.alpha = if (esEsta) 1f else 0.72f
            boton.scaleX = if (esEsta) 1.08f else 1f
            boton.scaleY = if (esEsta) 1.08f else 1f
            boton.elevation = if (esEsta) 18f else 4f
        }
    }

    /**
     * A momentary flash that settles back to the dimmed look. Elevation drops only after the
     * animation, so the button stays raised while it shrinks.
     */
    private fun destelloTransporte(boton: AppCompatButton) {
        boton.animate().cancel()
        boton.alpha = 1f
        boton.scaleX = 1.10f
        boton.scaleY = 1.10f
        boton.elevation = 20f

        boton.animate()
            .alpha(0.72f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(180)
            .withEndAction {
                boton.elevation = 4f
            }
            .start()
    }

    /**
     * When songs exist but none is selected, loads the first one with playback requested instead
     * of calling play on an empty player.
     */
    private fun reproducir() {
        if (canciones.isEmpty()) {
            Toast.makeText(
                this,
                "Primero carga música",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (indiceActual == -1) {
            seleccionarCancion(0, reproducir = true)
            return
        }

        player.play()
        estadoTransporte(btnPlay)
    }

    private fun pausar() {
        if (!::player.isInitialized) return

        player.pause()
        estadoTransporte(btnPausa)
        txtEstadoCaja.text = "ZENROREX • PAUSA"
    }

    /**
     * Stop is a pause plus a seek to 0. The media stays loaded, so Play resumes from the start. A
     * selected song is required.
     */
    private fun detener() {
        if (!::player.isInitialized || indiceActual !in canciones.indices) return

        player.pause()
        player.seekTo(0L)

        val duracion = player.duration
        waveformView.setProgreso(0L, duracion)
        txtTiempoCaja.text = "00:00 / ${formatearTiempo(duracion)}"

        estadoTransporte(btnStop)
        txtEstadoCaja.text = "ZENROREX • STOP"
    }

    /**
     * Wraps from the first song to the last and keeps the current playing state. With nothing
     * selected, -1 - 1 is negative, so the last song is chosen.
     */
    private fun cancionAnterior() {
        if (canciones.isEmpty()) return

        val estabaReproduciendo = player.isPlaying
        val nuevo = indiceActual - 1
        val anterior = if (nuevo < 0) canciones.lastIndex else nuevo

        seleccionarCancion(anterior, reproducir = estabaReproduciendo)
    }

    /**
     * Wraps from the last song to the first. The optional flag overrides the playing state: the
     * end-of-track callback passes true because isPlaying is already false at that point. With
     * nothing selected, -1 + 1 selects the first song.
     */
    private fun cancionSiguiente(reproducirAutomaticamente: Boolean? = null) {
        if (canciones.isEmpty()) return

        val estabaReproduciendo = reproducirAutomaticamente ?: player.isPlaying
        val nuevo = indiceActual + 1
        val siguiente = if (nuevo > canciones.lastIndex) 0 else nuevo

        seleccionarCancion(siguiente, reproducir = estabaReproduciendo)
    }

    /**
     * Pauses and unloads the player, cancels analysis, empties and saves the list, and resets
     * every view tied to the current song. Cached waveforms and stored cues are kept.
     */
    private fun limpiarListaMusica() {
        if (canciones.isEmpty()) {
            Toast.makeText(
                this,
                "La lista ya está vacía",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (::player.isInitialized) {
            player.pause()
            player.clearMediaItems()
        }

        cerrarPadCueGrande()
        trabajoWaveform?.cancel()

        canciones.clear()
        guardarListaMusica()

        indiceActual = -1
        reproductorPreparado = false

        txtCancion.text = "SIN CANCIÓN"
        txtTiempoCaja.text = "00:00 / 00:00"
        txtEstadoCaja.text = "ZENROREX • LISTA LIMPIA"

        waveformView.setAmplitudes(emptyList<Float>())
        waveformView.setProgreso(0L, 0L)
        waveformView.limpiarLoop()
        actualizarIndicadorLoop(-1L, -1L, false)
        waveformView.setCues(List(CueManager.TOTAL_CUES) { -1L })
        botonesBorrarCue.forEach { it.visibility = View.GONE }

        actualizarLista()

        Toast.makeText(
            this,
            "Lista limpiada",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Rebuilds every row from scratch. The selected row is highlighted, and tapping a row loads
     * that song without playing it. Padding and margin here are raw pixels, not dp.
     */
    private fun actualizarLista() {
        listaMusica.removeAllViews()

        txtListaVacia.visibility =
            if (canciones.isEmpty()) View.VISIBLE else View.GONE

        canciones.forEachIndexed { index, cancion ->
            val item = TextView(this).apply {
                text = "${index + 1}. ${cancion.nombre}"
                textSize = 13f
                setTextColor(
                    if (index == indiceActual) {
                        Color.rgb(0, 230, 255)
                    } else {
                        Color.WHITE
                    }
                )
                setPadding(14, 14, 14, 14)
                setBackgroundColor(
                    if (index == indiceActual) {
                        Color.rgb(35, 0, 0)
                    } else {
                        Color.rgb(15, 15, 15)
                    }
                )
                setOnClickListener {
                    seleccionarCancion(index, reproducir = false)
                }
            }

            val parametros = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 3
            }

            listaMusica.addView(item, parametros)
        }
    }

    /**
     * Removing before posting keeps a single tick chain even if this is called again.
     */
    private fun iniciarActualizador() {
        handler.removeCallbacks(actualizarReproductor)
        handler.post(actualizarReproductor)
    }

    /**
     * A one-off version of the tick's display update that runs at once and does no loop handling.
     */
    private fun actualizarTiempoAhora() {
        if (!::player.isInitialized || !reproductorPreparado) return

        val duracion = player.duration

        if (duracion > 0L) {
            txtTiempoCaja.text =
                "${formatearTiempo(player.currentPosition)} / ${formatearTiempo(duracion)}"

            waveformView.setProgreso(player.currentPosition, duracion)
        }
    }

    /**
     * Writes the whole list as an array of {nombre, uri} objects. apply saves asynchronously.
     */
    private fun guardarListaMusica() {
        val lista = JSONArray()

        canciones.forEach { cancion ->
            lista.put(
                JSONObject()
                    .put("nombre", cancion.nombre)
                    .put("uri", cancion.uri.toString())
            )
        }

        preferenciasLista
            .edit()
            .putString(claveListaMusica, lista.toString())
            .apply()
    }

    /**
     * Rebuilds canciones from preferences. Only entries whose URI can still be opened for reading
     * are kept, and the pruned list is saved back. Malformed JSON empties the list and deletes the
     * stored value. The list is cleared first, so a missing value leaves it empty.
     */
    private fun cargarListaMusicaGuardada() {
        canciones.clear()

        val textoLista =
            preferenciasLista.getString(claveListaMusica, null) ?: return

        try {
            val lista = JSONArray(textoLista)

            for (i in 0 until lista.length()) {
                val item = lista.getJSONObject(i)

                val nombre =
                    item.optString("nombre", "Canción")

                val textoUri =
                    item.optString("uri", "")

                if (textoUri.isBlank()) continue

                val uri = Uri.parse(textoUri)

                val tieneAcceso = try {
                    // Opening a file descriptor tests read access, and use closes it at once.
                    contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
                } catch (_: Exception) {
                    false
                }

                if (tieneAcceso) {
                    canciones.add(
                        Cancion(
                            nombre = nombre,
                            uri = uri
                        )
                    )
                }
            }

            guardarListaMusica()
        } catch (_: Exception) {
            canciones.clear()
            preferenciasLista.edit().remove(claveListaMusica).apply()
        }
    }

    /**
     * Keeps read access across restarts so the saved list can reopen the documents. If the grant
     * cannot be made persistent, the exception is ignored and the reload check decides later.
     */
    private fun guardarPermiso(uri: Uri) {
        try {
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Reads the provider's display name, and falls back to a generic name when the query returns
     * nothing or has no row.
     */
    private fun obtenerNombreArchivo(uri: Uri): String {
        val columna = OpenableColumns.DISPLAY_NAME

        contentResolver.query(uri, arrayOf(columna), null, null, null)
            ?.use { cursor ->
                val indice = cursor.getColumnIndex(columna)

                if (indice >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(indice)
                }
            }

        return "Canción"
    }

    /**
     * Minutes are not capped at 60: 3725000 ms is 3725 s, shown as 62:05. Negative input shows
     * 00:00.
     */
    private fun formatearTiempo(milisegundos: Long): String {
        if (milisegundos < 0L) return "00:00"

        val totalSegundos = milisegundos / 1000L
        val minutos = totalSegundos / 60L
        val segundos = totalSegundos % 60L

        return String.format("%02d:%02d", minutos, segundos)
    }

    /**
     * Closes the DJ panel and the voice manager, cancels analysis and the tick, and releases the
     * player, all before calling super.
     */
    override fun onDestroy() {
        panelDjAutomatico?.cerrar()
        panelDjAutomatico = null
        if (::vozSonideraManager.isInitialized) vozSonideraManager.liberar()
        trabajoWaveform?.cancel()
        handler.removeCallbacks(actualizarReproductor)

        if (::player.isInitialized) {
            player.release()
        }

        super.onDestroy()
    }
}
