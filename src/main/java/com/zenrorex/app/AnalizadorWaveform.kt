package com.zenrorex.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Análisis local de waveform usando MediaExtractor y MediaCodec.
 * No guarda archivos temporales y libera todos los recursos al finalizar.
 */
class AnalizadorWaveform(
    private val context: Context
) {
    /**
     * Number of bars in the returned waveform. Each bar opens its own extractor and decoder at a
     * separate position, so the cost grows in step with this value.
     */
    private val cantidadPuntos = 50
    /**
     * Number of non-empty decoded output buffers measured per bar before the decode loop for that
     * position stops. With 1, each bar reflects only the first decoded chunk after the seek.
     */
    private val escaneosPorPunto = 1
    /**
     * Number of consecutive INFO_TRY_AGAIN_LATER results allowed before a position is abandoned. A
     * delivered output buffer resets this count.
     */
    private val intentosVaciado = 12
    private val timeoutBufferUs = 1_000L
    /**
     * Number of bytes skipped after each 16-bit sample read in calcularPicoPcm16. One sample is
     * inspected per 26 bytes, which is every 13th 16-bit value.
     */
    private val saltoMuestrasBytes = 12 * 2

    /**
     * Found once by obtenerInformacionAudio and reused for every bar.
     */
    private data class InformacionAudio(
        val indicePista: Int,
        val mimeType: String,
        val duracionUs: Long
    )

    /**
     * Returns cantidadPuntos values in 0.30..1. It returns an empty list when there is no audio
     * track, when the duration is missing or zero, or on any exception. It runs on the IO
     * dispatcher because every bar opens the content URI and runs a decoder.
     */
    suspend fun analizar(uri: Uri): List<Float> =
        withContext(Dispatchers.IO) {
            try {
                val informacion = obtenerInformacionAudio(uri)
                    ?: return@withContext emptyList()

                if (informacion.duracionUs <= 0L) {
                    return@withContext emptyList()
                }

                val picos = MutableList(cantidadPuntos) { 0f }

                for (indice in 0 until cantidadPuntos) {
                    // Checked once per bar, so cancellation takes effect between decoder sessions
                    // instead of after all of them.
                    coroutineContext.ensureActive()

                    // Spreads the bars evenly from start to end inclusive. With 50 points, bar 1
                    // has progress 1/49 ≈ 0.0204, so a 10 000 000 µs track is sampled near 204 081
                    // µs.
                    val progreso = if (cantidadPuntos <= 1) {
                        0.0
                    } else {
                        indice.toDouble() / (cantidadPuntos - 1).toDouble()
                    }

                    // The last bar would land exactly on the duration. It is clamped to the
                    // duration minus one microsecond so the seek target stays inside the track.
                    val tiempoUs = (informacion.duracionUs * progreso)
                        .toLong()
                        .coerceIn(0L, informacion.duracionUs - 1L)

                    // A failed read affects only its own bar, which gets 0, because
                    // leerPicoDesdePosicionSegura catches its own exceptions.
                    picos[indice] = leerPicoDesdePosicionSegura(
                        uri = uri,
                        indicePistaAudio = informacion.indicePista,
                        mimeType = informacion.mimeType,
                        tiempoObjetivoUs = tiempoUs
                    )
                }

                // Stretches the peaks to 0..1 between the quietest and loudest bars, so the output
                // shows relative shape rather than absolute loudness.
                val normalizados = normalizarPicos(picos)

                // Se evita que la barra desaparezca visualmente por completo.
                val resaltados = normalizados.map { pico ->
                    (0.30f + pico * 0.70f).coerceIn(0.30f, 1f)
                }

                suavizarPicos(resaltados)
            } catch (_: Exception) {
                emptyList()
            }
        }

    /**
     * Opens a throwaway extractor and picks the first track whose MIME type starts with "audio/".
     * The extractor is released on every path, and the result is null if no such track exists or
     * opening fails.
     */
    private fun obtenerInformacionAudio(uri: Uri): InformacionAudio? {
        val extractor = MediaExtractor()

        return try {
            configurarExtractorDesdeUri(extractor, uri)

            for (indice in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(indice)
                val mimeType = format.getString(MediaFormat.KEY_MIME).orEmpty()

                if (mimeType.startsWith("audio/")) {
                    // A missing duration becomes 0, which makes analizar return an empty list.
                    val duracionUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        format.getLong(MediaFormat.KEY_DURATION)
                    } else {
                        0L
                    }

                    return InformacionAudio(
                        indicePista = indice,
                        mimeType = mimeType,
                        duracionUs = duracionUs
                    )
                }
            }

            null
        } catch (_: Exception) {
            null
        } finally {
            try {
                extractor.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Decodes from the sync frame closest to the target time. Returns the highest absolute 16-bit
     * amplitude found, in 0..1, or 0 on any failure.
     */
    private fun leerPicoDesdePosicionSegura(
        uri: Uri,
        indicePistaAudio: Int,
        mimeType: String,
        tiempoObjetivoUs: Long
    ): Float {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null

        return try {
            configurarExtractorDesdeUri(extractor, uri)

            // The track index came from a different extractor, so it is checked against this one
            // before selectTrack.
            if (indicePistaAudio !in 0 until extractor.trackCount) {
                return 0f
            }

            extractor.selectTrack(indicePistaAudio)
            val format = extractor.getTrackFormat(indicePistaAudio)

            // Starting at a sync frame gives the decoder a decodable frame, so the measured audio
            // can begin somewhat before or after the target time.
            extractor.seekTo(
                tiempoObjetivoUs,
                MediaExtractor.SEEK_TO_CLOSEST_SYNC
            )

            decoder = MediaCodec.createDecoderByType(mimeType)
            decoder.configure(format, null, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            var entregasProcesadas = 0
            var vaciadosConsecutivos = 0
            var extractorFinalizado = false
            var picoEncontrado = 0f

            // Each pass feeds at most one compressed sample and polls one output buffer. The loop
            // ends after escaneosPorPunto non-empty outputs, after too many consecutive empty
            // polls, or at end of stream.
            while (
                entregasProcesadas < escaneosPorPunto &&
                vaciadosConsecutivos < intentosVaciado
            ) {
                if (!extractorFinalizado) {
                    val indiceInput = decoder.dequeueInputBuffer(timeoutBufferUs)

                    if (indiceInput >= 0) {
                        val inputBuffer = decoder.getInputBuffer(indiceInput)

                        if (inputBuffer != null) {
                            inputBuffer.clear()

                            val bytesLeidos = extractor.readSampleData(inputBuffer, 0)

                            // A negative read means the track has no more samples. An empty buffer
                            // flagged END_OF_STREAM tells the decoder to flush, and no further
                            // input is fed after it.
                            if (bytesLeidos < 0) {
                                decoder.queueInputBuffer(
                                    indiceInput,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )

                                extractorFinalizado = true
                            } else {
                                decoder.queueInputBuffer(
                                    indiceInput,
                                    0,
                                    bytesLeidos,
                                    extractor.sampleTime,
                                    0
                                )

                                // Advances only after the current sample is queued, so the next
                                // read returns the following sample.
                                extractor.advance()
                            }
                        }
                    }
                }

                val indiceOutput =
                    decoder.dequeueOutputBuffer(info, timeoutBufferUs)

                when {
                    indiceOutput >= 0 -> {
                        val outputBuffer = decoder.getOutputBuffer(indiceOutput)

                        // Empty output buffers, such as a bare end-of-stream marker, are released
                        // without counting as a delivery.
                        if (
                            outputBuffer != null &&
                            info.size > 0
                        ) {
                            // Restricts the view to the valid bytes, which are then read as
                            // little-endian 16-bit PCM.
                            outputBuffer.position(info.offset)
                            outputBuffer.limit(info.offset + info.size)
                            outputBuffer.order(ByteOrder.LITTLE_ENDIAN)

                            val picoBuffer =
                                calcularPicoPcm16(outputBuffer)

                            if (picoBuffer > picoEncontrado) {
                                picoEncontrado = picoBuffer
                            }

                            entregasProcesadas++
                        }

                        // Every dequeued output buffer goes back to the codec whether it was
                        // measured or not. Otherwise the codec would run out of output buffers.
                        decoder.releaseOutputBuffer(indiceOutput, false)

                        // Al llegar al final del stream se deja de leer.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break
                        }

                        vaciadosConsecutivos = 0
                    }

                    // Other negative codes, such as a format change, leave both counters
                    // unchanged, and the loop polls again.
                    indiceOutput == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        vaciadosConsecutivos++
                    }
                }
            }

            // Clamped to 0..1. A sample of -32768 gives exactly 1.
            picoEncontrado.coerceIn(0f, 1f)
        } catch (_: Exception) {
            0f
        } finally {
            // Stop and the two releases are each guarded separately, so a failure in stop still
            // lets the decoder and extractor be released.
            try {
                decoder?.stop()
            } catch (_: Exception) {
            }

            try {
                decoder?.release()
            } catch (_: Exception) {
            }

            try {
                extractor.release()
            } catch (_: Exception) {
            }
        }
    }

    private fun configurarExtractorDesdeUri(
        extractor: MediaExtractor,
        uri: Uri
    ) {
        // A null descriptor becomes an exception, which the callers' catch blocks turn into null
        // or 0.
        val descriptor =
            context.contentResolver.openAssetFileDescriptor(uri, "r")
                ?: throw IllegalStateException(
                    "No se pudo abrir el audio"
                )

        // The descriptor is closed once setDataSource returns.
        descriptor.use { assetDescriptor ->
            extractor.setDataSource(
                assetDescriptor.fileDescriptor,
                assetDescriptor.startOffset,
                assetDescriptor.length
            )
        }
    }

    /**
     * No se analiza cada muestra: tras leer una muestra PCM de 16 bits
     * se saltan saltoMuestrasBytes bytes antes de la siguiente lectura.
     */
    private fun calcularPicoPcm16(buffer: ByteBuffer): Float {
        var pico = 0f

        // Stops when fewer than two bytes remain, so a trailing odd byte is ignored. For example,
        // a sample of -16384 gives an amplitude of 0.5.
        while (buffer.remaining() >= 2) {
            val amplitud =
                abs(buffer.short.toFloat()) / 32768f

            if (amplitud > pico) {
                pico = amplitud
            }

            // The skip is limited to the remaining bytes, so the position never moves past the
            // limit.
            val saltarBytes = minOf(
                saltoMuestrasBytes,
                buffer.remaining()
            )

            if (saltarBytes > 0) {
                buffer.position(buffer.position() + saltarBytes)
            }
        }

        return pico
    }

    private fun normalizarPicos(picos: List<Float>): List<Float> {
        if (picos.isEmpty()) {
            return emptyList()
        }

        val maximo = picos.maxOrNull() ?: return emptyList()
        val minimo = picos.minOrNull() ?: 0f
        val rango = maximo - minimo

        // When all peaks are nearly equal (range at most 0.0001), every bar becomes 0.5, which
        // analizar then maps to 0.65. Otherwise [0.2, 0.6, 1.0] becomes [0, 0.5, 1].
        if (rango <= 0.0001f) {
            return picos.map { 0.5f }
        }

        return picos.map { valor ->
            ((valor - minimo) / rango).coerceIn(0f, 1f)
        }
    }

    /**
     * Applies a 1-2-1 weighted average to each inner bar, reading only the unsmoothed input
     * values, and keeps the first and last bars unchanged. For example, [0.3, 1, 0.3] gives a
     * middle value of (0.3 + 2 + 0.3) / 4 = 0.65.
     */
    private fun suavizarPicos(picos: List<Float>): List<Float> {
        if (picos.size < 3) {
            return picos
        }

        val suavizados = picos.toMutableList()

        for (indice in 1 until picos.lastIndex) {
            suavizados[indice] =
                (
                        picos[indice - 1] +
                                (picos[indice] * 2f) +
                                picos[indice + 1]
                        ) / 4f
        }

        // Se respeta la altura mínima visual.
        return suavizados.map {
            // Averages of inputs that already lie in 0.30..1 stay in that range. The clamp applies
            // the same bounds to any input.
            it.coerceIn(0.30f, 1f)
        }
    }
}
