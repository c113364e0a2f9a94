/*
 * Streams interleaved 16-bit stereo PCM into a WAV file. The constructor truncates the file and
 * reserves a zeroed 44-byte header, escribir appends little-endian samples and counts their bytes,
 * and close seeks back to write the RIFF, fmt and data headers with the final sizes. escribir,
 * duracionMs and close lock on the instance, and escribir is rejected after close.
 */
package com.zenrorex.app

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

import kotlin.text.Charsets

/**
 * Exporta la mezcla del Estudio Sonidera como WAV PCM estéreo de 16 bits.
 * Usa RandomAccessFile para completar el tamaño en la cabecera al cerrar.
 */
class ExportadorMezclaSonidera(
    private val destino: File,
    val frecuenciaHz: Int = 44100
) : Closeable {
    private val archivo: RandomAccessFile
    /**
     * Counts the sample bytes written after the header; the header sizes and duracionMs are
     * derived from it.
     */
    private var bytesAudio = 0L
    private var cerrado = false

    init {
        require(frecuenciaHz > 0) { "Frecuencia inválida" }
        destino.parentFile?.mkdirs()
        archivo = RandomAccessFile(destino, "rw")
        try {
            // Truncating drops anything left from an older file at this path.
            archivo.setLength(0L)
            archivo.write(ByteArray(CABECERA_BYTES.toInt()))
        } catch (error: Exception) {
            // The file is closed here because the caller never receives the object and so can't
            // close it.
            archivo.close()
            throw error
        }
    }

    @Synchronized
    fun escribir(muestras: ShortArray, frames: Int = muestras.size / CANALES) {
        check(!cerrado) { "El exportador ya está cerrado" }
        // A partly filled buffer is allowed: 1024 shorts permit 0 to 512 frames.
        require(frames in 0..(muestras.size / CANALES)) { "Cantidad de frames inválida" }
        val nuevosBytes = frames.toLong() * CANALES * (BITS_POR_MUESTRA / 8)
        // At 44100 Hz this is 44100 × 900000 / 1000 = 39,690,000 frames.
        val maxFrames = frecuenciaHz.toLong() * MAX_DURACION_MS / 1000L
        require(bytesAudio / (CANALES * (BITS_POR_MUESTRA / 8)) + frames <= maxFrames) {
            "La mezcla supera los 15 minutos"
        }
        // El campo de tamaño RIFF (datos + 36) debe caber en 32 bits sin signo
        require(CABECERA_BYTES - 8L + bytesAudio + nuevosBytes <= UInt.MAX_VALUE.toLong()) {
            "El archivo supera el tamaño admitido por WAV clásico"
        }
        val bytes = ByteArray(frames * CANALES * (BITS_POR_MUESTRA / 8))
        var destinoIndice = 0
        // Each sample is written low byte first; for example, 0x1234 becomes 0x34 then 0x12.
        repeat(frames * CANALES) { indice ->
            val muestra = muestras[indice].toInt()
            bytes[destinoIndice++] = (muestra and 0xFF).toByte()
            bytes[destinoIndice++] = ((muestra ushr 8) and 0xFF).toByte()
        }
        archivo.write(bytes)
        bytesAudio += nuevosBytes
    }

    /**
     * Rounds down; at 44100 Hz, 176400 bytes give 1000 ms.
     */
    @get:Synchronized
    val duracionMs: Long
        get() = bytesAudio * 1000L / (frecuenciaHz * CANALES * (BITS_POR_MUESTRA / 8).toLong())

    @Synchronized
    override fun close() {
        if (cerrado) return
        cerrado = true
        try {
            archivo.seek(0L)
            val tamanoData = bytesAudio
            val bytesPorMuestra = BITS_POR_MUESTRA / 8
            val bytesPorSegundo = frecuenciaHz * CANALES * bytesPorMuestra
            val bloqueAlineacion = CANALES * bytesPorMuestra
            escribirAscii("RIFF")
            // Counts everything after the first 8 bytes: 36 header bytes plus the data.
            escribirUInt32(CABECERA_BYTES - 8L + tamanoData)
            escribirAscii("WAVE")
            escribirAscii("fmt ")
            // A fmt chunk size of 16 and a format code of 1 mark plain PCM.
            escribirUInt32(16L)
            escribirUInt16(1)
            escribirUInt16(CANALES)
            escribirUInt32(frecuenciaHz.toLong())
            escribirUInt32(bytesPorSegundo.toLong())
            escribirUInt16(bloqueAlineacion)
            escribirUInt16(BITS_POR_MUESTRA)
            escribirAscii("data")
            escribirUInt32(tamanoData)
        } finally {
            // Closing in finally releases the file even if a header write fails.
            archivo.close()
        }
    }

    private fun escribirAscii(texto: String) {
        archivo.write(texto.toByteArray(Charsets.US_ASCII))
    }

    /**
     * write(int) sends only the low 8 bits of its argument to the file.
     */
    private fun escribirUInt16(valor: Int) {
        archivo.write(valor and 0xFF)
        archivo.write((valor ushr 8) and 0xFF)
    }

    private fun escribirUInt32(valor: Long) {
        archivo.write((valor and 0xFF).toInt())
        archivo.write(((valor ushr 8) and 0xFF).toInt())
        archivo.write(((valor ushr 16) and 0xFF).toInt())
        archivo.write(((valor ushr 24) and 0xFF).toInt())
    }

    companion object {
        const val CANALES = 2
        const val BITS_POR_MUESTRA = 16
        const val MAX_DURACION_MS = 15L * 60L * 1000L
        private const val CABECERA_BYTES = 44L
    }
}
