/*
 * Plays a section of an audio file through an AudioTrack with one of several voice effects: echo,
 * hall reverb, ring-modulated robot, band-limited radio, long echo, or a pitch that glides across
 * the clip. Every public call increments the shared generacion counter, stops the current track
 * and starts a worker thread. That thread decodes the file to interleaved 16-bit PCM, trims it to
 * the requested milliseconds, transforms it and streams it in blocks. Workers compare their
 * captured generation with the field between steps and before each block, so a newer call or
 * detener() makes older workers quit. The audioTrack field holds the track that is playing so
 * another thread can halt it, and volumenMicCue is read again for every block written.
 */
package com.zenrorex.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.PlaybackParams
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no Context and no resources between plays other than the track that is currently sounding.
 * One instance drives at most one audible track at a time, because each new play stops the
 * previous one.
 */
class ProcesadorVozSonidera {
    /**
     * Decoded audio as interleaved signed 16-bit samples. For stereo, even indices are the first
     * channel and odd indices the second, so samples.size counts samples across all channels, not
     * frames.
     */
    private data class PcmAudio(
        val samples: ShortArray,
        val sampleRate: Int,
        val channelCount: Int
    )

    // Cada reproducción nueva incrementa la generación; los hilos de generaciones anteriores se detienen solos.
    @Volatile
    private var generacion = 0
    /**
     * Track that is currently streaming. A playback method sets it once its track is built, and
     * that method or detenerAudioActual clears it; it is volatile so the stopping thread sees the
     * worker's assignment.
     */
    @Volatile
    private var audioTrack: AudioTrack? = null
    /**
     * Gain applied to each block as it is written, clamped to 0..3: 0 mutes and 3 triples the
     * level. Because it is read per block, a change is heard within one block of the current
     * playback.
     */
    @Volatile
    var volumenMicCue: Float = 1f
        set(value) {
            field = value.coerceIn(0f, 3f)
        }

    /**
     * Trims the clip, adds two echo taps and plays the result at normal pitch. Incrementing
     * generacion before stopping the old track means any worker still decoding sees a mismatch and
     * returns. A failure calls alFallar on the worker thread, and only while this call is still
     * the newest one.
     */
    fun reproducirEchoSonidero(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        val miGeneracion = ++generacion
        detenerAudioActual()

        thread(name = "ZenroRex-Echo-Cue4") {
            try {
                val audioDecodificado = decodificarA16BitPcm(archivo)
                // Decoding can take a long time, so this check drops the result if another play or
                // detener() happened meanwhile.
                if (miGeneracion != generacion) return@thread
                val recortado = recortarPcm(audioDecodificado, inicioMs, finMs)
                // Empty trimmed audio passes through crearEchoSonidero unchanged, so playback then
                // writes nothing.
                val procesado = crearEchoSonidero(recortado, intensidad)
                if (miGeneracion != generacion) return@thread
                reproducirPcm(procesado, miGeneracion)
            } catch (_: Exception) {
                if (miGeneracion == generacion) {
                    // Runs on the background thread, so callers that touch UI have to switch
                    // threads themselves.
                    alFallar()
                }
            }
        }
    }

    /**
     * Plays the trimmed clip unchanged in content while the track's pitch rises across it, as
     * computed in reproducirPcmConPitchAscendente. An empty trim is raised as an error so that
     * alFallar runs.
     */
    fun reproducirPitchAscendente(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        val miGeneracion = ++generacion
        detenerAudioActual()

        thread(name = "ZenroRex-Pitch-Cue1") {
            try {
                val audioDecodificado = decodificarA16BitPcm(archivo)
                if (miGeneracion != generacion) return@thread
                val audio = recortarPcm(audioDecodificado, inicioMs, finMs)
                // error() throws IllegalStateException, and the catch below turns it into an
                // alFallar call.
                if (audio.samples.isEmpty()) error("Audio vacío")
                if (miGeneracion != generacion) return@thread
                reproducirPcmConPitchAscendente(audio, miGeneracion, intensidad)
            } catch (_: Exception) {
                if (miGeneracion == generacion) {
                    alFallar()
                }
            }
        }
    }

    /**
     * Pitch falls linearly from 1 + 0.8·f to 1 - 0.45·f, where f is intensidad clamped to 0..1.
     * With the default 0.8 it goes from 1.64 at the start to 0.64 at the end; with 0 it stays at
     * 1.
     */
    fun reproducirPitchDescendente(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        val factor = intensidad.coerceIn(0f, 1f)
        val inicio = 1f + 0.8f * factor
        val fin = 1f - 0.45f * factor
        // The lambda receives playback progress from 0 to 1 and is evaluated once per written
        // block.
        reproducirConCurvaPitch(
            archivo = archivo,
            inicioMs = inicioMs,
            finMs = finMs,
            pitchParaProgreso = { progreso -> inicio + (fin - inicio) * progreso },
            alFallar = alFallar
        )
    }

    /**
     * Adds a softer echo, at 0.65 of intensidad, then plays with a triangular pitch curve: low at
     * the start, high at the midpoint and low again at the end.
     */
    fun reproducirPitchSubeBaja(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        val miGeneracion = ++generacion
        detenerAudioActual()

        thread(name = "ZenroRex-Pitch-Echo-Cue3") {
            try {
                val audioDecodificado = decodificarA16BitPcm(archivo)
                if (miGeneracion != generacion) return@thread
                // Example: intensidad 0.8 gives an echo intensity of 0.52, so the echo gains
                // become 0.62·0.52 ≈ 0.32 and 0.34·0.52 ≈ 0.18.
                val audioConEco = crearEchoSonidero(
                    recortarPcm(audioDecodificado, inicioMs, finMs),
                    (0.65f * intensidad).coerceIn(0f, 1f)
                )
                if (miGeneracion != generacion) return@thread

                // With intensidad 0.8, bajo is 0.64 and alto is 1.64.
                val factor = intensidad.coerceIn(0f, 1f)
                val bajo = 1f - 0.45f * factor
                val alto = 1f + 0.8f * factor
                reproducirPcmConCurvaPitch(audioConEco, miGeneracion) { progreso ->
                    if (progreso <= 0.5f) {
                        bajo + (alto - bajo) * (progreso / 0.5f)
                    } else {
                        alto + (bajo - alto) * ((progreso - 0.5f) / 0.5f)
                    }
                }
            } catch (_: Exception) {
                if (miGeneracion == generacion) {
                    alFallar()
                }
            }
        }
    }

    /**
     * Shared runner for pitch curves given as a function of progress. It uses the same generation
     * checks as the other entry points, and an empty trim is raised as an error so that alFallar
     * runs.
     */
    private fun reproducirConCurvaPitch(
        archivo: File,
        inicioMs: Long,
        finMs: Long,
        pitchParaProgreso: (Float) -> Float,
        alFallar: () -> Unit
    ) {
        val miGeneracion = ++generacion
        detenerAudioActual()

        thread(name = "ZenroRex-Pitch-Variable") {
            try {
                val audioDecodificado = decodificarA16BitPcm(archivo)
                if (miGeneracion != generacion) return@thread
                val audio = recortarPcm(audioDecodificado, inicioMs, finMs)
                if (audio.samples.isEmpty()) error("Audio vacío")
                if (miGeneracion != generacion) return@thread
                reproducirPcmConCurvaPitch(audio, miGeneracion, pitchParaProgreso)
            } catch (_: Exception) {
                if (miGeneracion == generacion) {
                    alFallar()
                }
            }
        }
    }

    /**
     * Hall reverb built from four fixed delay taps, played at normal pitch; see crearReverbSalon
     * for the taps and tail length.
     */
    fun reproducirReverbSalon(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        reproducirEfectoPcm(archivo, inicioMs, finMs, "ZenroRex-Reverb-Cue5", alFallar) { audio ->
            crearReverbSalon(audio, intensidad)
        }
    }

    /**
     * Ring-modulated voice whose modulation frequency grows with intensidad; see
     * crearRobotMetalico.
     */
    fun reproducirRobotMetalico(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        reproducirEfectoPcm(archivo, inicioMs, finMs, "ZenroRex-Robot-Cue6", alFallar) { audio ->
            crearRobotMetalico(audio, intensidad)
        }
    }

    /**
     * Voice band-limited to roughly 420–3,200 Hz and mixed with the dry signal by intensidad; see
     * crearRadioTelefono.
     */
    fun reproducirRadioTelefono(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        reproducirEfectoPcm(archivo, inicioMs, finMs, "ZenroRex-Radio-Cue7", alFallar) { audio ->
            crearRadioTelefono(audio, intensidad)
        }
    }

    /**
     * Four spaced repeats with decaying gains, extending the clip by 1.44 s; see crearEchoLargo.
     */
    fun reproducirEchoLargo(
        archivo: File,
        inicioMs: Long = 0L,
        finMs: Long = Long.MAX_VALUE,
        intensidad: Float = 0.8f,
        alFallar: () -> Unit
    ) {
        reproducirEfectoPcm(archivo, inicioMs, finMs, "ZenroRex-EchoLargo-Cue8", alFallar) { audio ->
            crearEchoLargo(audio, intensidad)
        }
    }

    /**
     * Common worker for effects that transform the PCM up front and then play at normal pitch:
     * decode, check generation, trim, apply efecto, check again, stream. alFallar runs only if no
     * newer play or stop has happened since, so a superseded failure stays silent.
     */
    private fun reproducirEfectoPcm(
        archivo: File,
        inicioMs: Long,
        finMs: Long,
        nombreHilo: String,
        alFallar: () -> Unit,
        efecto: (PcmAudio) -> PcmAudio
    ) {
        val miGeneracion = ++generacion
        detenerAudioActual()

        thread(name = nombreHilo) {
            try {
                val audioDecodificado = decodificarA16BitPcm(archivo)
                if (miGeneracion != generacion) return@thread
                val procesado = efecto(recortarPcm(audioDecodificado, inicioMs, finMs))
                if (miGeneracion != generacion) return@thread
                reproducirPcm(procesado, miGeneracion)
            } catch (_: Exception) {
                if (miGeneracion == generacion) {
                    alFallar()
                }
            }
        }
    }

    /**
     * Incrementing the generation makes every running worker skip playback or stop before its next
     * block. detenerAudioActual halts the track that is sounding right now.
     */
    fun detener() {
        generacion++
        detenerAudioActual()
    }

    /**
     * No resources are held beyond the current track, so releasing is the same as stopping, and
     * the instance can still play afterwards.
     */
    fun liberar() {
        detener()
    }

    /**
     * Decodes the first audio track of the file to 16-bit PCM held in memory. The sample rate and
     * channel count come from the decoder's output format when it reports one, since that can
     * differ from the container's values. The whole clip is buffered, so memory grows with file
     * length: one minute of 44.1 kHz stereo is about 10.6 MB, held twice while converting.
     */
    private fun decodificarA16BitPcm(archivo: File): PcmAudio {
        val extractor = MediaExtractor()
        extractor.setDataSource(archivo.absolutePath)

        var trackIndex = -1
        var formato: MediaFormat? = null
        for (index in 0 until extractor.trackCount) {
            val candidato = extractor.getTrackFormat(index)
            // Only the first track whose MIME type starts with audio/ is used; video tracks and
            // later audio tracks are ignored.
            if (candidato.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                trackIndex = index
                formato = candidato
                break
            }
        }

        // The extractor is released here because this early exit comes before the try/finally
        // below.
        if (trackIndex < 0 || formato == null) {
            extractor.release()
            error("No hay pista de audio")
        }

        extractor.selectTrack(trackIndex)
        val mime = formato.getString(MediaFormat.KEY_MIME)
            ?: error("Audio sin MIME")
        val decoder = runCatching { MediaCodec.createDecoderByType(mime) }
            .onFailure { extractor.release() }.getOrThrow()

        val salidaBytes = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        var finalEntrada = false
        var finalSalida = false
        // Initial values come from the container and are replaced below if the decoder announces a
        // different output format.
        var sampleRate = 0
        var channelCount = 0

        try {
            decoder.configure(formato, null, null, 0)
            decoder.start()
            sampleRate = formato.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channelCount = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Each pass feeds input and drains output, each with a 10 ms timeout. The loop ends
            // only when the decoder emits a buffer flagged as end of stream.
            while (!finalSalida) {
                if (!finalEntrada) {
                    val inputIndex = decoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            // A negative size means the extractor has no more samples. An empty
                            // buffer carrying the end-of-stream flag then tells the decoder to
                            // flush.
                            val tamano = extractor.readSampleData(inputBuffer, 0)
                            if (tamano < 0) {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                finalEntrada = true
                            } else {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    tamano,
                                    extractor.sampleTime,
                                    0
                                )
                                // Advance only after queuing, so the sample time passed above
                                // belongs to the data that was just read.
                                extractor.advance()
                            }
                        }
                    }
                }

                when (val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)) {
                    // Only the keys present in the new output format are taken; missing ones keep
                    // the container values.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val formatoSalida = decoder.outputFormat
                        if (formatoSalida.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampleRate = formatoSalida.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        }
                        if (formatoSalida.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channelCount = formatoSalida.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                    }
                    // No output is ready yet, so loop again and try to feed more input.
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> {
                        // Other negative codes are ignored and the loop continues.
                        if (outputIndex >= 0) {
                            val outputBuffer = decoder.getOutputBuffer(outputIndex)
                            if (outputBuffer != null && info.size > 0) {
                                // Position and limit restrict the read to the valid region that
                                // info describes.
                                outputBuffer.position(info.offset)
                                outputBuffer.limit(info.offset + info.size)
                                val chunk = ByteArray(info.size)
                                outputBuffer.get(chunk)
                                salidaBytes.write(chunk)
                            }

                            // Every dequeued output buffer has to be returned, including an empty
                            // one that carries only the end-of-stream flag, or the decoder runs
                            // out of buffers.
                            decoder.releaseOutputBuffer(outputIndex, false)
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                finalSalida = true
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on success and on any exception thrown inside the set-up or the loop; stop throws
            // on a decoder that never started.
            runCatching { decoder.stop() }
            decoder.release()
            extractor.release()
        }

        // Decoder output is read as little-endian 16-bit samples. A trailing odd byte, if any, is
        // left out of the short view.
        val shorts = ByteBuffer.wrap(salidaBytes.toByteArray())
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        val samples = ShortArray(shorts.remaining())
        shorts.get(samples)
        return PcmAudio(samples, sampleRate, channelCount)
    }

    /**
     * Cuts the clip to inicioMs..finMs, where finMs of Long.MAX_VALUE means the end of the clip.
     * Positions use the exact rate, samples across all channels per second: 44,100 Hz stereo
     * gives 88.2 samples per millisecond.
     */
    private fun recortarPcm(audio: PcmAudio, inicioMs: Long, finMs: Long): PcmAudio {
        if (audio.samples.isEmpty()) return audio
        val muestrasPorSegundo = audio.sampleRate.toLong() * audio.channelCount
        val muestrasPorMs = muestrasPorSegundo / 1_000L
        // The per-ms rate truncates to 0 when sampleRate·channelCount is below 1,000; the clip is
        // then returned whole.
        if (muestrasPorMs <= 0L) return audio
        val duracionMs = audio.samples.size * 1_000L / muestrasPorSegundo
        val inicio = inicioMs.coerceIn(0L, duracionMs)
        // Both bounds are clamped into the clip, and fin is never placed before inicio.
        val fin = (if (finMs == Long.MAX_VALUE) duracionMs else finMs).coerceIn(inicio, duracionMs)
        // An empty or inverted range returns the whole clip rather than silence.
        if (fin <= inicio) return audio

        // Example: 48,000 Hz stereo gives 96 samples per ms, so inicioMs 1,500 and finMs 2,000
        // become indices 144,000 and 192,000.
        val inicioIndex = (inicio * muestrasPorSegundo / 1_000L).coerceIn(0L, audio.samples.size.toLong()).toInt()
        val finIndex = (fin * muestrasPorSegundo / 1_000L).coerceIn(0L, audio.samples.size.toLong()).toInt()
        val channels = audio.channelCount.coerceAtLeast(1)
        // Rounding down to a multiple of the channel count keeps each cut on a frame boundary, so
        // the left and right samples do not trade places.
        val inicioAlineado = inicioIndex - (inicioIndex % channels)
        val finAlineado = finIndex - (finIndex % channels)
        if (finAlineado <= inicioAlineado) return audio

        return PcmAudio(
            samples = audio.samples.copyOfRange(inicioAlineado, finAlineado),
            sampleRate = audio.sampleRate,
            channelCount = audio.channelCount
        )
    }

    private fun crearStutterCorto(audio: PcmAudio): PcmAudio {
        if (audio.samples.isEmpty()) return audio

        val channels = audio.channelCount.coerceAtLeast(1)
        val muestrasPorMs = audio.sampleRate.toLong() * channels / 1_000L
        if (muestrasPorMs <= 0L) return audio
        val duracionMs = audio.samples.size / muestrasPorMs
        fun extraerBloque(inicioMs: Long, duracionBloqueMs: Long): ShortArray {
            val inicioIndex = (inicioMs * muestrasPorMs)
                .coerceIn(0L, audio.samples.size.toLong()).toInt()
            val finIndex = ((inicioMs + duracionBloqueMs) * muestrasPorMs)
                .coerceIn(0L, audio.samples.size.toLong()).toInt()
            val inicioAlineado = inicioIndex - (inicioIndex % channels)
            val finAlineado = finIndex - (finIndex % channels)
            return if (finAlineado <= inicioAlineado) {
                ShortArray(0)
            } else {
                audio.samples.copyOfRange(inicioAlineado, finAlineado)
            }
        }

        data class Golpe(
            val inicioProporcion: Double,
            val duracionMs: Long,
            val repeticiones: Int
        )

        val golpes = listOf(
            Golpe(0.00, 115L, 3),
            Golpe(0.30, 170L, 2),
            Golpe(0.58, 125L, 2),
            Golpe(0.76, 135L, 2)
        )
        val bloques = mutableListOf<ShortArray>()
        var totalColas = 0
        golpes.forEach { golpe ->
            val inicioMs = (duracionMs * golpe.inicioProporcion).toLong()
            val bloque = extraerBloque(inicioMs, golpe.duracionMs)
            if (bloque.isEmpty()) return@forEach
            repeat(golpe.repeticiones) {
                bloques.add(bloque)
                totalColas += bloque.size
            }
        }
        val salida = ShortArray(totalColas + audio.samples.size)
        var indice = 0

        bloques.forEach { bloque ->
            System.arraycopy(bloque, 0, salida, indice, bloque.size)
            indice += bloque.size
        }

        System.arraycopy(audio.samples, 0, salida, indice, audio.samples.size)
        aplicarFadeCorto(salida, audio.sampleRate, audio.channelCount)
        return PcmAudio(salida, audio.sampleRate, audio.channelCount)
    }

    /**
     * Adds four delayed, decaying copies of the input at 55, 93, 137 and 181 ms, with gains 0.34
     * to 0.12 scaled by intensidad. The output is extended by 181 ms so the longest tap finishes.
     * Taps read only the dry input, never earlier output, so there is no feedback and the tail
     * ends exactly at the extended length.
     */
    private fun crearReverbSalon(audio: PcmAudio, intensidad: Float): PcmAudio {
        if (audio.samples.isEmpty()) return audio
        val factor = intensidad.coerceIn(0f, 1f)
        if (factor <= 0f) return audio

        val channels = audio.channelCount.coerceAtLeast(1)
        val retardosMs = intArrayOf(55, 93, 137, 181)
        val ganancias = floatArrayOf(0.34f, 0.25f, 0.18f, 0.12f)
        val retardoFinalMs = 181
        // retardoFinalMs has to match the largest entry in retardosMs, or the last tap is cut off
        // or followed by silence. At 44,100 Hz stereo: 7,982 frames times 2 = 15,964 extra
        // samples.
        val colaSamples = (audio.sampleRate * (retardoFinalMs / 1000f)).toInt() * channels
        val salida = ShortArray(audio.samples.size + colaSamples)

        for (index in salida.indices) {
            var mezcla = if (index < audio.samples.size) audio.samples[index].toFloat() else 0f
            retardosMs.forEachIndexed { retardoIndex, retardoMs ->
                val origen = index - (audio.sampleRate * (retardoMs / 1000f)).toInt() * channels
                if (origen >= 0 && origen < audio.samples.size) {
                    mezcla += audio.samples[origen] * ganancias[retardoIndex] * factor
                }
            }
            // The sum is clamped to the 16-bit range, so loud input plus taps saturates instead of
            // wrapping around.
            salida[index] = mezcla.toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }

        return PcmAudio(
            salida,
            audio.sampleRate,
            audio.channelCount
        ).also { aplicarFadeCorto(it.samples, it.sampleRate, it.channelCount) }
    }

    /**
     * Ring modulation: each sample is multiplied by a sine at 72 + 58·intensidad Hz (118.4 Hz at
     * 0.8) and mixed with a reduced dry signal. At intensidad 1 the output is 0.28 of the dry
     * signal plus 0.95 of the modulated one.
     */
    private fun crearRobotMetalico(audio: PcmAudio, intensidad: Float): PcmAudio {
        if (audio.samples.isEmpty()) return audio
        val factor = intensidad.coerceIn(0f, 1f)
        if (factor <= 0f) return audio

        val salida = ShortArray(audio.samples.size)
        val channels = audio.channelCount.coerceAtLeast(1)
        val frecuencia = 72f + 58f * factor
        audio.samples.forEachIndexed { index, sampleOriginal ->
            val cuadro = index / channels
            val modulador = Math.sin(
                2.0 * Math.PI * frecuencia * cuadro / audio.sampleRate
            ).toFloat()
            val original = sampleOriginal.toFloat()
            val mezcla = original * (1f - 0.72f * factor) +
                original * modulador * (0.95f * factor)
            salida[index] = mezcla.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        aplicarFadeCorto(salida, audio.sampleRate, audio.channelCount)
        return PcmAudio(salida, audio.sampleRate, audio.channelCount)
    }

    /**
     * Band-limits the voice like a telephone: a first-order high-pass at 420 Hz followed by a
     * first-order low-pass at 3,200 Hz. The result is amplified by 1.15 + 0.9·intensidad, clipped
     * at ±24,000 and crossfaded with the dry signal by intensidad.
     */
    private fun crearRadioTelefono(audio: PcmAudio, intensidad: Float): PcmAudio {
        if (audio.samples.isEmpty()) return audio
        val factor = intensidad.coerceIn(0f, 1f)
        if (factor <= 0f) return audio

        val salida = ShortArray(audio.samples.size)
        val canales = audio.channelCount.coerceAtLeast(1)
        // Filter state is kept per channel and indexed by sample index modulo the channel count,
        // so interleaved channels do not mix into each other's history.
        val previoX = FloatArray(canales)
        val previoY = FloatArray(canales)
        val previoBajoX = FloatArray(canales)
        val frecuenciaAlta = 420.0
        val frecuenciaBaja = 3_200.0
        val periodo = 1.0 / audio.sampleRate
        val altaRc = 1.0 / (2.0 * Math.PI * frecuenciaAlta)
        val bajaRc = 1.0 / (2.0 * Math.PI * frecuenciaBaja)
        // At 44,100 Hz the high-pass alpha is about 0.943 and the low-pass alpha is about 0.313.
        val altaAlpha = (altaRc / (altaRc + periodo)).toFloat()
        val bajaAlpha = (periodo / (bajaRc + periodo)).toFloat()

        audio.samples.forEachIndexed { index, sampleOriginal ->
            val canal = index % canales
            val entrada = sampleOriginal.toFloat()
            // High-pass difference equation y[n] = alpha·(y[n-1] + x[n] - x[n-1]); previoX and
            // previoY are updated only after it is computed.
            val salidaAlta =
                (previoY[canal] + entrada - previoX[canal]) * altaAlpha
            previoX[canal] = entrada
            previoY[canal] = salidaAlta
            // The low-pass is exponential smoothing of the high-passed signal, and previoBajoX
            // serves as both its state and its output.
            previoBajoX[canal] =
                previoBajoX[canal] + bajaAlpha * (salidaAlta - previoBajoX[canal])
            // With intensidad 0.8 the gain is 1.87, so loud passages reach the ±24,000 clip.
            val telefono = (previoBajoX[canal] * (1.15f + 0.9f * factor))
                .coerceIn(-24_000f, 24_000f)
            val mezcla = entrada * (1f - factor) + telefono * factor
            salida[index] = mezcla
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }

        aplicarFadeCorto(salida, audio.sampleRate, audio.channelCount)
        return PcmAudio(salida, audio.sampleRate, audio.channelCount)
    }

    /**
     * Four repeats spaced 360 ms apart, with gains 0.62, 0.44, 0.30 and 0.18 scaled by intensidad,
     * each fed only from the dry input. The output grows by four delays, 1.44 s, so the last
     * repeat completes.
     */
    private fun crearEchoLargo(audio: PcmAudio, intensidad: Float): PcmAudio {
        if (audio.samples.isEmpty()) return audio
        val factor = intensidad.coerceIn(0f, 1f)
        if (factor <= 0f) return audio

        val channels = audio.channelCount.coerceAtLeast(1)
        val retardoMs = 360
        val repeticiones = 4
        // At 44,100 Hz this is 15,876 frames per delay. coerceAtLeast(1) keeps the delay above
        // zero at very low rates, before the result is multiplied by channels.
        val retardoSamples = (audio.sampleRate * (retardoMs / 1000f)).toInt().coerceAtLeast(1) * channels
        val salida = ShortArray(audio.samples.size + retardoSamples * repeticiones)
        val ganancias = floatArrayOf(0.62f, 0.44f, 0.30f, 0.18f)

        for (index in salida.indices) {
            var mezcla = if (index < audio.samples.size) audio.samples[index].toFloat() else 0f
            // ganancias has exactly repeticiones entries, so changing one requires changing the
            // other.
            for (eco in 1..repeticiones) {
                val origen = index - retardoSamples * eco
                if (origen >= 0 && origen < audio.samples.size) {
                    mezcla += audio.samples[origen] * ganancias[eco - 1] * factor
                }
            }
            salida[index] = mezcla.toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }

        aplicarFadeCorto(salida, audio.sampleRate, audio.channelCount)
        return PcmAudio(salida, audio.sampleRate, audio.channelCount)
    }

    /**
     * Two echo taps at 180 ms and 360 ms, with gains 0.62 and 0.34 scaled by intensidad, both read
     * from the dry input. The first loop mixes dry signal and echoes over the original length; the
     * second fills a tail two delays long, where only echoes sound.
     */
    private fun crearEchoSonidero(audio: PcmAudio, intensidad: Float): PcmAudio {
        if (audio.samples.isEmpty()) return audio
        val factor = intensidad.coerceIn(0f, 1f)
        if (factor <= 0f) return audio

        val canales = audio.channelCount.coerceAtLeast(1)
        val retardoMs = 180
        // At 44,100 Hz stereo: 7,938 frames times 2 = 15,876 samples per delay, so the tail adds
        // 31,752 samples.
        val retardoSamples = (audio.sampleRate * (retardoMs / 1000f)).toInt().coerceAtLeast(1) * canales
        val colaSamples = retardoSamples * 2
        val salida = ShortArray(audio.samples.size + colaSamples)

        for (index in audio.samples.indices) {
            var mezcla = audio.samples[index].toFloat()
            val primerEco = index - retardoSamples
            if (primerEco in audio.samples.indices) {
                mezcla += audio.samples[primerEco] * (0.62f * factor)
            }
            val segundoEco = index - retardoSamples * 2
            if (segundoEco in audio.samples.indices) {
                mezcla += audio.samples[segundoEco] * (0.34f * factor)
            }
            salida[index] = mezcla.toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }

        for (index in audio.samples.size until salida.size) {
            var mezcla = 0f
            val primerEco = index - retardoSamples
            if (primerEco in audio.samples.indices) {
                mezcla += audio.samples[primerEco] * (0.62f * factor)
            }
            val segundoEco = index - retardoSamples * 2
            if (segundoEco in audio.samples.indices) {
                mezcla += audio.samples[segundoEco] * (0.34f * factor)
            }
            salida[index] = mezcla.toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }

        return PcmAudio(salida, audio.sampleRate, audio.channelCount)
            .also { aplicarFadeCorto(it.samples, it.sampleRate, it.channelCount) }
    }

    /**
     * Applies a linear fade-in and fade-out of about 4 ms in place at both ends, to soften the
     * start and end of the cut clip. The length counts interleaved samples and is capped at half
     * the array so the two ramps never overlap.
     */
    private fun aplicarFadeCorto(samples: ShortArray, sampleRate: Int, channelCount: Int) {
        if (samples.isEmpty()) return
        val channels = channelCount.coerceAtLeast(1)
        // Example: 44,100 Hz stereo gives 352 samples, which is 176 frames. For tiny clips, the
        // floor of one frame's worth of samples and the cap of half the array take over.
        val fadeSamples = (sampleRate * channels * 0.004).toInt()
            .coerceAtLeast(channels)
            .coerceAtMost(samples.size / 2)
        if (fadeSamples <= 0) return

        for (index in 0 until fadeSamples) {
            // The factor rises from 0 toward 1 and is applied both to index from the start and to
            // lastIndex - index from the end, so both outer samples become silent.
            val factor = index.toFloat() / fadeSamples.toFloat()
            samples[index] = (samples[index] * factor)
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            val finIndex = samples.lastIndex - index
            samples[finIndex] = (samples[finIndex] * factor)
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
    }

    /**
     * Streams the clip while changing the track's pitch once per block, with speed fixed at 1 so
     * the duration stays the same. Pitch is clamped to 0.5..2. If the device rejects the
     * parameters, the exception is ignored and the block plays at whatever setting the track
     * already had.
     */
    private fun reproducirPcmConCurvaPitch(
        audio: PcmAudio,
        miGeneracion: Int,
        pitchParaProgreso: (Float) -> Float
    ) {
        val canales = if (audio.channelCount >= 2) {
            AudioFormat.CHANNEL_OUT_STEREO
        } else {
            AudioFormat.CHANNEL_OUT_MONO
        }
        val formato = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(audio.sampleRate)
            .setChannelMask(canales)
            .build()
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val minBuffer = AudioTrack.getMinBufferSize(audio.sampleRate, canales, AudioFormat.ENCODING_PCM_16BIT)
        // The stream buffer is whichever is larger: the device minimum or 32 KB.
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(formato)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minBuffer, 32 * 1024))
            .build()
        // A newer call may have arrived while the track was being built; in that case the track is
        // released without ever becoming audioTrack.
        if (miGeneracion != generacion) {
            track.release()
            return
        }
        // Published so that detenerAudioActual, running on another thread, can halt this track.
        audioTrack = track

        track.play()
        var offset = 0
        // About 40 ms per block: 44,100 Hz stereo gives 3,528 samples, and the floor of 1,024
        // applies at low rates. The pitch can change only at block boundaries.
        val bloqueAudio = ((audio.sampleRate * audio.channelCount.coerceAtLeast(1)) / 25).coerceAtLeast(1024)
        while (offset < audio.samples.size && miGeneracion == generacion) {
            // Progress is the fraction of samples already written: 0 at the start and just under 1
            // on the last block. A one-sample clip counts as finished.
            val progreso = if (audio.samples.size > 1) {
                offset.toFloat() / (audio.samples.size - 1).toFloat()
            } else {
                1f
            }
            val pitch = pitchParaProgreso(progreso).coerceIn(0.5f, 2f)
            try {
                track.playbackParams = PlaybackParams()
                    .allowDefaults()
                    .setSpeed(1f)
                    .setPitch(pitch)
                    .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL)
            } catch (_: Exception) {
            }
            val restantes = audio.samples.size - offset
            val cantidad = min(bloqueAudio, restantes)
            // The blocking write returns the number of shorts accepted; zero or a negative error
            // code ends the loop.
            val escritos = track.write(aplicarVolumenMicCue(audio.samples, offset, cantidad), 0, cantidad, AudioTrack.WRITE_BLOCKING)
            if (escritos <= 0) break
            offset += escritos
        }
        // stop() is called only while this play is still current; when superseded,
        // detenerAudioActual has already stopped the track.
        if (miGeneracion == generacion) {
            try {
                track.stop()
            } catch (_: Exception) {
            }
        }
        track.release()
        // The shared field is cleared only if it still points at this track, so a newer play's
        // track is not lost.
        if (audioTrack == track) {
            audioTrack = null
        }
    }

    /**
     * Uses the same streaming loop as reproducirPcmConCurvaPitch with a fixed rising line: pitch
     * goes from 1 - 0.45·f to 1 + 0.8·f, where f is intensidad clamped to 0..1. With 0.8 that is
     * 0.64 rising to 1.64.
     */
    private fun reproducirPcmConPitchAscendente(audio: PcmAudio, miGeneracion: Int, intensidad: Float) {
        val canales = if (audio.channelCount >= 2) {
            AudioFormat.CHANNEL_OUT_STEREO
        } else {
            AudioFormat.CHANNEL_OUT_MONO
        }
        val formato = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(audio.sampleRate)
            .setChannelMask(canales)
            .build()
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val minBuffer = AudioTrack.getMinBufferSize(audio.sampleRate, canales, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(formato)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minBuffer, 32 * 1024))
            .build()
        if (miGeneracion != generacion) {
            track.release()
            return
        }
        audioTrack = track

        track.play()
        var offset = 0
        val bloqueAudio = ((audio.sampleRate * audio.channelCount.coerceAtLeast(1)) / 25).coerceAtLeast(1024)
        while (offset < audio.samples.size && miGeneracion == generacion) {
            val progreso = if (audio.samples.size > 1) {
                offset.toFloat() / (audio.samples.size - 1).toFloat()
            } else {
                1f
            }
            val factor = intensidad.coerceIn(0f, 1f)
            val inicio = 1f - 0.45f * factor
            val fin = 1f + 0.8f * factor
            // Example: at progreso 0.5 with intensidad 0.8 the pitch is 0.64 + 1.0·0.5 = 1.14.
            val pitch = inicio + (fin - inicio) * progreso
            try {
                track.playbackParams = PlaybackParams()
                    .allowDefaults()
                    .setSpeed(1f)
                    .setPitch(pitch)
                    .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL)
            } catch (_: Exception) {
            }
            val restantes = audio.samples.size - offset
            val cantidad = min(bloqueAudio, restantes)
            val escritos = track.write(aplicarVolumenMicCue(audio.samples, offset, cantidad), 0, cantidad, AudioTrack.WRITE_BLOCKING)
            if (escritos <= 0) break
            offset += escritos
        }
        if (miGeneracion == generacion) {
            try {
                track.stop()
            } catch (_: Exception) {
            }
        }
        track.release()
        if (audioTrack == track) {
            audioTrack = null
        }
    }

    /**
     * Plays already-processed PCM at normal pitch in blocks of 4,096 samples. The buffer is the
     * larger of the device minimum and the clip size capped at 64 KB, so short clips do not
     * reserve a large buffer.
     */
    private fun reproducirPcm(audio: PcmAudio, miGeneracion: Int) {
        val canales = if (audio.channelCount >= 2) {
            AudioFormat.CHANNEL_OUT_STEREO
        } else {
            AudioFormat.CHANNEL_OUT_MONO
        }
        val formato = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(audio.sampleRate)
            .setChannelMask(canales)
            .build()
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Two bytes per 16-bit sample.
        val bytesAudio = audio.samples.size * 2
        val minBuffer = AudioTrack.getMinBufferSize(audio.sampleRate, canales, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(formato)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minBuffer, min(bytesAudio, 64 * 1024)))
            .build()
        // A newer call may have arrived while the track was being built; the track is then
        // released and nothing plays.
        if (miGeneracion != generacion) {
            track.release()
            return
        }
        audioTrack = track

        track.play()
        var offset = 0
        while (offset < audio.samples.size && miGeneracion == generacion) {
            val restantes = audio.samples.size - offset
            val cantidad = min(4096, restantes)
            val escritos = track.write(aplicarVolumenMicCue(audio.samples, offset, cantidad), 0, cantidad, AudioTrack.WRITE_BLOCKING)
            if (escritos <= 0) break
            offset += escritos
        }
        if (miGeneracion == generacion) {
            try {
                track.stop()
            } catch (_: Exception) {
            }
        }
        track.release()
        if (audioTrack == track) {
            audioTrack = null
        }
    }

    /**
     * Returns a fresh copy of the requested block with volumenMicCue applied, leaving the source
     * samples untouched so the gain can change between blocks. The gain is read once per block,
     * and a value of exactly 1 takes the plain-copy path.
     */
    private fun aplicarVolumenMicCue(samples: ShortArray, offset: Int, cantidad: Int): ShortArray {
        val ganancia = volumenMicCue
        val salida = ShortArray(cantidad)
        if (ganancia == 1f) {
            System.arraycopy(samples, offset, salida, 0, cantidad)
            return salida
        }
        var index = 0
        while (index < cantidad) {
            // Example: gain 2 on 20,000 gives 40,000, which is clamped to 32,767 instead of
            // wrapping to a negative value.
            val muestra = (samples[offset + index] * ganancia).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            salida[index] = muestra.toShort()
            index++
        }
        return salida
    }

    /**
     * Synchronized so that two callers do not pause and release the same track at once. Pause and
     * flush discard queued audio so the sound stops right away. Each step swallows exceptions
     * because the track may already be stopped or released.
     */
    @Synchronized
    private fun detenerAudioActual() {
        audioTrack?.let { track ->
            try {
                track.pause()
                track.flush()
                track.stop()
            } catch (_: Exception) {
            }
            try {
                track.release()
            } catch (_: Exception) {
            }
            audioTrack = null
        }
    }
}
