package com.zenrorex.app

import android.content.Context
import android.media.AudioTrack
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Test audio made on the spot: 44.1 kHz stereo 16-bit WAV files (as the app writes them) from a sample function.
 */
object AudioPrueba {
    fun wav(archivo: File, segundos: Double, muestra: (Int) -> Double): File {
        val pcm = ShortArray((segundos * 44_100).toInt() * 2) { (muestra(it / 2).coerceIn(-1.0, 1.0) * 32_000).toInt().toShort() }
        ExportadorMezclaSonidera(archivo).use { it.escribir(pcm) }
        return archivo
    }

    /** A sine of hz whose level follows nivel(seconds). */
    fun tono(hz: Double, nivel: (Double) -> Double = { 0.8 }): (Int) -> Double =
        { f -> nivel(f / 44_100.0) * sin(2 * PI * hz * f / 44_100) }

    /** 30 ms clicks of a 1 kHz tone at bpm, silence between them. */
    fun clics(bpm: Double): (Int) -> Double = { f ->
        val t = f / 44_100.0
        val fase = t % (60.0 / bpm)
        if (fase < 0.03) 0.9 * (1 - fase / 0.03) * sin(2 * PI * 1000 * t) else 0.0
    }

    /** Reads the 16-bit samples of a WAV written above (44-byte header). */
    fun muestras(archivo: File): ShortArray {
        val b = ByteBuffer.wrap(archivo.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        b.position(44)
        return ShortArray(b.remaining() / 2) { b.short }
    }
}

/**
 * MediaExtractor over WAV files for the JVM: Robolectric's own extractor serves only data added
 * by hand and can't seek. Samples come out raw ("audio/raw"), which Robolectric's MediaCodec
 * passes through like the platform's raw decoder.
 */
@Implements(MediaExtractor::class)
class ShadowExtractorWav {
    private var pcm = ByteArray(0)
    private var frecuencia = 44_100
    private var canales = 2
    private var posicion = 0
    private var tamano = 0
    private var pista = -1

    private fun cargar(wav: ByteArray) {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        canales = b.getShort(22).toInt()
        frecuencia = b.getInt(24)
        pcm = wav.copyOfRange(44, 44 + b.getInt(40))
    }

    @Implementation
    fun setDataSource(ruta: String) = cargar(File(ruta).readBytes())

    @Implementation
    fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        val entrada = FileInputStream(fd)
        entrada.channel.position(offset)
        cargar(entrada.readBytes())
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) =
        cargar(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

    @Implementation
    fun getTrackCount() = 1

    @Implementation
    fun getTrackFormat(indice: Int): MediaFormat =
        MediaFormat.createAudioFormat("audio/raw", frecuencia, canales).apply {
            setLong(MediaFormat.KEY_DURATION, pcm.size / (2L * canales) * 1_000_000L / frecuencia)
        }

    @Implementation
    fun selectTrack(indice: Int) {
        pista = indice
    }

    @Implementation
    fun seekTo(tiempoUs: Long, modo: Int) {
        posicion = ((tiempoUs * frecuencia / 1_000_000L) * 2 * canales).toInt().coerceIn(0, pcm.size)
    }

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (pista < 0 || posicion >= pcm.size) return -1
        tamano = minOf(4096, buffer.capacity() - offset, pcm.size - posicion) / (2 * canales) * (2 * canales)
        buffer.clear()
        buffer.position(offset)
        buffer.put(pcm, posicion, tamano)
        buffer.position(offset)
        buffer.limit(offset + tamano)
        return tamano
    }

    @Implementation
    fun getSampleTime(): Long =
        if (posicion >= pcm.size) -1L else posicion / (2L * canales) * 1_000_000L / frecuencia

    @Implementation
    fun advance(): Boolean {
        posicion += tamano
        return posicion < pcm.size
    }

    @Implementation
    fun release() {
    }
}

/**
 * AudioTrack for the JVM: keeps what is written as short[] (Robolectric's track takes only bytes)
 * and plays in time: its head moves with the clock while playing, not as soon as data is written.
 */
@Implements(AudioTrack::class)
class ShadowAudioTrackPcm : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var pista: AudioTrack
    private var tocados = 0L
    private var desde = -1L

    @Implementation
    protected fun native_write_short(datos: ShortArray, offset: Int, tamano: Int, formato: Int, bloqueante: Boolean): Int {
        synchronized(escrito) { for (i in offset until offset + tamano) escrito.add(datos[i]) }
        return tamano
    }

    private fun cabezal(): Long {
        val enCurso = if (desde >= 0) (SystemClock.uptimeMillis() - desde) * pista.sampleRate / 1000 else 0L
        return minOf(super.getPlaybackHeadPosition().toLong(), tocados + enCurso)
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = cabezal().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (desde < 0) desde = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        tocados = cabezal()
        desde = -1L
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        tocados = 0L
        if (desde >= 0) desde = SystemClock.uptimeMillis()
    }

    companion object {
        val escrito = ArrayList<Short>()
    }
}
