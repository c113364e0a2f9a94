/*
 * configurar wires every button, the in/out slider and the intensity bar, and must run before the
 * panel is used; liberar stops any recording and frees the player at the end. Recording runs on
 * one worker thread that loops while the volatile grabando still names its cue, so clearing that
 * field is how detenerGrabacion stops it. Trims live in SharedPreferences under 1-based keys in_N
 * and out_N, and editando picks the cue that the editor, PROBAR and GUARDAR act on. When the
 * microphone permission is missing, pedirMicrofono asks for it and permisoConcedido resumes the
 * recording.
 */
package com.zenrorex.app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import com.google.android.material.slider.RangeSlider
import java.io.File
import kotlin.concurrent.thread

/**
 * Voice panel of La Caja Sonidera ("MIC · VOZ EN VIVO"). Each of the 8 voice cues records the DJ's
 * voice from the microphone into its own WAV file; the in/out range of the take is chosen with the
 * RangeSlider, tried and saved, and pressing the cue plays the take through ProcesadorVozSonidera
 * with that cue's effect at the chosen intensity.
 */
class VozSonideraManager(
    private val activity: AppCompatActivity,
    private val handler: Handler,
    private val botonesCue: List<AppCompatButton>,
    private val botonesGrabarLimpiar: List<AppCompatButton>,
    private val txtCueEditando: TextView,
    private val txtTiempoIn: TextView,
    private val txtTiempoOut: TextView,
    private val btnProbar: AppCompatButton,
    private val btnGuardar: AppCompatButton,
    private val selectorInOut: RangeSlider,
    private val txtIntensidad: TextView,
    private val sliderIntensidad: AppCompatSeekBar,
    private val pedirMicrofono: (Int) -> Unit,
    private val tieneMicrofono: () -> Boolean,
    private val mostrarMensaje: (String) -> Unit
) {
    /**
     * One player serves all cues, so starting a recording stops whatever it is playing.
     */
    private val procesador = ProcesadorVozSonidera()
    /**
     * Holds the intensity and each cue's saved in/out range.
     */
    private val preferencias = activity.getSharedPreferences("zenrorex_voz_sonidera", Context.MODE_PRIVATE)
    private val carpeta = File(activity.filesDir, "voz_sonidera")

    // Cue being recorded (-1 none) and cue whose in/out is being edited (-1 none).
    @Volatile
    private var grabando = -1
    /**
     * Kept so detenerGrabacion can wait for the worker to finish its file.
     */
    private var hiloGrabacion: Thread? = null
    private var editando = -1

    /**
     * Ends by emptying the editor and drawing the button labels, so the panel starts with no cue
     * selected.
     */
    fun configurar() {
        botonesCue.forEachIndexed { indice, boton ->
            boton.setOnClickListener { pulsarCue(indice) }
        }
        botonesGrabarLimpiar.forEachIndexed { indice, boton ->
            boton.setOnClickListener { grabarOLimpiar(indice) }
        }
        // Any move of either thumb refreshes the IN/OUT labels.
        selectorInOut.addOnChangeListener { _, _, _ -> mostrarSeleccion() }
        btnProbar.setOnClickListener {
            // PROBAR plays the current slider range without saving it, so a trim can be tried
            // before GUARDAR.
            val (inicio, fin) = seleccionMs()
            if (editando < 0) mostrarMensaje("ZENROREX • ELIGE UNA VOZ PARA EDITAR")
            else reproducirCue(editando, inicio, fin)
        }
        btnGuardar.setOnClickListener {
            if (editando < 0) return@setOnClickListener
            val (inicio, fin) = seleccionMs()
            // Keys are 1-based: cue index 2 is saved as in_3 and out_3.
            preferencias.edit().putLong("in_${editando + 1}", inicio).putLong("out_${editando + 1}", fin).apply()
            mostrarMensaje("ZENROREX • VOZ ${editando + 1} RECORTADA ${formato(inicio)} - ${formato(fin)}")
        }
        sliderIntensidad.max = 100
        // Defaults to 80 when no intensity was ever stored; the listener is attached after this
        // line, so the initial value is not written back.
        sliderIntensidad.progress = preferencias.getInt("intensidad", 80)
        txtIntensidad.text = "INTENSIDAD PITCH ${sliderIntensidad.progress}%"
        sliderIntensidad.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                txtIntensidad.text = "INTENSIDAD PITCH $progress%"
                preferencias.edit().putInt("intensidad", progress).apply()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // With no cue, the slider spans 0 to 0.1 s and both thumbs sit at 0.
        editar(-1)
        actualizarBotones()
    }

    /**
     * The activity calls this once RECORD_AUDIO has been granted for the cue that asked.
     */
    fun permisoConcedido(cue: Int) {
        // Indices outside the cue list are ignored.
        if (cue in botonesCue.indices) iniciarGrabacion(cue)
    }

    fun permisoDenegado() {
        mostrarMensaje("ZENROREX • PERMISO DE MICRÓFONO DENEGADO")
    }

    fun liberar() {
        // The worker is stopped and joined before the player is freed.
        detenerGrabacion()
        procesador.liberar()
    }

    private fun archivoCue(indice: Int) = File(carpeta, "cue_${indice + 1}.wav")

    /**
     * Length of a take from its WAV size: 44-byte header, 44.1 kHz stereo 16-bit.
     */
    private fun duracionMs(indice: Int): Long {
        val archivo = archivoCue(indice)
        if (!archivo.exists()) return 0L
        // Each stereo 16-bit frame is 4 bytes, so a file of 44 + 176400 bytes holds 44100 frames,
        // which is 1000 ms. A file no bigger than the header gives 0.
        return ((archivo.length() - 44L).coerceAtLeast(0L) / 4L) * 1000L / FRECUENCIA
    }

    private fun pulsarCue(indice: Int) {
        // Cues cannot be played during a recording, and a cue with an empty or missing take is
        // refused.
        if (grabando >= 0) {
            mostrarMensaje("ZENROREX • DETÉN LA GRABACIÓN PRIMERO")
            return
        }
        if (duracionMs(indice) <= 0L) {
            mostrarMensaje("ZENROREX • VOZ ${indice + 1} SIN GRABAR")
            return
        }
        editar(indice)
        // A cue with no saved out point passes Long.MAX_VALUE as its end.
        reproducirCue(
            indice,
            preferencias.getLong("in_${indice + 1}", 0L),
            preferencias.getLong("out_${indice + 1}", Long.MAX_VALUE)
        )
    }

    private fun grabarOLimpiar(indice: Int) {
        // The branch order matters: the cue being recorded stops, another cue's recording blocks,
        // an existing take is deleted rather than overwritten, and only then does recording start
        // or permission get requested.
        when {
            grabando == indice -> detenerGrabacion()
            grabando >= 0 -> mostrarMensaje("ZENROREX • YA SE ESTÁ GRABANDO VOZ ${grabando + 1}")
            archivoCue(indice).exists() -> {
                archivoCue(indice).delete()
                // Its trim is dropped with the file, so a later take starts untrimmed.
                preferencias.edit().remove("in_${indice + 1}").remove("out_${indice + 1}").apply()
                if (editando == indice) editar(-1)
                actualizarBotones()
                mostrarMensaje("ZENROREX • VOZ ${indice + 1} BORRADA")
            }
            tieneMicrofono() -> iniciarGrabacion(indice)
            else -> pedirMicrofono(indice)
        }
    }

    /**
     * Records mono 16-bit from the microphone on a worker thread; each block is written as
     * stereo to the cue's WAV until detenerGrabacion.
     */
    private fun iniciarGrabacion(indice: Int) {
        if (grabando >= 0) return
        // The buffer holds at least one full read block of BLOQUE 16-bit samples, which is BLOQUE
        // * 2 bytes.
        val tamano = AudioRecord.getMinBufferSize(FRECUENCIA, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(BLOQUE * 2)
        val grabadora = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, FRECUENCIA, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tamano)
        } catch (_: Exception) {
            null
        }
        // A recorder that failed to open is released, and no state changes.
        if (grabadora == null || grabadora.state != AudioRecord.STATE_INITIALIZED) {
            grabadora?.release()
            mostrarMensaje("ZENROREX • NO SE PUDO ABRIR EL MICRÓFONO")
            return
        }
        procesador.detener()
        val exportador = ExportadorMezclaSonidera(archivoCue(indice), FRECUENCIA)
        // A new take replaces the old one, so its trim is cleared.
        preferencias.edit().remove("in_${indice + 1}").remove("out_${indice + 1}").apply()
        // Set before the thread starts, so the loop condition holds on its first check.
        grabando = indice
        grabadora.startRecording()
        hiloGrabacion = thread(name = "ZenroRex-Voz-Grabar") {
            val mono = ShortArray(BLOQUE)
            val estereo = ShortArray(BLOQUE * 2)
            try {
                // The loop ends once grabando no longer equals this cue.
                while (grabando == indice) {
                    val leidos = grabadora.read(mono, 0, mono.size)
                    // A negative read is an error code and ends the take.
                    if (leidos < 0) break
                    for (i in 0 until leidos) {
                        // Each mono sample is copied to both channels, so 2048 mono samples fill
                        // 4096 stereo slots.
                        estereo[2 * i] = mono[i]
                        estereo[2 * i + 1] = mono[i]
                    }
                    if (leidos > 0) exportador.escribir(estereo, leidos)
                }
            } catch (_: Exception) {
            } finally {
                // stop may throw; runCatching makes sure release and close still run.
                runCatching { grabadora.stop() }
                grabadora.release()
                exportador.close()
            }
        }
        actualizarBotones()
        mostrarMensaje("ZENROREX • GRABANDO VOZ ${indice + 1}")
    }

    private fun detenerGrabacion() {
        val indice = grabando
        if (indice < 0) return
        grabando = -1
        // The worker leaves after its current read and closes the WAV header.
        hiloGrabacion?.join(2_000L)
        hiloGrabacion = null
        actualizarBotones()
        // An empty take is deleted, so the cue shows as not recorded again.
        if (duracionMs(indice) > 0L) {
            editar(indice)
            mostrarMensaje("ZENROREX • VOZ ${indice + 1} GRABADA ${formato(duracionMs(indice))}")
        } else {
            archivoCue(indice).delete()
            mostrarMensaje("ZENROREX • VOZ ${indice + 1} VACÍA")
        }
    }

    /**
     * Shows the take of the cue in the in/out editor, with its saved range.
     */
    private fun editar(indice: Int) {
        editando = indice
        // With no cue, the total is 0.
        val total = if (indice >= 0) duracionMs(indice) else 0L
        // Keeps the slider's upper bound above zero even for an empty editor: a 40 ms take still
        // gets a 0.1 s range.
        val segundos = (total / 1000f).coerceAtLeast(0.1f)
        val inicio = if (indice >= 0) preferencias.getLong("in_${indice + 1}", 0L) else 0L
        // A missing out point defaults to the full take length.
        val fin = if (indice >= 0) preferencias.getLong("out_${indice + 1}", total) else 0L
        // The bounds are set before the values, and each value is clamped into them and sorted.
        // For a 2500 ms take with a saved in of 3000 ms, the in thumb lands at 2.5 s.
        selectorInOut.valueFrom = 0f
        selectorInOut.valueTo = segundos
        selectorInOut.values = listOf(
            (inicio / 1000f).coerceIn(0f, segundos),
            (fin.coerceAtMost(total) / 1000f).coerceIn(0f, segundos)
        ).sorted()
        // EFECTOS is indexed by cue, in the same order as the branches of reproducirCue.
        txtCueEditando.text = if (indice >= 0) "EDITANDO: VOZ ${indice + 1} · ${EFECTOS[indice]}" else "EDITANDO: —"
        mostrarSeleccion()
    }

    /**
     * Seconds become truncated milliseconds: 1.2345 s gives 1234 ms.
     */
    private fun seleccionMs(): List<Long> = selectorInOut.values.map { (it * 1000f).toLong() }.sorted()

    private fun mostrarSeleccion() {
        val (inicio, fin) = seleccionMs()
        txtTiempoIn.text = "IN ${formato(inicio)}"
        txtTiempoOut.text = "OUT ${formato(fin)}"
    }

    private fun reproducirCue(indice: Int, inicioMs: Long, finMs: Long) {
        val archivo = archivoCue(indice)
        // Progress 0..100 becomes 0..1; 80 gives 0.8.
        val intensidad = sliderIntensidad.progress / 100f
        // The failure message is posted through handler instead of being shown directly.
        val alFallar: () -> Unit = {
            handler.post { mostrarMensaje("ZENROREX • NO SE PUDO REPRODUCIR VOZ ${indice + 1}") }
        }
        // Indices 0 to 6 each pick one effect; 7 and any other index fall to the long echo.
        when (indice) {
            0 -> procesador.reproducirPitchAscendente(archivo, inicioMs, finMs, intensidad, alFallar)
            1 -> procesador.reproducirPitchDescendente(archivo, inicioMs, finMs, intensidad, alFallar)
            2 -> procesador.reproducirPitchSubeBaja(archivo, inicioMs, finMs, intensidad, alFallar)
            3 -> procesador.reproducirEchoSonidero(archivo, inicioMs, finMs, intensidad, alFallar)
            4 -> procesador.reproducirReverbSalon(archivo, inicioMs, finMs, intensidad, alFallar)
            5 -> procesador.reproducirRobotMetalico(archivo, inicioMs, finMs, intensidad, alFallar)
            6 -> procesador.reproducirRadioTelefono(archivo, inicioMs, finMs, intensidad, alFallar)
            else -> procesador.reproducirEchoLargo(archivo, inicioMs, finMs, intensidad, alFallar)
        }
        mostrarMensaje("ZENROREX • VOZ ${indice + 1} · ${EFECTOS[indice]}")
    }

    private fun actualizarBotones() {
        botonesCue.forEachIndexed { indice, boton ->
            val grabada = archivoCue(indice).exists() && grabando != indice
            boton.text = "VOZ ${indice + 1} ${if (grabada) "◆" else "◇"}"
            boton.alpha = if (grabada) 1f else 0.6f
        }
        botonesGrabarLimpiar.forEachIndexed { indice, boton ->
            boton.text = when {
                grabando == indice -> "■ PARAR"
                archivoCue(indice).exists() -> "BORRAR"
                else -> "● REC"
            }
        }
    }

    /**
     * 1234 ms gives "00:01.2".
     */
    private fun formato(ms: Long) = String.format("%02d:%02d.%d", ms / 60_000L, (ms / 1000L) % 60L, (ms / 100L) % 10L)

    private companion object {
        // Used both to open the recorder and to turn file sizes into durations.
        const val FRECUENCIA = 44_100
        const val BLOQUE = 2_048
        val EFECTOS = listOf(
            "PITCH SUBE", "PITCH BAJA", "PITCH SUBE-BAJA", "ECO SONIDERO",
            "REVERB SALÓN", "ROBOT METÁLICO", "RADIO TELÉFONO", "ECO LARGO"
        )
    }
}
