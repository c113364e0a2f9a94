/*
 * Estimates the tempo of an audio file opened through a content URI, working on the IO dispatcher.
 * The analysis selects the first audio track and decodes it with MediaCodec as 16-bit PCM. It
 * reduces up to 75 seconds of that audio to an RMS envelope of blocks of about 10 ms, then turns
 * the envelope into a positive onset curve. A normalized autocorrelation over lags spanning 65 to
 * 190 BPM picks the tempo, and its peak value is returned as the confidence. Unreadable input, too
 * little audio, silence or a weak peak yields null, and the codec and extractor are released on
 * every exit.
 */
package com.zenrorex.app

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AnalizadorBpmZenroRex(private val context: Context) {

    /**
     * bpm is in beats per minute; confianza is the winning normalized correlation, clamped to
     * 0..1.
     */
    data class Resultado(val bpm: Float, val confianza: Float)

    /**
     * Devuelve el BPM más probable y una confianza 0..1.
     * Devuelve null si no hay pista clara.
     */
    suspend fun analizar(uri: Uri): Resultado? = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            // A null descriptor makes the whole analysis return null.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            } ?: return@withContext null

            var formato: MediaFormat? = null
            // Only the first track whose MIME type starts with "audio/" is selected; a file with
            // no such track returns null.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    formato = f
                    extractor.selectTrack(i)
                    break
                }
            }
            val fmt = formato ?: return@withContext null
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return@withContext null
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(fmt, null, null, 0)
            codec.start()

            var sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()

            // Hasta 75 s de audio, bloques de ~10 ms.
            val maxSegundos = 75L
            // With 44100 Hz this gives 441 frames per block, about 10 ms; very low rates are
            // floored at 1 frame.
            var bloqueTam = sampleRate / 100
            if (bloqueTam < 1) {
                bloqueTam = 1
            }

            // The initial capacity is 75 s times 100 blocks per second.
            val env = ArrayList<Double>(7500)
            var acc = 0.0
            var porBloque = 0
            var framesTotales = 0L

            var eofEntrada = false
            var eofSalida = false
            // Counts consecutive empty output polls; 150 polls with a 10 ms timeout each end a
            // stalled decode.
            var colaVacia = 0

            // The loop stops at output end-of-stream, at the 75 s frame cap, or when the decoder
            // stalls.
            while (!eofSalida && framesTotales < maxSegundos * sampleRate && colaVacia < 150) {
                // Lets coroutine cancellation interrupt a long decode.
                coroutineContext.ensureActive()

                if (!eofEntrada) {
                    val idxIn = codec.dequeueInputBuffer(10000)
                    if (idxIn >= 0) {
                        val buf = codec.getInputBuffer(idxIn)!!
                        buf.clear()
                        val leidos = extractor.readSampleData(buf, 0)
                        // A negative read means the extractor has no more samples, so an empty
                        // buffer flagged end-of-stream is queued.
                        if (leidos < 0) {
                            codec.queueInputBuffer(idxIn, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            eofEntrada = true
                        } else {
                            codec.queueInputBuffer(idxIn, 0, leidos, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val idxOut = codec.dequeueOutputBuffer(info, 10000)
                // The decoder's real output rate and channel count replace the container values,
                // and the block size is recomputed. Any PCM encoding other than 16-bit returns
                // null, because samples are read below as shorts.
                if (idxOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val nuevo = codec.outputFormat
                    sampleRate = nuevo.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = nuevo.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    bloqueTam = sampleRate / 100
                    if (bloqueTam < 1) {
                        bloqueTam = 1
                    }
                    if (nuevo.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        nuevo.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) {
                        return@withContext null
                    }
                } else if (idxOut == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    colaVacia++
                } else if (idxOut >= 0) {
                    colaVacia = 0
                    val buf = codec.getOutputBuffer(idxOut)
                    if (buf != null && info.size > 0) {
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        buf.order(ByteOrder.LITTLE_ENDIAN)
                        // For example, 4096 bytes of stereo output give 4096 / (2 × 2) = 1024
                        // frames.
                        val frames = buf.remaining() / (2 * channels.coerceAtLeast(1))
                        for (f in 0 until frames) {
                            var suma = 0.0
                            for (c in 0 until channels) {
                                // Interleaved samples are read in order as little-endian shorts,
                                // then rectified and scaled to 0..1.
                                suma += abs(buf.short.toDouble()) / 32768.0
                            }
                            // The channel average is squared into acc so that each finished block
                            // yields an RMS value.
                            val muestra = suma / channels
                            acc += muestra * muestra
                            porBloque++
                            framesTotales++
                            if (porBloque >= bloqueTam) {
                                // A trailing partial block is never added to the envelope.
                                env.add(sqrt(acc / porBloque))
                                acc = 0.0
                                porBloque = 0
                            }
                            // Hitting the cap mid-buffer breaks out, but the buffer is still
                            // released below.
                            if (framesTotales >= maxSegundos * sampleRate) {
                                break
                            }
                        }
                    }
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        eofSalida = true
                    }
                    codec.releaseOutputBuffer(idxOut, false)
                }
            }

            // 1200 blocks is about 12 seconds when blocks are 10 ms.
            if (env.size < 1200) return@withContext null

            // Flujo de novedad por media móvil rápida.
            val n = env.size
            val nov = DoubleArray(n)
            // Novelty is the rise over the mean of the two previous blocks; the first two entries
            // stay 0.
            for (i in 2 until n) {
                val media = (env[i - 1] + env[i - 2]) / 2.0
                nov[i] = max(0.0, env[i] - media)
            }
            val promedio = nov.average()
            // Near-silent audio has almost no novelty and returns null.
            if (promedio < 1.0e-5) return@withContext null
            // Subtracting 0.6 times the mean and clamping at zero keeps only the stronger onsets.
            for (i in 0 until n) {
                nov[i] = max(0.0, nov[i] - 0.6 * promedio)
            }

            val bloquesPorSegundo = sampleRate.toDouble() / bloqueTam
            // At 100 blocks per second, lagMin is 31 (190 BPM) and lagMax is 92 (65 BPM), capped
            // at a third of the envelope.
            val lagMin = max(1, (60.0 * bloquesPorSegundo / 190.0).toInt())
            val lagMax = (60.0 * bloquesPorSegundo / 65.0).toInt().coerceAtMost(n / 3)

            var mejorLag = 0
            var mejor = 0.0
            var segundo = 0.0
            for (lag in lagMin..lagMax) {
                var num = 0.0
                var den1 = 0.0
                var den2 = 0.0
                for (i in lag until n) {
                    num += nov[i] * nov[i - lag]
                    den1 += nov[i] * nov[i]
                    den2 += nov[i - lag] * nov[i - lag]
                }
                // Cosine-style correlation between the curve and its shifted copy; a zero-energy
                // side gives 0.
                val r = if (den1 > 0.0 && den2 > 0.0) num / sqrt(den1 * den2) else 0.0
                if (r > mejor) {
                    segundo = mejor
                    mejor = r
                    mejorLag = lag
                } else if (r > segundo) {
                    segundo = r
                }
            }

            // No lag with correlation of at least 0.16 means no clear beat.
            if (mejorLag == 0 || mejor < 0.16) return@withContext null

            // For example, lag 50 at 100 blocks per second gives 60 × 100 / 50 = 120 BPM.
            val bpm = (60.0 * bloquesPorSegundo / mejorLag).toFloat()
            val confianza = mejor.toFloat().coerceIn(0f, 1f)
            Resultado(bpm, confianza)
        } catch (e: Exception) {
            null
        } finally {
            // Each release has its own try so that one failure does not skip the others.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { extractor.release() } catch (_: Exception) {}
        }
    }
}
