/*
 * Streams interleaved stereo 16-bit PCM through a native LAME encoder into an MP3 file. The
 * constructor checks rate and bitrate, then opens a native handle and the output stream, freeing
 * the handle if either step fails. escribir may be called repeatedly, followed by finalizar to
 * write the encoder tail and close the file. cancelar, or close, instead frees the handle and
 * deletes the file. The public methods are synchronized on the instance, and after either ending
 * terminado blocks further writes.
 */
package com.zenrorex.app

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Codificador MP3 que recibe muestras PCM y escribe el resultado en [destino]
 * mediante la biblioteca nativa.
 */
class CodificadorMp3(
    private val destino: File,
    private val frecuencia: Int = 44_100,
    private val bitrate: Int = 320
) : Closeable {

    /**
     * Native encoder pointer; 0 means none is open.
     */
    private var handle = 0L
    private var salida: FileOutputStream? = null
    /**
     * Set by a successful finalizar and by cancelar, so later calls to either return at once.
     */
    private var terminado = false

    init {
        require(frecuencia > 0) { "Frecuencia de audio inválida" }
        require(bitrate in 32..320) { "Bitrate MP3 inválido" }
        destino.parentFile?.mkdirs()
        try {
            handle = nativoIniciar(frecuencia, bitrate)
            if (handle == 0L) throw IOException("No se pudo inicializar LAME")
            salida = FileOutputStream(destino)
        } catch (error: Exception) {
            // Frees the native encoder when only the stream failed to open, then rethrows.
            if (handle != 0L) {
                nativoCancelar(handle)
                handle = 0L
            }
            throw error
        }
    }

    /**
     * Codifica un bloque intercalado estéreo. Una muestra incluye izquierda y
     * derecha; por ejemplo, 1.152 muestras equivalen a 2.304 posiciones Short.
     */
    @Synchronized
    fun escribir(pcm: ShortArray, frames: Int) {
        comprobarAbierto()
        require(frames > 0) { "El bloque PCM está vacío" }
        // Multiplies as Long so frames × 2 cannot overflow; for example 1152 frames need at least
        // 2304 Shorts.
        require(frames.toLong() * CANALES <= pcm.size) { "El bloque PCM no contiene suficientes muestras" }
        val bloque = nativoCodificar(handle, pcm, frames) ?: throw IOException("LAME no pudo codificar el bloque PCM")
        if (bloque.isNotEmpty()) salida?.write(bloque) ?: throw IOException("El archivo MP3 no está abierto")
    }

    @Synchronized
    fun finalizar() {
        if (terminado) return
        comprobarAbierto()
        try {
            // The handle is cleared right after the native call, before the null check, so
            // cancelar will not pass it to nativoCancelar again.
            val final = nativoFinalizar(handle).also { handle = 0L }
                ?: throw IOException("Error al finalizar la codificación MP3")
            if (final.isNotEmpty()) salida?.write(final) ?: throw IOException("No se pudo escribir el final del MP3")
            salida?.flush()
            salida?.close()
            salida = null
            terminado = true
        } catch (error: Exception) {
            // Any failure while finishing ends like a cancellation and deletes the partial file.
            cancelar()
            throw error
        }
    }

    @Synchronized
    fun cancelar() {
        if (terminado) return
        if (handle != 0L) {
            nativoCancelar(handle)
            handle = 0L
        }
        // Close errors are ignored so the file is still deleted.
        runCatching { salida?.close() }
        salida = null
        terminado = true
        destino.delete()
    }

    private fun comprobarAbierto() {
        check(!terminado && handle != 0L) { "El codificador MP3 está cerrado" }
    }

    /**
     * Unless finalizar already completed, closing discards the output file.
     */
    override fun close() = cancelar()

    private external fun nativoIniciar(frecuencia: Int, bitrate: Int): Long
    private external fun nativoCodificar(handle: Long, pcm: ShortArray, frames: Int): ByteArray?
    private external fun nativoFinalizar(handle: Long): ByteArray?
    private external fun nativoCancelar(handle: Long)

    companion object {
        init {
            // Loads the native library once per class load, before any native method runs.
            System.loadLibrary("zenrorex_mp3")
        }

        // Interleaved stereo: two Shorts per frame.
        private const val CANALES = 2
    }
}
