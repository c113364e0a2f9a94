/*
 * Runs an automatic DJ panel that plays a saved song list on two ExoPlayer decks and crossfades
 * the end of each track into the next. When sync is on and both tracks have a usable BPM, the
 * incoming track's speed is matched to the outgoing one and then eased back to 1x. A
 * self-rescheduling 50 ms main-thread Runnable drives the time label, waveform progress, mix
 * start, track advance and volume ramp. Waveform amplitudes and BPM values are cached in
 * SharedPreferences, keyed by the URI string's hashCode, and coroutines on scope fill in missing
 * ones. cerrar stops the loop, cancels jobs, releases both players and detaches the view.
 */
package com.zenrorex.app

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Building an instance adds its view to raiz, loads the list and starts playback right away.
 * onCerrar runs once, at the end of the first cerrar call.
 */
class DjAutomaticoPanel(
    private val context: Context,
    private val raiz: FrameLayout,
    private val scope: LifecycleCoroutineScope,
    private val analizador: AnalizadorWaveform,
    private val onCerrar: () -> Unit
) {
    /**
     * Being a data class, equality compares nombre and uri. Reordering finds the current song
     * again by uri.
     */
    private data class Cancion(val nombre: String, val uri: Uri)

    private val preferencias = context.getSharedPreferences("zenrorex_lista_musica", Context.MODE_PRIVATE)
    private val waves = context.getSharedPreferences("zenrorex_waveforms", Context.MODE_PRIVATE)
    /**
     * principal is the audible deck and siguiente holds the incoming track during a mix.
     * terminarMezcla swaps them, which is why both are var.
     */
    private var principal = ExoPlayer.Builder(context).build()
    private var siguiente = ExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private val canciones = mutableListOf<Cancion>()
    private var indice = 0
    /**
     * This index is valid only while mezclando is true and is reset to -1 when the mix ends.
     */
    private var indiceEntrante = -1
    private var mezclando = false
    private var inicioMezcla = 0L
    /**
     * This value, in milliseconds, is both the lead-in window before a track's end and the fade
     * length. The slider keeps it between 3000 and 20000.
     */
    private var duracionMezcla = 8000L
    /**
     * It is incremented on every cargarWave call, so a running analysis whose captured generation
     * no longer matches discards its result.
     */
    private var generacionWave = 0
    private var trabajoWave: Job? = null
    private var destruido = false
    private val vista = LayoutInflater.from(context).inflate(R.layout.panel_dj_automatico, raiz, false)

    private val onda = vista.findViewById<AutoDjWaveformView>(R.id.waveDjAuto)
    private val titulo = vista.findViewById<TextView>(R.id.txtDjAutoCancion)
    private val tiempo = vista.findViewById<TextView>(R.id.txtDjAutoTiempo)
    private val zoomTexto = vista.findViewById<TextView>(R.id.txtDjAutoZoom)
    private val lista = vista.findViewById<LinearLayout>(R.id.listaDjAuto)
    private val mezclaTexto = vista.findViewById<TextView>(R.id.txtDjAutoMezcla)


    private val bpmPrefs = context.getSharedPreferences("zenrorex_bpm_verificados", Context.MODE_PRIVATE)
    private val bpmAutoPrefs = context.getSharedPreferences("zenrorex_bpm_auto", Context.MODE_PRIVATE)
    private val analizadorBpm = AnalizadorBpmZenroRex(context)
    private val trabajosBpm = mutableMapOf<String, Job>()

    /**
     * A verified value in 55..210 wins. Otherwise an automatic value in 65..190 is used. A stored
     * 0 (the default) falls outside both ranges, so it means absent. Example: verified 0 and auto
     * 128 returns 128.
     */
    private fun bpmVerificado(uri: Uri): Float? {
        with(bpmPrefs) {
            val valor = getFloat("bpm_${uri.toString().hashCode()}", 0f)
            if (valor in 55f..210f) return valor
        }

        val automatico = bpmAutoPrefs.getFloat("bpm_${uri.toString().hashCode()}", 0f)
        if (automatico !in 65f..190f) return null

        return automatico
    }

    /**
     * Starts at most one analysis job per URI string. The map entry is removed when the job ends,
     * so a later call can retry if the result was null or below 0.20 confidence.
     */
    private fun analizarBpmSiFalta(uri: Uri) {
        if (bpmVerificado(uri) != null) return

        val clave = uri.toString()
        if (trabajosBpm.containsKey(clave)) return

        trabajosBpm[clave] = scope.launch {
            try {
                val resultado = analizadorBpm.analizar(uri)

                if (!destruido && resultado != null && resultado.confianza >= 0.20f) {
                    bpmAutoPrefs.edit()
                    .putFloat("bpm_${uri.toString().hashCode()}", resultado.bpm)
                            .apply()
                }
            } catch (e: CancellationException) {
                // Cancelled when the panel is closed; nothing to store.
            } finally {
                // Runs on success, low confidence and cancellation alike, freeing the key.
                trabajosBpm.remove(clave)
            }
        }
    }

    /**
     * The following fields are toggled by the SYNC button and drive the post-mix speed recovery:
     * the start speed, a fixed 20 s ramp, a flag, and the start time.
     */
    private var syncActivo = true
    private var velocidadInicial = 1f
    private val duracionRecuperacion = 20_000L
    private var recuperando = false
    private var recuperarDesde = 0L

    /**
     * The ratio is outgoing BPM over incoming BPM. For example, 124/128 = 0.969 is inside the
     * band, so the incoming track plays at 0.969x. 120/130 = 0.923 is outside, giving null, and
     * the caller falls back to 1x.
     */
    private fun velocidadSincronizada(saliente: Uri, entrante: Uri): Float? {
        val bpmSaliente = bpmVerificado(saliente) ?: return null
        val bpmEntrante = bpmVerificado(entrante) ?: return null

        val velocidad = bpmSaliente / bpmEntrante

        return velocidad.takeIf { it in 0.94f..1.06f }
    }

    private val actualizador = object : Runnable {
        override fun run() {
            if (destruido) return
            // After a synced transition, ease the speed back to 1x over duracionRecuperacion.
            if (recuperando && !mezclando) {
                // The ramp is linear from velocidadInicial to 1. For example, starting at 0.969,
                // after 10 of 20 s the fraction is 0.5 and the speed is about 0.984.
                val transcurrido = (SystemClock.elapsedRealtime() - recuperarDesde)
                        .coerceIn(0L, duracionRecuperacion)

                val fraccion = transcurrido.toFloat() / duracionRecuperacion
                val velocidad = velocidadInicial +
                    ((1f - velocidadInicial) * fraccion)

                principal.playbackParameters = PlaybackParameters(velocidad, 1f)

                if (transcurrido >= duracionRecuperacion) {
                    principal.playbackParameters = PlaybackParameters(1f, 1f)
                    recuperando = false
                }
            }
            // The duration is negative until the player knows it, so it is clamped to 0, which
            // also blocks the mix trigger below.
            val duracion = principal.duration.coerceAtLeast(0L)
            val actual = principal.currentPosition.coerceAtLeast(0L)
            tiempo.text = "${formato(actual)} / ${formato(duracion)}"
            onda.setProgreso(actual, duracion)
            // The mix starts once the remaining time is within duracionMezcla. For example, with
            // an 8000 ms window, a 3:30 track starts mixing at 3:22. This needs at least two
            // songs.
            if (!mezclando && principal.isPlaying && duracion > 0L && canciones.size > 1) {
                val restante = duracion - actual
                if (restante in 1L..duracionMezcla) iniciarMezcla()
            }
            // Covers a track that ended without a mix, such as a single-song list. (0+1)%1 = 0
            // replays the same song.
            if (!mezclando && principal.playbackState == Player.STATE_ENDED && canciones.isNotEmpty()) {
                seleccionar((indice + 1) % canciones.size)
            }
            if (mezclando) {
                // The crossfade is linear on wall-clock time. At 4 s into an 8 s mix, both volumes
                // are 0.5.
                val progreso = ((SystemClock.elapsedRealtime() - inicioMezcla).toFloat() / duracionMezcla)
                    .coerceIn(0f, 1f)
                principal.volume = 1f - progreso
                siguiente.volume = progreso
                // The mix also ends early if the outgoing track finishes before the fade
                // completes.
                if (progreso >= 1f || principal.playbackState == Player.STATE_ENDED) terminarMezcla()
            }
            // Reposting is how the loop continues. Once destruido is set, run returns before this
            // line, so it stops.
            handler.postDelayed(this, 50)
        }
    }

    /**
     * cargarLista must fill canciones before actualizarLista and seleccionar(0) read it.
     */
    init {
        cargarLista()
        principal.setSeekParameters(SeekParameters.EXACT)
        siguiente.setSeekParameters(SeekParameters.EXACT)
        raiz.addView(vista, FrameLayout.LayoutParams(-1, -1))
        vista.findViewById<AppCompatButton>(R.id.btnDjAutoCerrar).setOnClickListener { cerrar() }
        // Zoom doubles or halves per tap, and cambiarZoom clamps it to 1..16.
        vista.findViewById<AppCompatButton>(R.id.btnDjAutoZoomMas).setOnClickListener { cambiarZoom(onda.getZoom() * 2f) }
        vista.findViewById<AppCompatButton>(R.id.btnDjAutoZoomMenos).setOnClickListener { cambiarZoom(onda.getZoom() / 2f) }
        // Seeking during a mix is refused, because the fade timing assumes both decks keep
        // running.
        onda.onSeekRequested = { posicion -> if (!mezclando) principal.seekTo(posicion) else Toast.makeText(context, "Espera a que termine la transición", Toast.LENGTH_SHORT).show() }
        val barraMezcla = vista.findViewById<SeekBar>(R.id.barraDjAutoMezcla)
        barraMezcla.progress = 8
        barraMezcla.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Slider positions are seconds clamped to 3..20. Changes not made by the user only
                // refresh the label.
                if (fromUser) duracionMezcla = progress.coerceIn(3, 20) * 1000L
                mezclaTexto.text = "TRANSICIÓN ${duracionMezcla / 1000L}s"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        val btnSync = AppCompatButton(context).apply {
            text = "SYNC BEAT · ON"
            textSize = 11f
            setTextColor(Color.rgb(34, 230, 220))
            setBackgroundColor(Color.rgb(23, 28, 32))

            setOnClickListener {
                syncActivo = !syncActivo
                text = if (syncActivo) {
                    "SYNC BEAT · ON"
                } else {
                    "SYNC BEAT · OFF"
                }

                // Turning sync off during recovery snaps principal to 1x at once. An incoming deck
                // already mixing keeps its set speed.
                if (!syncActivo && recuperando) {
                    principal.playbackParameters = PlaybackParameters(1f, 1f)
                    recuperando = false
                }
            }
        }

        (mezclaTexto.parent as? ViewGroup)?.addView(
            btnSync,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (42 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
            )
        )

        actualizarLista()
        if (canciones.isNotEmpty()) seleccionar(0) else titulo.text = "Carga música en La Caja Sonidera"
        handler.post(actualizador)
    }

    /**
     * Malformed JSON is swallowed by runCatching, keeping any songs parsed before the error.
     * Entries with a blank uri are skipped, and a missing nombre defaults to "Canción".
     */
    private fun cargarLista() {
        runCatching {
            val array = JSONArray(preferencias.getString("canciones_guardadas", "[]") ?: "[]")
            for (i in 0 until array.length()) {
                val objeto = array.getJSONObject(i)
                val uriTexto = objeto.optString("uri")
                if (uriTexto.isNotBlank()) canciones += Cancion(objeto.optString("nombre", "Canción"), Uri.parse(uriTexto))
            }
        }
    }

    /**
     * Writes the same JSON shape that cargarLista reads.
     */
    private fun guardarLista() {
        val array = JSONArray()
        canciones.forEach { array.put(JSONObject().put("nombre", it.nombre).put("uri", it.uri.toString())) }
        preferencias.edit().putString("canciones_guardadas", array.toString()).apply()
    }

    /**
     * Ignored while mixing or for an out-of-range index. It resets speed, volume and recovery,
     * starts playback, and requests BPM for the current and next song so a BPM may be ready before
     * the mix.
     */
    private fun seleccionar(nuevoIndice: Int) {
        if (nuevoIndice !in canciones.indices || mezclando) return
        indice = nuevoIndice
        recuperando = false
        principal.playbackParameters = PlaybackParameters(1f, 1f)
        principal.volume = 1f
        principal.setMediaItem(MediaItem.fromUri(canciones[indice].uri))
        principal.prepare()
        principal.play()
        titulo.text = canciones[indice].nombre
        onda.setProgreso(0L, 0L)
        duracionPreparada = 0L
        actualizarLista()

        cargarWave(canciones[indice].uri)

        analizarBpmSiFalta(canciones[indice].uri)

        if (canciones.size > 1) {
            val siguienteI = (indice + 1) % canciones.size
            analizarBpmSiFalta(canciones[siguienteI].uri)
        }
    }
    private var duracionPreparada = 0L

    /**
     * The previous job is cancelled first. A cached comma-separated list is used if any token
     * parses as a float; otherwise the song is analysed in the background. The result is stored
     * only if it is non-empty and still current.
     */
    private fun cargarWave(uri: Uri) {
        trabajoWave?.cancel()
        val generacion = ++generacionWave
        onda.setAmplitudes(emptyList())
        val clave = "wave_${uri.toString().hashCode()}"
        waves.getString(clave, null)?.takeIf { it.isNotBlank() }?.let { guardada ->
            val puntos = guardada.split(',').mapNotNull { it.toFloatOrNull() }
            if (puntos.isNotEmpty()) {
                onda.setAmplitudes(puntos)
                return
            }
        }
        trabajoWave = scope.launch {
            val puntos = runCatching { analizador.analizar(uri) }.getOrDefault(emptyList())
            // The generation check drops results for a song that has since been replaced.
            if (!destruido && generacion == generacionWave) {
                onda.setAmplitudes(puntos)
                if (puntos.isNotEmpty()) {
                    waves.edit().putString(clave, puntos.joinToString(",")).apply()
                }
            }
        }
    }

    /**
     * The next song wraps around the list. It starts at volume 0, and its speed is set before
     * prepare so the whole fade plays at the matched tempo.
     */
    private fun iniciarMezcla() {
        if (mezclando || canciones.size < 2) return

        indiceEntrante = (indice + 1) % canciones.size
        siguiente.setMediaItem(MediaItem.fromUri(canciones[indiceEntrante].uri))
        siguiente.volume = 0f

        val velocidad = if (syncActivo) {
            velocidadSincronizada(
                canciones[indice].uri,
                canciones[indiceEntrante].uri
            )
        } else {
            null
        } ?: 1f

        siguiente.playbackParameters = PlaybackParameters(velocidad, 1f)

        siguiente.prepare()
        siguiente.play()

        mezclando = true
        inicioMezcla = SystemClock.elapsedRealtime()
        actualizarLista()
    }

    /**
     * The old principal is stopped and cleared, then reused as siguiente for the next mix.
     * Recovery runs only if sync is on and the finishing speed differs from 1 by more than 0.001.
     */
    private fun terminarMezcla() {
        if (!mezclando) return
        principal.stop()
        val entrante = canciones[indiceEntrante]
        val anterior = principal
        principal = siguiente
        siguiente = anterior
        anterior.clearMediaItems()
        principal.volume = 1f
        velocidadInicial = principal.playbackParameters.speed
        recuperando = syncActivo && abs(velocidadInicial - 1f) > 0.001f
        recuperarDesde = SystemClock.elapsedRealtime()
        indice = indiceEntrante
        indiceEntrante = -1
        mezclando = false
        titulo.text = entrante.nombre
        actualizarLista()
        cargarWave(entrante.uri)
        if (canciones.size > 1) {
            analizarBpmSiFalta(canciones[(indice + 1) % canciones.size].uri)
        }
    }

    /**
     * Rebuilds every row on each call. Rows support tap to select, long-press to drag, and drop to
     * reorder.
     */
    private fun actualizarLista() {
        lista.removeAllViews()
        canciones.forEachIndexed { i, cancion ->
            val rol = when {
                i == indice -> "REPRODUCIENDO"
                // The size check keeps a one-song list from marking its only song as both roles.
                i == (indice + 1) % canciones.size && canciones.size > 1 -> "SIGUIENTE"
                else -> ""
            }
            lista.addView(TextView(context).apply {
                text = "${i + 1}. ${cancion.nombre}${if (rol.isNotEmpty()) "\n$rol" else ""}    ≡"
                textSize = 13f
                setTextColor(if (i == indice) Color.rgb(34, 230, 220) else Color.WHITE)
                setPadding(18, 14, 12, 14)
                background = GradientDrawable().apply {
                    setColor(if (i == indice) Color.rgb(20, 54, 53) else Color.rgb(18, 38, 44))
                    cornerRadius = 10f
                }
                setOnClickListener { if (!mezclando) seleccionar(i) }
                setOnLongClickListener {
                    startDragAndDrop(ClipData.newPlainText("dj_auto_index", i.toString()), View.DragShadowBuilder(this), null, 0)
                    true
                }
                setOnDragListener { _, evento ->
                    if (evento.action == DragEvent.ACTION_DROP) {
                        // The dragged row's index travels as plain text in the ClipData.
                        val desde = evento.clipData.getItemAt(0).text.toString().toIntOrNull()
                        if (desde != null && desde in canciones.indices && desde != i && !mezclando) {
                            val actual = canciones[indice].uri
                            // removeAt followed by add moves the song. For example, dragging 0
                            // onto 2 in [A,B,C,D] gives [B,C,A,D]. indice is then re-found by URI,
                            // landing on the first match if URIs repeat.
                            canciones.add(i, canciones.removeAt(desde))
                            indice = canciones.indexOfFirst { it.uri == actual }
                            guardarLista()
                            actualizarLista()
                        }
                    }
                    true
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 5 })
        }
    }

    /**
     * The label shows the waveform's resulting zoom, truncated to an integer.
     */
    private fun cambiarZoom(valor: Float) {
        onda.setZoom(valor.coerceIn(1f, 16f))
        zoomTexto.text = "${onda.getZoom().toInt()}x"
    }

    /**
     * Minutes are not wrapped into hours. For example, 3725000 ms formats as "62:05".
     */
    private fun formato(ms: Long) = String.format("%02d:%02d", ms / 60000L, (ms / 1000L) % 60L)

    /**
     * Safe to call more than once, because destruido makes later calls return immediately. The
     * loop is removed before the players are released, so it never touches a released player.
     */
    fun cerrar() {
        if (destruido) return
        destruido = true
        handler.removeCallbacks(actualizador)
        trabajoWave?.cancel()
            trabajosBpm.values.toList().forEach { it.cancel() }
            trabajosBpm.clear()
        principal.release()
        siguiente.release()
        raiz.removeView(vista)
        onCerrar()
    }
}
